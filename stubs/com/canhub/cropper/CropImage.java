// Stand-in for the image cropper (com.canhub.cropper.CropImage): activity(uri)...start(activity)
// opens CropImageActivity for CROP_IMAGE_ACTIVITY_REQUEST_CODE; getActivityResult reads its result.
package com.canhub.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "com.canhub.cropper.SOURCE";
    static final String EXTRA_TITLE = "com.canhub.cropper.TITLE";
    static final String EXTRA_PADDING = "com.canhub.cropper.PADDING";
    static final String EXTRA_RESULT = "com.canhub.cropper.RESULT";
    static final String EXTRA_ERROR = "com.canhub.cropper.ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop screen's result, or null when the intent carries none (e.g. cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || !(data.hasExtra(EXTRA_RESULT) || data.hasExtra(EXTRA_ERROR))) return null;
        return new ActivityResult(data.getParcelableExtra(EXTRA_RESULT), data.getStringExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent extras = new Intent();

        ActivityBuilder(Uri source) {
            extras.putExtra(EXTRA_SOURCE, source);
        }

        /**
         * Ignored here; the library's crop screen draws the chosen guidelines.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            extras.putExtra(EXTRA_TITLE, title);
            return this;
        }

        /** The crop window starts this fraction (0 to 0.5) inside each edge; 0 keeps the whole image. */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            if (ratio < 0f || ratio >= 0.5f) {
                throw new IllegalArgumentException("Cannot set initial crop window padding value to a number < 0 or >= 0.5");
            }
            extras.putExtra(EXTRA_PADDING, ratio);
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class).putExtras(extras);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uriContent;
        private final String error;

        ActivityResult(Uri uriContent, String error) {
            this.uriContent = uriContent;
            this.error = error;
        }

        /** The path of the cropped image file, or null when cropping failed. */
        public String getUriFilePath(Context context) {
            return uriContent == null || error != null ? null : uriContent.getPath();
        }
    }
}
