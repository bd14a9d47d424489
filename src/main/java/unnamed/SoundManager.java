/*
 * Plays the game's music and sound effects. Sound ids below midiCount are MIDI tracks, played one
 * at a time through a Player, and higher ids are effects played through an Android SoundPool.
 * loadSounds reads both sets from the "/s" resource and must run before playSound or stopAll,
 * which index its arrays. mode chooses what may play: 0 for music only, 1 for effects only, 2 for
 * both.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class SoundManager implements PlayerEventListener {

  public static SoundPool soundPool;

  public static int[] soundIds;

  /**
   * Stream id from the latest play of each effect, kept so that stopAll can stop it.
   */
  public static int[] streamIds;

  public static String[] mimeTypes;

  public static byte volume;

  public static byte mode;

  public static byte midiCount;

  public static byte sfxCount;

  public static byte[][] midiData;

  public static String[] sfxFileNames;

  /**
   * -1 while no MIDI track is playing.
   */
  public static int currentMidi;

  public static SoundManager instance;

  public static Player player;

  static {
    MainPanel.addClassToInit(SoundManager.class);
    _initStatic();
  }

  public static final void _initStatic() {
    mimeTypes =
        new String[] {
          "midi", "x-wav", "mpeg", "amr", "x-tone-seq", "x-smaf", "x-mid",
        };
    volume = 50;
    mode = 2;
    currentMidi = -1;
    instance = new SoundManager();
  }

  /**
   * Each effect is written to a private file, loaded into the SoundPool by path and then deleted;
   * any exception stops loading and leaves later entries unset.
   */
  public static void loadSounds() {
    // At most 5 simultaneous streams, on the music stream.
    soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 1);

    try {
      final DataInputStream din = new DataInputStream(Main.loadResource("/s"));

      // midi sounds
      midiData = new byte[midiCount = din.readByte()][];
      // Each MIDI entry has one skipped byte, an unsigned-short length, then the data.
      for (int m = 0; m < midiCount; ++m) {
        din.readByte();
        midiData[m] = new byte[din.readUnsignedShort()];
        din.readFully(midiData[m]);
      }

      // wav sounds
      soundIds = new int[sfxCount = din.readByte()];
      streamIds = new int[sfxCount];
      sfxFileNames = new String[sfxCount];
      byte[] wavData;
      // Each effect entry has the same layout as a MIDI entry, plus one more skipped byte at the
      // end.
      for (int i = 0; i < sfxCount; ++i) {
        din.readByte();
        wavData = new byte[din.readUnsignedShort()];
        din.readFully(wavData);
        din.readByte();

        sfxFileNames[i] = "me.media.sfx." + i + ".wav";

        // save file
        String filename = sfxFileNames[i];
        final Context context = MidletRuntime.getPanel().getContext();
        OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
        os.write(wavData);
        os.close();

        // load file from disk
        File file = context.getFileStreamPath(filename);
        //load sound to SoundPool
        soundIds[i] = soundPool.load(file.getAbsolutePath(), 1);
        // delete sound file
        file.delete();
      }

      din.close();
    } catch (Exception ex) {
    }
  }

  public static void playSound(int soundId, int loopCount) {
    System.out.println("PLAY SOUND: " + soundId);

    if (!GameScreen.musicOn) {
      return;
    }

    // Example with midiCount 4: id 8 plays effect 4.
    if (soundId >= midiCount) {
      if ((mode == 1) || (mode == 2)) {
        System.out.println("Playing sfx: " + (soundId - midiCount));
        // SoundPool's loop argument counts extra repeats, so loopCount 1 plays once and 3 plays
        // three times; -1 loops until stopped. Volume is divided by 100 to give SoundPool's 0 to 1
        // range.
        streamIds[soundId - midiCount] =
            soundPool.play(
                soundIds[soundId - midiCount],
                volume / 100f,
                volume / 100f,
                1,
                loopCount == -1 ? -1 : loopCount - 1,
                1);
      }
    } else {
      if ((mode == 0) || (mode == 2)) {
        // stopAll also stops every effect stream, so starting a track silences effects as well as
        // any earlier track.
        SoundManager.stopAll();
        Player p = null;
        byte[] data = midiData[soundId];
        final InputStream is = new ByteArrayInputStream(data, 0, data.length);
        try {
          p = PlayerManager.createPlayer(is, "audio/midi");
          is.close();
          p.realize();
          p.prefetch();
          p.addListener(instance);
          p.setLoopCount(loopCount);
          p.start();
          player = p;
          currentMidi = soundId;
        } catch (Exception ex) {
        }
      }
    }
  }

  public static void stopAll() {
    if ((currentMidi != -1) && (player != null)) {
      try {
        player.stop();
      } catch (Exception ex) {
      }
      player.close();
      player = null;
      currentMidi = -1;
    }
    for (int i = 0; i < streamIds.length; i++) {
      soundPool.stop(streamIds[i]);
    }
  }

  @Override
  public final void onPlayerEvent(String eventType) {
    if (player != null) {
      if (eventType.equals("endOfMedia")) {}
    }
  }
}
