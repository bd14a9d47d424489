/*
 * Holds an Android Bitmap decoded from a byte array and reports its size; BitmapFactory returns
 * null for bytes it cannot decode, and that null is stored unchanged.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapImage {
    private boolean mutable;
    private Bitmap bitmap;

    protected BitmapImage() {

    }

    public static BitmapImage fromBytes(byte[] data, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
        BitmapImage image = new BitmapImage();
        image.mutable = false;
        image.bitmap = bitmap;
        return image;
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }

    public final int getWidth() {
        return this.bitmap.getWidth();
    }

    public final int getHeight() {
        return this.bitmap.getHeight();
    }
}
