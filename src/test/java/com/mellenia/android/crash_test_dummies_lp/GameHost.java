/*
 * Turns a line of words into steps. The first call launches the activity; after that, each step
 * name is read with its fixed number of values, played on the activity or its first content view,
 * and followed by a report of what HostRecord noted. pass is the clock every step relies on: it
 * runs the main looper's due work by the real time that passed while the program's own threads
 * keep running. controller holds the current launch and relaunch replaces it; a failing step is
 * reported with its text and then rethrown.
 */
package com.mellenia.android.crash_test_dummies_lp;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives MainActivity for GameRun and the tests: launches it through Robolectric's lifecycle,
 * plays steps as Android would deliver them, and after each step prints what the host recorded.
 * The host stand-ins it uses: CanvasSurfaceView, and the media info provider set below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CanvasSurfaceView.class, HostRecord.RecordingSoundPool.class,
        HostRecord.RecordingMediaPlayer.class, HostRecord.RecordingVibrator.class})
public abstract class GameHost {
    // Null until the first steps call, which is how steps knows it must launch first.
    protected ActivityController<MainActivity> controller;
    /** Every note the host recorded, in order, for the tests to read. */
    protected final List<String> recorded = new ArrayList<>();

    /**
     * Plays the steps, words as in -Dsteps, printing what was recorded after each.
     */
    protected void steps(String line) throws Exception {
        // An empty or blank line splits into a single empty word, which the loop's isEmpty test
        // treats as no steps.
        String[] words = line.trim().split("\\s+");
        // The launch is reported under the name "launch"; later reports use the step's own words.
        String step = controller == null ? "launch" : "";
        try {
            if (controller == null) {
                // Host stand-in: every data source is a playable minute of audio, so music can start.
                ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
                launch();
                report(step);
            }
            // i is advanced inside the loop, past the name and then past its values.
            for (int i = 0; i < words.length && !words[i].isEmpty(); ) {
                String name = words[i++];
                int count = argumentCount(name);
                if (i + count > words.length) {
                    throw new IllegalArgumentException(name + " needs " + count + " values");
                }
                // The reported text is the name with its values, for example "tap 10 20" for words
                // i-1 through i+2.
                step = String.join(" ", Arrays.copyOfRange(words, i - 1, i + count));
                String[] args = Arrays.copyOfRange(words, i, i + count);
                i += count;
                play(name, args);
                report(step);
            }
        } catch (Throwable t) {
            report(step + " (crashed: " + t + ")");
            throw t;
        }
    }

