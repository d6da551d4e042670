package kr.pelvara.common.widget;

import h.a0.b.l_2;
import h.a0.c.i_2;
import h.a0.c.j_2;
import h.u;

/**
 * Default onNicknameSelected callback. It ignores the nickname it is given.
 */
final class NoOpStringCallback extends j_2 implements l_2 {
    public static final NoOpStringCallback INSTANCE = new NoOpStringCallback();

    NoOpStringCallback() {
        super(1);
    }

    public final void onValue(String value) {
        i_2.e(value, "it");
    }

    @Override
    public Object a(Object obj) {
        onValue((String) obj);
        return u.a;
    }
}
