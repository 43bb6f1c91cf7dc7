/*
 * Builds an Intent that starts the library's ImagePickerActivity, with the picker settings carried
 * as intent extras. Callers get a Builder through companion.create and can restrict the source
 * with useCamera or useGallery. They then call createIntent and start the Intent themselves.
 */
package imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.github.drjacky.imagepicker.ImagePickerActivity;

import provider.ImageProvider;

public abstract class ImagePicker {

    /**
     * This is a class that allows you to configure the Image Picker
     */
    public final static class Builder {

        private final Activity activity;
        private int maxWidth,maxHeight;
        private boolean cropOval,cropFreeStyle,crop,keepRatio;
        private float cropX,cropY;
        private String[] mimeTypes;
        private ImageProvider imageProvider;

        /**
         * The source defaults to both camera and gallery, with an empty MIME-type array. The crop,
         * size and ratio fields keep their Java defaults of false and zero, since no shown method
         * sets them.
         */
        public Builder(Activity activity) {
            this.activity = activity;
            imageProvider = ImageProvider.BOTH;
            mimeTypes = new String[0];
        }

        /**
         * Restricts image selection to the camera.
         */
        public final Builder useCamera() {
            imageProvider = ImageProvider.CAMERA;
            return this;
        }

        /**
         * Restricts image selection to the gallery.
         */
        public final Builder useGallery() {
            imageProvider = ImageProvider.GALLERY;
            return this;
        }

        /**
         * All ten settings are written under fixed keys on every call, defaults included.
         */
        private Bundle buildExtras() {
            Bundle extras = new Bundle();
            extras.putSerializable("extra.image_provider", imageProvider);
            extras.putStringArray("extra.mime_types", mimeTypes);
            extras.putBoolean("extra.crop_oval", cropOval);
            extras.putBoolean("extra.crop_free_style", cropFreeStyle);
            extras.putBoolean("extra.crop", crop);
            extras.putFloat("extra.crop_x", cropX);
            extras.putFloat("extra.crop_y", cropY);
            extras.putInt("extra.max_width", maxWidth);
            extras.putInt("extra.max_height", maxHeight);
            extras.putBoolean("extra.keep_ratio", keepRatio);
            return extras;
        }

        /**
         * Intent used to start the ImagePickerActivity.
         */
        public final Intent createIntent() {
            // Each call builds a new Intent with a fresh extras Bundle, so one Builder can produce
            // several intents.
            Intent intent =new Intent(activity, ImagePickerActivity.class);
            intent.putExtras(buildExtras());
            return intent;
        }
    }

    /**
     * Shared instance used to create a Builder.
     */
    public final static Companion companion = new Companion();

    public static final class Companion {

        public final Builder create(Activity activity) {
            return new Builder(activity);
        }
        /**
         * The private constructor leaves the static companion field as the only instance.
         */
        private Companion() {
        }
    }
}
