/*
 * Shows a four-digit random code and asks the user to type it back before confirming. A
 * text-change listener checks the input once it reaches four characters. A match locks the input
 * and enables the confirm button 300 ms later; a mismatch clears the input and shows a short
 * toast. Confirm passes true to the callback installed through setCallback, and cancel dismisses
 * the dialog.
 */
package kr.pelvara.common.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.EditTextKt;
import kr.pelvara.common.util.StringUtils;
import kr.pelvara.common.widget.LayoutDialogFragment;

public final class MacroCodeVerifyFragment extends LayoutDialogFragment {
    /**
     * Defaults to the shared no-op listener, so pressing confirm before any setCallback call
     * invokes a function that does nothing instead of hitting a null.
     */
    private Function1<? super Boolean, Unit> callback = NoOpBooleanListener.INSTANCE;

    public MacroCodeVerifyFragment() {
        setLayoutResId(LayoutIds.macroCodeVerify);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Random four-digit code the user has to type back
        Random random = new Random();
        // Each digit comes from its own nextInt(10) call, so leading zeros survive and the code is
        // always exactly four characters. For example, draws of 0, 7, 3, 0 give "0730", which the
        // length check in checkCode relies on.
        StringBuilder builder = new StringBuilder();
        builder.append(random.nextInt(10));
        builder.append(random.nextInt(10));
        builder.append(random.nextInt(10));
        builder.append(random.nextInt(10));

        ((TextView)(getView() == null ? null : getView().findViewById(ViewIds.macroCodeView))).setText(builder.toString());
        // Besides the cancel button, back press or a touch outside can also close the dialog.
        setCancelable(true);

        View editTextMacroCodeCheck = (getView() == null ? null : getView().findViewById(ViewIds.macroCodeInput));

        // Runs on every text change of the input field and receives the current text as a String.
        final class CodeCheckListener extends Lambda implements Function1 {
            CodeCheckListener() {
                super(1);
            }

            @Override
            public Object invoke(Object value) {
                checkCode((String) value);
                return Unit.INSTANCE;
            }

            public final void checkCode(String text) {
                // Input that is not exactly four characters is ignored. This also covers the empty
                // string written by the mismatch branch, so clearing the field does not trigger a
                // second toast.
                if (text.length() != 4) {
                    return;
                }

                // The typed text is compared with the code shown in the code view. On a match the
                // input is disabled so later edits cannot re-run the check, and only this path
                // enables the confirm button.
                if (StringUtils.areAllEqual(text, ((TextView)(getView() == null ? null : getView().findViewById(ViewIds.macroCodeView))).getText().toString())) {
                    (getView() == null ? null : getView().findViewById(ViewIds.macroCodeInput)).setEnabled(false);

                    (getView() == null ? null : getView().findViewById(ViewIds.macroCodeInput)).postDelayed(() -> {
                        // The dialog may have been closed within the delay; its view is gone then.
                        if (MacroCodeVerifyFragment.this.getView() == null) return;
                        (MacroCodeVerifyFragment.this.getView() == null ? null : MacroCodeVerifyFragment.this.getView().findViewById(ViewIds.confirmButton)).setClickable(true);
                        (MacroCodeVerifyFragment.this.getView() == null ? null : MacroCodeVerifyFragment.this.getView().findViewById(ViewIds.confirmButton)).setEnabled(true);
                    }, 300L);

                } else {
                    ((EditText)(getView() == null ? null : getView().findViewById(ViewIds.macroCodeInput))).setText("");
                    // getContext returns null once the fragment is detached, and in that case the
                    // toast is skipped.
                    Context context = MacroCodeVerifyFragment.this.getContext();
                    if (context != null) {
                        ContextUtilKt.showToast(context, StringRes.wrongMacroCode, Toast.LENGTH_SHORT);
                    }
                }
            }
        }

        // The listener is attached only after the code view has its text, so the first check
        // already has a code to compare against.
        EditTextKt.addAfterTextChanged((EditText) editTextMacroCodeCheck, new CodeCheckListener());

        (getView() == null ? null : getView().findViewById(ViewIds.cancelButton)).setOnClickListener((v) -> MacroCodeVerifyFragment.onCancelClick(MacroCodeVerifyFragment.this, v));
        (getView() == null ? null : getView().findViewById(ViewIds.confirmButton)).setOnClickListener((v) -> MacroCodeVerifyFragment.onConfirmClick(MacroCodeVerifyFragment.this, v));
    }

    /**
     * The wildcard-typed field is cast to Function1<Boolean, Unit> so callers can invoke it with a
     * Boolean.
     */
    public final Function1<Boolean, Unit> getCallback() {
        return (Function1<Boolean, Unit>) callback;
    }

    public final void setCallback(Function1<? super Boolean, Unit> callback) {
        this.callback = callback;
    }

    private static final void onCancelClick(MacroCodeVerifyFragment fragment, View view) {
        fragment.dismiss();
    }

    private static final void onConfirmClick(MacroCodeVerifyFragment fragment, View view) {
        // Confirm only reports true; the dialog itself is not dismissed here.
        fragment.getCallback().invoke(Boolean.TRUE);
    }
}
