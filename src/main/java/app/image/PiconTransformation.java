package app.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.core.EpgController;

/**
 * Scales a picon loaded from a URL down to the width the app stores picons with (100 px, 220 px with HD icons,
 * as DreamEpgConnection.updatePicons decodes the receiver's picons), keeping its aspect ratio. Smaller picons stay
 * as they are.
 */
public final class PiconTransformation extends BitmapTransformation {
    private static final String ID = "app.image.PiconTransformation";

    public final int maxWidth;

    public PiconTransformation() {
        // Fixed when built: a later HD icon change needs a new instance, and without a controller
        // instance it stays 100.
        this.maxWidth = EpgController.instance != null && EpgController.instance.isHdIconEnabled() ? 220 : 100;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform.getWidth() <= this.maxWidth) {
            // Returning the input unchanged means no new bitmap is made.
            return toTransform;
        }
        // Aspect ratio kept and at least 1 px high, e.g. 400x240 with maxWidth 100 gives 100x60.
        int height = Math.max(1, Math.round(toTransform.getHeight() * (float) this.maxWidth / toTransform.getWidth()));
        return Bitmap.createScaledBitmap(toTransform, this.maxWidth, height, true);
    }

    @Override
    public boolean equals(Object o) {
        // equals, hashCode and the disk cache key all depend on maxWidth, so 100 px and 220 px
        // picons are cached apart.
        return o instanceof PiconTransformation && ((PiconTransformation) o).maxWidth == this.maxWidth;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + this.maxWidth;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + this.maxWidth).getBytes(StandardCharsets.UTF_8));
    }
}