    /**
     * Lets real time pass until the condition holds, at most maxMillis; returns whether it held.
     */
    protected static boolean waitFor(BooleanSupplier condition, long maxMillis) {
        // The condition is tested before the deadline, so one that already holds returns true even
        // when maxMillis is 0.
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            // Polling through pass runs the looper's work, which lets the condition change while
            // the test waits.
            pass(20);
        }
        return true;
    }

    private static int argumentCount(String name) {
        // The fixed number of values each step takes; steps rejects a line that ends before a
        // step's values are complete.
        switch (name) {
            case "ballpress": case "rotate": case "relaunch": return 0;
            case "key": case "focus": case "wait": case "shot": return 1;
            case "tap": case "ball": return 2;
            case "drag": return 4;
            default: throw new IllegalArgumentException("unknown step: " + name);
        }
    }

    private void play(String name, String[] args) throws Exception {
        MainActivity activity = controller.get();
        switch (name) {
            case "key": {
                // The value is a key name without its prefix, so "DPAD_CENTER" becomes
                // KEYCODE_DPAD_CENTER and "5" becomes KEYCODE_5.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + args[0]);
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    throw new IllegalArgumentException("unknown key: " + args[0]);
                }
                activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                pass(100);
                activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "tap": {
                float x = Float.parseFloat(args[0]);
                float y = Float.parseFloat(args[1]);
                // One down time is shared by every event of the gesture, as Android reports it.
                long down = SystemClock.uptimeMillis();
                touch(MotionEvent.ACTION_DOWN, x, y, down);
                pass(100);
                touch(MotionEvent.ACTION_UP, x, y, down);
                break;
            }
            case "drag": {
                float x1 = Float.parseFloat(args[0]);
                float y1 = Float.parseFloat(args[1]);
                float x2 = Float.parseFloat(args[2]);
                float y2 = Float.parseFloat(args[3]);
                long down = SystemClock.uptimeMillis();
                touch(MotionEvent.ACTION_DOWN, x1, y1, down);
                // Four moves at quarter steps: a drag from (0, 0) to (100, 40) moves through (25,
                // 10), (50, 20), (75, 30) and (100, 40) before the lift.
                for (int k = 1; k <= 4; k++) {
                    pass(20);
                    touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * k / 4, y1 + (y2 - y1) * k / 4, down);
                }
                pass(20);
                touch(MotionEvent.ACTION_UP, x2, y2, down);
                break;
            }
            case "ball":
                ball(MotionEvent.ACTION_MOVE, Float.parseFloat(args[0]), Float.parseFloat(args[1]));
                break;
            case "ballpress":
                ball(MotionEvent.ACTION_DOWN, 0, 0);
                pass(100);
                ball(MotionEvent.ACTION_UP, 0, 0);
                break;
            case "rotate": {
                // Turns to the other orientation and back, so the activity goes through two
                // configuration changes and ends in the orientation it started in.
                boolean landscape = activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                turn(landscape ? "+port" : "+land");
                turn(landscape ? "+land" : "+port");
                break;
            }
            case "focus":
                // Only the word "on" gives focus; any other value takes it away.
                controller.windowFocusChanged(args[0].equals("on"));
                break;
            case "wait":
                pass(Long.parseLong(args[0]));
                break;
            case "shot":
                shot(args[0]);
                break;
            case "relaunch":
                // The old launch is taken down through its lifecycle before launch replaces
                // controller with a new one.
                controller.pause().stop().destroy();
                launch();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + name);
        }
        // pass(0) runs the looper's due work without waiting, so the report sees what the step
        // caused at once.
        pass(0);
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class);
        // Window focus is given after setup, as a device gives it once the activity is shown.
        controller.setup().windowFocusChanged(true);
        pass(0);
    }

    /**
     * Lets the given real time pass while the program's threads run, running the main looper's
     * due work as it goes, its clock kept in step with real time.
     */
    protected static void pass(long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (true) {
            long now = System.currentTimeMillis();
            // Idles the looper by exactly the real time since the last slice, so its clock never
            // runs ahead of the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
            if (now >= end) {
                return;
            }
            try {
                // Sleeps at most 10 ms at a time, so looper work runs within about 10 ms of
                // falling due.
                Thread.sleep(Math.min(10, end - now));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private View panel() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The first child of the content view is the panel that touches go to and frames are read
        // from.
        return content.getChildAt(0);
    }

    private void touch(int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        panel().dispatchTouchEvent(event);
        event.recycle();
    }

    private void ball(int action, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // A trackball event's x and y are relative motion, which is why ballpress sends zeros.
        MotionEvent event = MotionEvent.obtain(now, now, action, dx, dy, 0);
        event.setSource(InputDevice.SOURCE_TRACKBALL);
        controller.get().onTrackballEvent(event);
        event.recycle();
    }

    private void turn(String orientation) {
        // The qualifier string, such as "+land", changes only the orientation before the activity
        // is told of the new configuration.
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange();
        pass(0);
    }

    protected void shot(String name) throws Exception {
        CanvasSurfaceView surface = Shadow.extract(panel());
        Bitmap frame = surface.copyShown();
        String note = "";
        if (frame == null) {
            // Before the program's first frame the surface shows black, as on a device.
            frame = Bitmap.createBitmap(Math.max(1, panel().getWidth()), Math.max(1, panel().getHeight()),
                    Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF000000);
            note = ", black: no frame posted yet";
        }
        // The path is relative to the working directory; mkdirs creates target/shots on the first
        // shot.
        File file = new File("target/shots", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   shot " + file + " (" + frame.getWidth() + "x" + frame.getHeight() + note + ")");
    }

    protected void report(String step) {
        System.out.println("== " + step);
        // take empties the shared list, so each note is printed and added to recorded exactly
        // once.
        for (String note : HostRecord.take()) {
            System.out.println("   " + note);
            recorded.add(note);
        }
        MainActivity activity = controller == null ? null : controller.get();
        System.out.println("   activity: " + (activity == null ? "not created"
                : activity.isDestroyed() ? "destroyed"
                : activity.isFinishing() ? "finishing" : "running"));
    }
}
