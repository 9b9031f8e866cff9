package com.example.pantrygo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayOutputStream;

/**
 * Reads a picked profile photo at a small size, shows it as a circle and uploads it
 * (PUT /api/auth/profile-photo). Used by the profile and first-run setup screens.
 */
final class ProfilePhotoHelper {

    /** Longest edge of the stored photo; an avatar needs no more. */
    private static final int MAX_PHOTO_DIMENSION_PX = 512;
    private static final int JPEG_QUALITY = 85;

    private ProfilePhotoHelper() {
    }

    /**
     * Decodes the image at no more than {@link #MAX_PHOTO_DIMENSION_PX} on its long edge, turned
     * upright by its EXIF orientation. Null when the uri can't be read or isn't an image.
     */
    @Nullable
    static Bitmap readAndShrink(Context context, Uri uri) {
        try {
            return StoreVerificationActivity.decodeUpright(context, uri, MAX_PHOTO_DIMENSION_PX);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** Shows the centre square of the photo, clipped to a circle. */
    static void showCircular(ImageView view, Bitmap photo) {
        int side = Math.min(photo.getWidth(), photo.getHeight());
        Bitmap square = Bitmap.createBitmap(photo,
                (photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2, side, side);
        RoundedBitmapDrawable round =
                RoundedBitmapDrawableFactory.create(view.getResources(), square);
        round.setCircular(true);
        round.setAntiAlias(true);
        view.setImageDrawable(round);
    }

    /** Sends the photo as base64 JPEG; the callback runs on the main thread. */
    static void upload(Bitmap photo, PantryGoApiClient.Callback callback) {
        // JPEG has no transparency; see-through parts go on white instead of turning black.
        if (photo.hasAlpha()) {
            Bitmap flat = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(flat);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(photo, 0, 0, null);
            photo = flat;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        String base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        PantryGoApiClient.uploadProfilePhoto(base64, "image/jpeg", callback);
    }
}
