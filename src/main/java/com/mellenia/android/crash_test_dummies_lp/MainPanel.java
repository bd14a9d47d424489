/*
 * Draws the game on a SurfaceView and feeds it touch, key and trackball input in a scaled virtual
 * screen. init derives a scale from the display width and the app size from it; setLandscape swaps
 * the app axes and, when scale is not 1, builds an offscreen buffer that repaintScreen stretches
 * onto the surface. Input goes to one static DisplayThread, set through setDisplay, which must be
 * set before drawing or layout. Trackball moves become synthetic key presses whose releases are
 * queued and delivered by the run loop on the thread started by start. Layout state is static,
 * shared with MainActivity, and registered classes can have their statics reset by initClasses.
 */
package com.mellenia.android.crash_test_dummies_lp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.DisplayThread;
import unnamed.GraphicsContext;

public class MainPanel extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Swaps appWidth and appHeight in getScreenWidth and getScreenHeight.
     */
    private static boolean landscape = false;
    /**
     * Physical pixels per app pixel: touch coordinates are divided by it and the buffer is
     * stretched by it.
     */
    private static float scale;
    private static float imageScale;
    private static boolean giant;
    private static boolean doubleHi;
    private static int appWidth;
    private static int appHeight;
    private static int displayWidth;
    private static int displayHeight;

    private static boolean layoutInitialized;

    private static Bitmap buffer;
    private static Canvas bufferCanvas;

    private static ArrayList classesToInit = new ArrayList();

    /**
     * One entry per class, so initClasses resets and hooks each class once per call.
     */
    public static void addClassToInit(final Class _class) {
        if (!classesToInit.contains(_class)) {
            classesToInit.add(_class);
        }
    }

    public static float getImageScale() {
        return imageScale;
    }

    /**
     * Example: an app size of 240 by 320 reports a height of 240 in landscape and 320 in portrait.
     */
    public static int getScreenHeight() {
        return landscape ? appWidth : appHeight;
    }

    public static int getScreenWidth() {
        return landscape ? appHeight : appWidth;
    }

    // Resets the static fields of the registered classes and calls their "_initStatic" hook
    public static void initClasses() {
        for (Iterator it = classesToInit.iterator(); it.hasNext();) {
            final Class clazz = (Class) it.next();

            // getFields returns only public fields, inherited ones included, so non-public statics
            // keep their values.
            Field[] fields = clazz.getFields();
            for (int j = 0; j < fields.length; ++j) {
                final Field field = fields[j];

                final int modifiers = field.getModifiers();
                // Instance fields and constants are skipped; only mutable statics are reset.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }

                final Class type = field.getType();
                try {
                    if (type == boolean.class) {
                        field.setBoolean(null, false);
                    } else if (type == byte.class) {
                        field.setByte(null, (byte) 0);
                    } else if (type == short.class) {
                        field.setShort(null, (short) 0);
                    } else if (type == char.class) {
                        field.setChar(null, (char) 0);
                    } else if (type == int.class) {
                        field.setInt(null, 0);
                    } else if (type == long.class) {
                        field.setLong(null, 0L);
                    } else if (type == float.class) {
                        field.setFloat(null, 0.0f);
                    } else if (type == double.class) {
                        field.setDouble(null, 0.0);
                    } else {
                        // Reference fields become null, so objects and arrays a class needs must
                        // be rebuilt by its _initStatic hook.
                        field.set(null, null);
                    }
                } catch (Exception e) {
                    // A field that cannot be set is logged and the rest of the class is still
                    // reset.
                    e.printStackTrace();
                }
            }

            try {
                // Only a public method with no parameters is found; when it is absent, the
                // exception is ignored and the hook is simply not called.
                final Method init = clazz.getMethod("_initStatic");
                init.invoke(null);
                System.out.println("CALLED: " + clazz.getSimpleName() + "." + init.getName());
            } catch (Exception e) {}
        }
    }

    public static boolean isDoubleHi() {
        return doubleHi;
    }

    public static boolean isGiant() {
        return giant;
    }

    public static boolean isLandscape() {
        return landscape;
    }

    public MainPanel(Context context) {
        super(context);
    }

    public MainPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    protected final void setSurfaceReady(boolean ready) {
        surfaceReady = ready;
        display.setShown(ready);
    }

    /**
     * Created in init at the app size and pointed at the buffer or the surface canvas on each
     * repaint.
     */
    private GraphicsContext renderer;
    /**
     * srcRect covers the buffer at app size and dstRect the same area times scale; both are built
     * in setLandscape only when scale is not 1.
     */
    private Rect srcRect;
    private Rect dstRect;

    // last pressed game key, used to tell a repeated press from a new one
    private int lastKey = 0;

    /**
     * Synchronized because both the UI thread and the run loop call it; the search key is consumed
     * without effect. A press of the same key as the last unreleased one is sent as a repeat, and
     * a release clears lastKey only when it matches, so releasing some other key does not end that
     * key's repeat.
     */
    public synchronized boolean doKeyAction(int key, boolean pressed) {
        if (key == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }

        final int gameKey = KeyMap.keyCodeToGameKey(key);
        if (gameKey == 0) {
            return false;
        }
        if (display != null) {
            if (pressed) {
                // Example: holding DPAD_LEFT gives keyPressed(-3) on the first down event and
                // keyRepeated(-3) on each auto-repeated down.
                if (lastKey == gameKey) {
                    display.keyRepeated(gameKey);
                } else {
                    lastKey = gameKey;
                    display.keyPressed(gameKey);
                }
            } else {
                if (lastKey == gameKey) {
                    lastKey = 0;
                }
                display.keyReleased(gameKey);
            }

            return true;
        }
        return false;
    }

    public boolean doTouchAction(MotionEvent event) {
        if (display == null) {
            return false;
        }

        int action = event.getAction();
        // Converts to app coordinates; with scale 2.0 a touch at 301 rounds to 151.
        int x = Math.round(event.getX() / scale);
        int y = Math.round(event.getY() / scale);

        // Points past the left, right or top edge are consumed without reaching the display.
        if (x < 0) {
            return true;
        }
        if (x >= getScreenWidth()) {
            return true;
        }
        if (y < 0) {
            return true;
        }

        // Other actions, such as a cancel, are consumed without being passed on.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE) {
            display.pointerReleased(x, y);
        } else if (action == MotionEvent.ACTION_DOWN) {
            display.pointerPressed(x, y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            display.pointerDragged(x, y);
        }
        return true;
    }

    /**
     * Time of the last synthetic press per direction: 0 left, 1 right, 2 up, 3 down.
     */
    private long[] lastRepeatTimes = new long[4];

    /**
     * Throttles trackball presses to one per direction per 150 ms, each released 100 ms later.
     * Example: moves at 0, 100 and 160 ms press at 0 and 160 only. The slots start at 0, so the
     * first move always passes.
     */
    private void repeatKeyIfDue(int keyCode, long when, int index) {
        if (when - lastRepeatTimes[index] >= 150L) {
            lastRepeatTimes[index] = when;
            doKeyAction(keyCode, true);
            scheduleKeyRelease(keyCode, when + 100L);
        }
    }

    /**
     * Shares the panel's lock with the run loop's drain. Entries are reused from keyPool and
     * appended in call order; as every delay is 100 ms, that order matches release time, which the
     * run loop needs because it stops at the first entry not yet due.
     */
    private synchronized void scheduleKeyRelease(int keyCode, long when) {
        TimedKey timedKey;
        if (keyPool.isEmpty()) {
            timedKey = new TimedKey();
        } else {
            timedKey = (TimedKey) keyPool.remove(0);
        }
        timedKey.keyCode = keyCode;
        timedKey.time = when;
        pendingKeys.add(timedKey);
    }

    // trackball
    public boolean doTrackballAction(MotionEvent event) {
        if (display == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // A trackball click is a center press with a release queued 100 ms later.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            doKeyAction(KeyEvent.KEYCODE_DPAD_CENTER, true);
            scheduleKeyRelease(KeyEvent.KEYCODE_DPAD_CENTER, now + 100L);
        } else {
            // Movement is scaled by the reported precision and rounded, so small moves can round
            // to 0 and are ignored below.
            int xMove = Math.round(event.getX() * event.getXPrecision());
            int yMove = Math.round(event.getY() * event.getYPrecision());
            if (Math.abs(xMove) <= 0 && Math.abs(yMove) <= 0) {
                return true;
            }

            int xAbs = Math.abs(xMove);
            int yAbs = Math.abs(yMove);
            // Only the dominant axis counts and a tie goes to vertical: x 2, y -2 gives an up
            // press.
            if (xAbs > yAbs) {
                yMove = 0;
            } else {
                xMove = 0;
            }

            if (xMove < 0) {
                repeatKeyIfDue(KeyEvent.KEYCODE_DPAD_LEFT, now, 0);
            } else if (xMove > 0) {
                repeatKeyIfDue(KeyEvent.KEYCODE_DPAD_RIGHT, now, 1);
            } else if (yMove < 0) {
                repeatKeyIfDue(KeyEvent.KEYCODE_DPAD_UP, now, 2);
            } else if (yMove > 0) {
                repeatKeyIfDue(KeyEvent.KEYCODE_DPAD_DOWN, now, 3);
            }
        }

        return true;
    }

    private ArrayList pendingKeys = new ArrayList();
    private ArrayList keyPool = new ArrayList();

    private int spareCounter = 0;

    /**
     * Must run before setLandscape: it clears layoutInitialized so the next setLandscape always
     * builds the layout.
     */
    public void init(final int displayWidth, final int displayHeight) {
        layoutInitialized = false;
        getHolder().addCallback(this);

        MainPanel.displayWidth = displayWidth;
        MainPanel.displayHeight = displayHeight;

        final int width = MainPanel.displayWidth;
        final int height = MainPanel.displayHeight;

        // The flags of an earlier display are cleared; only the branch taken sets one.
        giant = false;
        doubleHi = false;
        // App width ends up about 240, 300 to 360, or 480. Examples: width 200 gives scale 0.833
        // and app width 240; 400 gives scale 1.111, app width 360, giant; 720 gives scale 1.5, app
        // width 480, doubleHi.
        if (width == 240) {
            scale = 1.0f;
            imageScale = scale;
        } else if (width < 300) {
            scale = width / 240.0f;
            imageScale = 1.0f;
        } else if (width >= 300 && width <= 360) {
            scale = 1.0f;
            imageScale = scale * 1.5f;
            giant = true;
        } else if (width < 480) {
            scale = width / 360.0f;
            imageScale = 1.5f;
            giant = true;
        } else if (width == 480) {
            scale = 1.0f;
            imageScale = scale;
            doubleHi = true;
        } else {
            scale = width / 480.0f;
            imageScale = 1.0f;
            doubleHi = true;
        }

        appWidth = Math.round(width / scale);
        // Height uses the same scale, so 720 by 1280 becomes 480 by 853.
        appHeight = Math.round(height / scale);

        System.out.println("DISPLAY SIZE: [" + width + ", " + height + "]");
        System.out.println("SCALE: " + scale);
        System.out.println("APP SIZE: [" + appWidth + ", " + appHeight + "]");
        renderer = new GraphicsContext(appWidth, appHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return doTouchAction(event);
    }

    /**
     * Skipped while the surface is being created or the window lacks focus, and lockCanvas can
     * return null. With scale not 1 the display paints into the buffer at app size, which is then
     * stretched through srcRect to dstRect, so setLandscape must have built them. The canvas is
     * posted in finally whenever it was locked.
     */
    public void repaintScreen() {
        if (!MainActivity.isAppDestroyed()) {
            SurfaceHolder surfaceHolder = getHolder();
            if (!surfaceHolder.isCreating() && surfaceReady) {
                Canvas canvas = null;
                try {
                    canvas = surfaceHolder.lockCanvas(null);
                    if (canvas != null) {
                        synchronized (surfaceHolder) {
                            if (scale != 1.0f) {
                                renderer.setCanvas(bufferCanvas, getScreenWidth(), getScreenHeight());
                                display.paint(renderer);
                                canvas.drawBitmap(buffer, srcRect, dstRect, null);
                            } else {
                                renderer.setCanvas(canvas, getScreenWidth(), getScreenHeight());
                                display.paint(renderer);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    /**
     * Runs every 20 ms until the app is destroyed, releasing queued synthetic keys that are due.
     */
    public void run() {
        while (!MainActivity.isAppDestroyed()) {
            long frameBegin = System.currentTimeMillis();

            synchronized (this) {
                final int keysCount = pendingKeys.size();
                for (int i = 0; i < keysCount; ++i) {
                    // Always reads the head, since each release removes it and shifts the rest;
                    // keysCount bounds the pass.
                    final TimedKey timedKey = (TimedKey) pendingKeys.get(0);

                    // Strict comparison, so a key due exactly at frameBegin waits one more pass.
                    if (timedKey.time < frameBegin) {
                        doKeyAction(timedKey.keyCode, false);

                        // Returned to the pool for reuse by scheduleKeyRelease.
                        keyPool.add(pendingKeys.remove(0));
                    } else {
                        break;
                    }
                }
            }

            try {
                Thread.sleep(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it is shared by every panel; null until setDisplay. Key, touch and trackball
     * input check for null, while setSurfaceReady, setLandscape and repaintScreen use it directly.
     */
    private static DisplayThread display;

    /**
     * Clearing lastKey makes the first press sent to a new display a keyPressed rather than a
     * repeat.
     */
    public synchronized void setDisplay(DisplayThread display) {
        MainPanel.display = display;
        lastKey = 0;
        postInvalidate();
    }

    /**
     * Skips the work when the orientation is unchanged after the first layout. Example: app 360 by
     * 640 with scale 2 gives a 360 by 640 buffer drawn into 720 by 1280.
     */
    public void setLandscape(final boolean landscape) {
        if (MainPanel.landscape == landscape && layoutInitialized) {
            return;
        }
        layoutInitialized = true;

        MainPanel.landscape = landscape;
        if (scale != 1.0f) {
            buffer = Bitmap.createBitmap(getScreenWidth(), getScreenHeight(), Bitmap.Config.RGB_565);
            bufferCanvas = new Canvas(buffer);
            srcRect = new Rect(0, 0, getScreenWidth(), getScreenHeight());
            dstRect = new Rect(0, 0, Math.round(getScreenWidth() * scale), Math.round(getScreenHeight() * scale));
        }

        display.notifySizeChanged();
        repaintScreen();
    }

    /**
     * Starts the key release loop on a new thread; each call starts another one.
     */
    public void start() {
        new Thread(this).start();
    }

    private boolean surfaceReady = false;
}
