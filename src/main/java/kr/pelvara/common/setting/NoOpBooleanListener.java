/*
 * Provides one shared do-nothing Function1 for Boolean values, used as the default verification
 * callback. invoke unboxes its argument and returns Unit.
 */
package kr.pelvara.common.setting;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpBooleanListener extends Lambda implements Function1 {
    public static final NoOpBooleanListener INSTANCE;

    NoOpBooleanListener() {
        super(1);
    }

    @Override
    public Object invoke(Object value) {
        this.acceptValue((Boolean) value);
        return Unit.INSTANCE;
    }

    public final void acceptValue(boolean it) {
    }

    static {
        INSTANCE = new NoOpBooleanListener();
    }
}
