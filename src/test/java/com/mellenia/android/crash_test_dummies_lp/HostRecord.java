/*
 * Collects short text notes in one static list: every recording shadow appends to it through note,
 * and take drains it. Both methods are synchronized because the program's calls may come on
 * threads other than the test's. Each shadow notes a call after Robolectric's own handling, so the
 * state it prints is the new one; sound effects are the exception and are noted before they play.
 */
package com.mellenia.android.crash_test_dummies_lp;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemVibrator;

/**
 * Host recorders for GameRun (they stand in for nothing): shadows of SoundPool, MediaPlayer and the
 * system Vibrator that keep Robolectric's own behaviour and also note each call the program makes
 * on them, so the run can print what the host was asked to do since the last step.
 */
public final class HostRecord {
    private static final List<String> notes = new ArrayList<>();

    static synchronized void note(String note) {
        notes.add(note);
    }

    /**
     * The notes since the last call.
     */
    static synchronized List<String> take() {
        List<String> taken = new ArrayList<>(notes);
        notes.clear();
        return taken;
    }

    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Maps each loaded sound id to the file name without its folders, so the notes name the
         * sound and not its id.
         */
        private final Map<Integer, String> names = new HashMap<>();

        @Implementation
        @Override
        protected int load(String path, int priority) {
            int soundId = super.load(path, priority);
            names.put(soundId, new File(path).getName());
            return soundId;
        }

        @Implementation(minSdk = 34)
        @Override
        protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop,
                float rate, int playerIId) {
            // An id that load never returned is noted as "null".
            note("sound effect " + names.get(soundId) + " (loop " + loop + ")");
            return super._play(soundId, leftVolume, rightVolume, priority, loop, rate, playerIId);
        }
    }

    @Implements(MediaPlayer.class)
    public static class RecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static, so players are numbered across launches in this JVM in the order of their first
         * noted call, and are never removed from the list.
         */
        private static final List<RecordingMediaPlayer> players = new ArrayList<>();

        private void noteCall(String call) {
            int number;
            synchronized (players) {
                if (!players.contains(this)) {
                    players.add(this);
                }
                number = players.indexOf(this) + 1;
            }
            // getState is read after the call, so a start is noted with the state it left the
            // player in.
            note("music player " + number + ": " + call + " (now " + getState() + ")");
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            noteCall("start");
        }

        @Implementation
        @Override
        protected void _pause() {
            super._pause();
            noteCall("pause");
        }

        @Implementation
        @Override
        protected void _stop() {
            super._stop();
            noteCall("stop");
        }

        @Implementation
        @Override
        protected void _release() {
            super._release();
            noteCall("release");
        }
    }

    @Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
    public static class RecordingVibrator extends ShadowSystemVibrator {
        @Implementation(minSdk = 31)
        @Override
        protected void vibrate(int uid, String opPkg,
                @ClassName("android.os.CombinedVibration") Object effect, String reason,
                @ClassName("android.os.VibrationAttributes") Object attributes) {
            super.vibrate(uid, opPkg, effect, reason, attributes);
            // The length comes from the shadow after the vibration is recorded, so it is the one
            // just requested.
            note("vibrate " + getMilliseconds() + " ms");
        }

        @Implementation
        @Override
        protected void cancel() {
            super.cancel();
            note("vibration cancelled");
        }
    }
}
