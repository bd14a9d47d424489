/*
 * Plays an audio stream through Android's MediaPlayer by first copying the stream into a private
 * app file and then giving the MediaPlayer that file's descriptor. BasePlayer's public lifecycle
 * methods call the do* hooks here under the shared lock, and each hook moves the shared state code
 * (200 realized, 300 prefetched, 400 started, 0 closed). Volume and loop count live in fields and
 * are applied to the MediaPlayer once it exists. MediaPlayer callbacks report end of media and
 * count completed loops.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class AndroidPlayer extends BasePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    /**
     * Playback position in seconds; prefetch clamps it to the duration and multiplies it by 1000
     * for seekTo.
     */
    private long position;
    /**
     * 1 plays once, -1 loops without end; setLoopCount rejects 0 and anything below -1.
     */
    private int loopCount = 1;
    /**
     * Length in seconds, -1 until prefetch reads it from the MediaPlayer.
     */
    private long duration;
    /**
     * -1 means no run in progress; doStart sets 0 and onCompletion counts up from there.
     */
    private int playCount;
    private MediaPlayer mediaPlayer;
    /**
     * Volume on a 0 to 100 scale, 50 by default.
     */
    private int volume;
    private String fileName;
    /**
     * Static counter shared by all instances, so each player gets its own file name.
     */
    private static int nextPlayerNumber = 1;

    protected PlayerCallback listener;

    AndroidPlayer(InputStream stream, String type) {
        super(stream, type);
        this.duration = -1L;
        this.playCount = -1;
        this.volume = 50;
        this.listener = new PlayerPair(this, this);
        // Example: the third player created with "audio/mpeg" copies its data to
        // "me.media.Player3.mp3"; any other type gets no extension.
        this.fileName = "me.media.Player" + nextPlayerNumber++;

        if (type.equals("audio/midi")) {
            this.fileName = this.fileName + ".mid";
        } else if (type.equals("audio/x-wav")) {
            this.fileName = this.fileName + ".wav";
        } else if (type.equals("audio/amr")) {
            this.fileName = this.fileName + ".amr";
        } else if (type.equals("audio/mpeg")) {
            this.fileName = this.fileName + ".mp3";
        }
    }

    /**
     * Clamps the value to 0..100 (150 becomes 100) and maps it to a gain of volume / 100 for both
     * channels, so 50 gives 0.5. With volumeDisabled the value is stored but the MediaPlayer is
     * left alone. Returns the clamped value.
     */
    private int applyVolume(int volume) {
        synchronized (lock) {
            if (state == 0) {
                throw new IllegalStateException("Player is closed.");
            } else if (state == 100) {
                throw new IllegalStateException("Player is not realized.");
            } else {
                if (volume < 0) {
                    volume = 0;
                } else if (volume > 100) {
                    volume = 100;
                }

                if (this.volume != volume) {
                    this.volume = volume;
                    float gain = volume / 100.0F;

                    if (!volumeDisabled) {
                        mediaPlayer.setVolume(gain, gain);
                    }
                    notifyListeners("volumeChanged");
                }

                return volume;
            }
        }
    }

    public final void setLoopCount(int count) {
        synchronized (lock) {
            if (state == 400) {
                throw new IllegalStateException("Player is started");
            } else if (state == 0) {
                throw new IllegalStateException("Player is closed.");
            } else if (count != 0 && count >= -1) {
                loopCount = count;
            } else {
                throw new IllegalArgumentException("Invalid loop count.");
            }
        }
    }

    protected final void doRealize() throws PlayerException {
        try {
            Context context = MidletRuntime.getPanel().getContext();

            // move it to the internal file
            OutputStream output = context.openFileOutput(fileName,
                    Context.MODE_PRIVATE);
            int dataSize;
            byte[] buffer = new byte[1024];

            // Copies in 1024-byte chunks until read reports end of stream.
            while ((dataSize = stream.read(buffer, 0, buffer.length)) > 0) {
                output.write(buffer, 0, dataSize);
            }

            // clean up the streams
            output.close();
            stream.close();
            // The stream is fully consumed and closed here, so realization cannot be repeated from
            // it.
            stream = null;

            // create instance of the mediaplayer and pass file to it
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);

            FileInputStream fin = context.openFileInput(fileName);
            mediaPlayer.setDataSource(fin.getFD());

            fin.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw new PlayerException("The player could not be realized.");
        }

        this.listener = new PlayerPair(this, this);

        // State must be set first, because applyVolume throws while state is 100. applyVolume
        // skips an unchanged value, so the stored volume is cleared before it is applied to the
        // new MediaPlayer, which starts at full volume.
        this.state = 200;
        int storedVolume = this.volume;
        this.volume = -1;
        this.applyVolume(storedVolume);
    }

    protected final void doPrefetch() throws PlayerException {
        try {
            mediaPlayer.prepare();
            // MediaPlayer reports milliseconds; 95400 ms becomes 95 s.
            duration = mediaPlayer.getDuration() / 1000;

            if (position > duration) {
                position = duration;
            }
            mediaPlayer.seekTo((int) (position * 1000L));

        } catch (Exception e) {
            e.printStackTrace();
            throw new PlayerException("The player could not be prefetched.");
        }
        state = 300;
    }

    /**
     * State is set before starting so BasePlayer treats the player as started.
     */
    protected final void doStart() {
        state = 400;
        long time = mediaPlayer.getCurrentPosition() / 1000;

        if (playCount == -1) {
            playCount = 0;
        }

        // Looping is set again on every start, so a loop count changed while stopped takes effect.
        if (loopCount == -1){
            mediaPlayer.setLooping(true);
        } else {
            mediaPlayer.setLooping(false);
        }

        mediaPlayer.start();

        this.notifyListeners("started");
    }

    protected final void doStop() {
        // Pause keeps the MediaPlayer's position, so the next start resumes from there.
        this.mediaPlayer.pause();
        this.state = 300;
        long time = this.mediaPlayer.getCurrentPosition() / 1000;
        this.notifyListeners("stopped");
    }

    protected final void doReset() {
        mediaPlayer.stop();
        position = 0L;
        // Back to realized, so another start has to prefetch (prepare) again.
        state = 200;
    }

    protected final void doClose() {
        mediaPlayer.release();
        // Deletes the private copy made by doRealize after releasing the MediaPlayer.
        MidletRuntime.getPanel().getContext().deleteFile(fileName);
        state = 0;
        notifyListeners("closed");
    }

    public void onCompletion(MediaPlayer mp) {
        this.notifyListeners("endOfMedia");
        // With looping (-1) nothing is counted. Otherwise playback starts again until loopCount
        // completions, then state drops to 300 and the count goes back to -1.
        if (loopCount != -1) {
            ++this.playCount;
            // Example with loopCount 3: completions one and two restart playback, and the third
            // stops counting.
            if (this.playCount >= this.loopCount) {
                this.state = 300;
                this.playCount = -1;
            } else {
                mediaPlayer.start();
            }
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        System.out.println("onError: " + what + ", " + extra);
        // Returning false makes MediaPlayer call onCompletion next, so an error counts as a
        // completion.
        return false;
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        System.out.println("onInfo: " + what + ", " + extra);
        return false;
    }
}
