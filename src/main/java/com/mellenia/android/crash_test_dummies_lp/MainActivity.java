/*
 * Hosts the game in a fullscreen activity and forwards its lifecycle to MidletRuntime and its
 * input to a MainPanel. onCreate measures the display in the current rotation, builds and sizes
 * the panel, hands it to the runtime and loads the midlet. onResume starts the midlet unless it
 * was destroyed, and onDestroy destroys it once and ends the process when the activity is
 * finishing. The static instance and panel let other code reach the assets and the destroyed flag,
 * so those helpers work only after onCreate has run.
 */
package com.mellenia.android.crash_test_dummies_lp;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import unnamed.MidletRuntime;

public class MainActivity extends Activity {
    /**
     * Held in the panel's orientation: in landscape these are the display's height and width
     * swapped.
     */
    private static int displayWidth;
    private static int displayHeight;

    protected static MainActivity instance;
    private static MainPanel panel;

    /**
     * The finishing flag makes repeated calls request finish only once.
     */
    public static void finishApp() {
        if (!instance.finishing) {
            instance.finishing = true;
            instance.finish();
        }
    }

    /**
     * MainPanel's repaint and run loops poll this to stop drawing and releasing keys.
     */
    public static boolean isAppDestroyed() {
        return instance.destroyed;
    }

    public static AssetManager getGameAssets() {
        return instance.getAssets();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientations other than portrait and landscape leave the panel's layout as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            panel.setLandscape(false);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            panel.setLandscape(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Display display = getWindowManager().getDefaultDisplay();
        // This value is the rotation from the natural orientation, compared below with the Surface
        // rotation constants.
        final int rotation = display.getOrientation();
        final boolean landscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // When landscape is true, width and height are swapped, so the panel gets the display's
        // height as its width.
        displayWidth = landscape ? display.getHeight() : display.getWidth();
        displayHeight = landscape ? display.getWidth() : display.getHeight();

        panel = new MainPanel(this);
        panel.init(displayWidth, displayHeight);
        // A second onCreate in the same process still holds the old static state, so the
        // registered classes are reset before the new run, after the panel has set the new
        // display's flags that they copy.
        if (instance != null) {
            MainPanel.initClasses();
        }
        instance = this;

        MidletRuntime.initialize(panel);
        MidletRuntime.loadMidlet();

        // setLandscape calls notifySizeChanged on the panel's display, which is only non-null
        // after setDisplay has been called, so it runs after the runtime is initialized and the
        // midlet loaded.
        panel.setLandscape(landscape);
        setContentView(panel);
        panel.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The destroyed flag keeps destroyMidlet to a single call and stops onResume from
        // restarting the midlet afterwards.
        if (!destroyed) {
            MidletRuntime.destroyMidlet();
            destroyed = true;
        }
        if (isFinishing()) {
            // Ending the process on finish means a later launch starts with fresh static fields;
            // only a recreation without finishing reaches the reset in onCreate.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The panel returns false for unmapped keys or when it has no display, so the system's
        // default handling applies to them.
        return panel.doKeyAction(keyCode, true);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return panel.doKeyAction(keyCode, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        getWindow().makeActive();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!destroyed) {
            // Called on every resume, including the first after onCreate, while the midlet has not
            // been destroyed.
            MidletRuntime.startMidlet();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return panel.doTrackballAction(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // repaintScreen draws only while the window has focus; this also passes the state to the
        // display.
        panel.setSurfaceReady(hasFocus);
    }

    private boolean destroyed;
    private boolean finishing;
}
