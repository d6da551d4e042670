// Stand-in for the image cropper (com.canhub.cropper.CropImageView): the image view of the crop
// screen, with the Guidelines setting the caller passes.
package com.canhub.cropper;

import android.content.Context;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public CropImageView(Context context) {
        super(context);
    }

    public enum Guidelines {
        /**
         * Only ON; the library also has OFF and ON_TOUCH.
         */
        ON
    }
}
