/*
 * Gives each shadowed view one CanvasHolder that returns the same drawing bitmap on every lock.
 * Each post copies that bitmap into a separate shown bitmap under the holder's lock, and copyShown
 * clones shown under the same lock, so a reader only ever gets a frame as it stood at a post.
 */
package com.mellenia.android.crash_test_dummies_lp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host stand-in for GameRun: a shadow of SurfaceView whose holder gives a real canvas, where
 * Robolectric's own holder returns null from lockCanvas. lockCanvas returns a Canvas over a bitmap
 * the size of the view (the display's size before the view is laid out), isCreating is false, and
 * unlockCanvasAndPost keeps a copy of the frame as the one the surface shows.
 */
@Implements(SurfaceView.class)
public class CanvasSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView surfaceView;

    /**
     * One holder per shadow, so every getHolder call on the view returns the same object and the
     * bitmaps it keeps.
     */
    private final CanvasHolder holder = new CanvasHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /**
     * A copy of the last posted frame, or null when nothing was posted yet.
     */
    public Bitmap copyShown() {
        return holder.copyShown();
    }

    private class CanvasHolder extends FakeSurfaceHolder {
        private Bitmap drawing;
        private Bitmap shown;
        /**
         * Scratch buffer for the copy in unlockCanvasAndPost, recreated together with shown
         * whenever the size changes.
         */
        private int[] pixels;

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            int width = surfaceView.getWidth();
            int height = surfaceView.getHeight();
            if (width <= 0 || height <= 0) {
                DisplayMetrics metrics = surfaceView.getResources().getDisplayMetrics();
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }
            // The bitmap is kept across frames and replaced only when the size changes. Pixels the
            // program does not redraw therefore keep their previous frame's colours.
            if (drawing == null || drawing.getWidth() != width || drawing.getHeight() != height) {
                drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // The dirty rectangle is not used; every lock gets a canvas over the whole bitmap.
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The canvas argument is not read; the frame is always taken from the drawing bitmap.
            int width = drawing.getWidth();
            int height = drawing.getHeight();
            // Posting and copyShown can run on different threads; both lock this holder, so a copy
            // never sees shown half rewritten.
            synchronized (this) {
                if (shown == null || shown.getWidth() != width || shown.getHeight() != height) {
                    shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    pixels = new int[width * height];
                }
                drawing.getPixels(pixels, 0, width, 0, 0, width, height);
                shown.setPixels(pixels, 0, width, 0, 0, width, height);
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            // Uses the view's size only, without the display-size fallback of lockCanvas, so this
            // frame is 0 by 0 before layout.
            return new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        }

        synchronized Bitmap copyShown() {
            // An immutable copy, so later posts do not change a frame the caller already holds.
            return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
