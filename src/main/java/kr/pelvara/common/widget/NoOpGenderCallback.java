/*
 * Shared do-nothing three-argument callback used as the default onGenderSelected, so the dialog
 * can invoke it before a listener is set.
 */
package kr.pelvara.common.widget;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import kr.pelvara.common.Gender;

final class NoOpGenderCallback extends Lambda implements Function3 {
    public static final NoOpGenderCallback INSTANCE = new NoOpGenderCallback();

    NoOpGenderCallback() {
        super(3);
    }

    public final void onSelection(Gender ownGender, Gender preferredGender, LayoutDialogFragment dialog) {
    }

    @Override
    public Object invoke(Object ownGender, Object preferredGender, Object dialog) {
        onSelection((Gender) ownGender, (Gender) preferredGender, (LayoutDialogFragment) dialog);
        return Unit.INSTANCE;
    }
}
