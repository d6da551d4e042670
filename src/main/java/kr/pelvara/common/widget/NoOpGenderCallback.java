package kr.pelvara.common.widget;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import kr.pelvara.common.Gender;

/**
 * Default onGenderSelected callback. It ignores its three arguments.
 */
final class NoOpGenderCallback extends Lambda implements Function3 {
    public static final NoOpGenderCallback INSTANCE = new NoOpGenderCallback();

    NoOpGenderCallback() {
        super(3);
    }

    public final void onSelection(Gender gender, Gender gender2, LayoutDialogFragment fragment) {
        Intrinsics.checkNotNullParameter(gender, "$noName_0");
        Intrinsics.checkNotNullParameter(gender2, "$noName_1");
        Intrinsics.checkNotNullParameter(fragment, "$noName_2");
    }

    @Override
    public Object invoke(Object obj, Object obj2, Object obj3) {
        onSelection((Gender) obj, (Gender) obj2, (LayoutDialogFragment) obj3);
        return Unit.INSTANCE;
    }
}
