/*
 * Converts density-independent pixels to pixels with the app context's display metrics;
 * dpToPx(16f) on a screen of density 2.0 gives 32f.
 */
package kr.pelvara.common.util;

import android.util.TypedValue;

import kr.pelvara.common.common.AppContextHolder;

public final class DpConverter {
    public static final DpConverter instance = new DpConverter();

    private DpConverter() {
    }

    public final float dpToPx(float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, AppContextHolder.getContext().getResources().getDisplayMetrics());
        return px;
    }
}
