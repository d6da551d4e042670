/*
 * Collects a greeting message from an edit field and stores it through AutoGreetingMessageManager
 * when save is pressed. It then dismisses itself and runs the optional onConfirm callback. Blank
 * input does nothing and leaves the dialog open.
 */
package kr.pelvara.common.setting.premium;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.entity.dao.AutoGreetingMessageManager;
import kr.pelvara.common.widget.LayoutDialogFragment;

public final class AddGreetingDialog extends LayoutDialogFragment {
    /**
     * May stay null; onSaveClick checks it before invoking.
     */
    private Function0<Unit> onConfirm;

    public AddGreetingDialog() {
        this.setLayoutResId(LayoutIds.addGreetingDialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        (this.getView() == null ? null : this.getView().findViewById(ViewIds.saveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onSaveClick(AddGreetingDialog.this, view);
            }
        });
    }

    public final Function0<Unit> getOnConfirm() {
        return this.onConfirm;
    }

    public final void setOnConfirm(Function0<Unit> onConfirm) {
        this.onConfirm = onConfirm;
    }

    private static final void onSaveClick(final AddGreetingDialog dialog, View it) {
        String message = ((EditText) (dialog.getView() == null ? null : dialog.getView().findViewById(ViewIds.messageEdit))).getText().toString();
        // isBlank is true for "" and for whitespace such as "   ", so neither is stored and the
        // dialog stays open for another try.
        if (!StringsKt.isBlank(message)) {
            AutoGreetingMessageManager.INSTANCE.addMessage(message);
            // The message is already stored when the callback runs, so a callback that reloads
            // from the manager sees the new entry.
            dialog.dismiss();
            Function0<Unit> callback = dialog.getOnConfirm();
            if (callback != null) {
                callback.invoke();
            }
        }

    }

}
