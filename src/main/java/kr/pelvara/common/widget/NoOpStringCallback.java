/*
 * Shared do-nothing one-argument callback used as the default nickname listener; it returns Unit
 * on every call.
 */
package kr.pelvara.common.widget;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class NoOpStringCallback extends Lambda implements Function1 {
    public static final NoOpStringCallback INSTANCE = new NoOpStringCallback();

    NoOpStringCallback() {
        super(1);
    }

    public final void onValue(String value) {
    }

    @Override
    public Object invoke(Object value) {
        onValue((String) value);
        return Unit.INSTANCE;
    }
}
