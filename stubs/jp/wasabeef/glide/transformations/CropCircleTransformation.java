/*
 * Stand-in for glide-transformations' CropCircleTransformation for Glide 3
 * (jp.wasabeef.glide.transformations), which is not served: crops the image's centre square to a
 * circle.
 */
package jp.wasabeef.glide.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Draws the centre square of the source bitmap as an anti-aliased circle on a pooled or new square
 * ARGB_8888 bitmap. Like the library, it ignores outWidth and outHeight.
 */
public class CropCircleTransformation implements Transformation<Bitmap> {
    private final BitmapPool bitmapPool;

    public CropCircleTransformation(BitmapPool pool) {
        this.bitmapPool = pool;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        int size = Math.min(source.getWidth(), source.getHeight());

        Bitmap bitmap = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float radius = size / 2f;
        new Canvas(bitmap).drawCircle(radius, radius, radius, paint);

        return BitmapResource.obtain(bitmap, bitmapPool);
    }

    @Override
    public String getId() {
        return "CropCircleTransformation()";
    }
}
