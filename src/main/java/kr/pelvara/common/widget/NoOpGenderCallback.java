package kr.pelvara.common.widget;

import h.a0.b.q;
import h.a0.c.i_2;
import h.a0.c.j_2;
import h.u;

import kr.pelvara.common.Gender;

/**
 * Default onGenderSelected callback. It ignores its three arguments.
 */
final class NoOpGenderCallback extends j_2 implements q {
    public static final NoOpGenderCallback INSTANCE = new NoOpGenderCallback();

    NoOpGenderCallback() {
        super(3);
    }

    public final void onSelection(Gender gender, Gender gender2, BaseDialogFragment fragment) {
        i_2.e(gender, "$noName_0");
        i_2.e(gender2, "$noName_1");
        i_2.e(fragment, "$noName_2");
    }

    @Override
    public Object g(Object obj, Object obj2, Object obj3) {
        onSelection((Gender) obj, (Gender) obj2, (BaseDialogFragment) obj3);
        return u.a;
    }
}
