/*
 * Adapts a billing Purchase into a one-argument function returning its original JSON text, so
 * purchase lists can be joined into one string.
 */
package kr.pelvara.common.payment;

import com.android.billingclient.api.Purchase;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class OriginalJsonMapper extends Lambda<CharSequence> implements Function1<Purchase, CharSequence> {
    public static final OriginalJsonMapper INSTANCE = new OriginalJsonMapper();

    /**
     * The arity 1 given to Lambda matches the single Purchase argument taken by invoke.
     */
    OriginalJsonMapper() {
        super(1);
    }

    @Override
    public final CharSequence invoke(Purchase purchase) {
        return purchase.getOriginalJson();
    }
}
