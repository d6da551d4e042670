package kr.pelvara.common.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import h.a0.b.l_2;
import h.a0.c.i_2;
import h.g0.f_2;
import h.u;

import kr.pelvara.common.R;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.CompletableKt;
import kr.pelvara.common.util.EditTextKt;
import kr.pelvara.common.util.StringUtil;

/**
 * Dialog that sends a nickname to the chat service and then reports it through onNicknameSelected.
 */
public final class NicknameFragment extends BaseDialogFragment {
    private l_2<? super String, u> onNicknameSelected;

    public NicknameFragment() {
        setLayoutResId(R.layout.popup_nickname_select_fragment);
        onNicknameSelected = NoOpStringCallback.INSTANCE;
    }

    /**
     * Surrounding spaces are trimmed, and an empty result sends nothing. The callback and closing
     * run only in the completion of the update call.
     */
    private static final void onConfirmClicked(NicknameFragment fragment, View view) {
        i_2.e(fragment, "this$0");
        final String nickname = ((EditText) fragment.W().findViewById(R.id.editTextNickname)).getText().toString().trim();

        if (StringUtil.isAnyEmpty(nickname)) {
            return;
        }

        CompletableKt.subscribeWithProgress(
                ChatServiceProvider.chatService().updateNickname(nickname),
                fragment.t1(),
                () -> {
                    fragment.getOnNicknameSelected().a(nickname);
                    fragment.T1();
                    return u.a;
                }, null, 4, null);
    }

    private static final void onCancelClicked(NicknameFragment this$0, View view) {
        i_2.e(this$0, "this$0");
        this$0.T1();
    }

    @Override
    public void R0(View view, Bundle savedInstanceState) {
        i_2.e(view, "view");
        super.R0(view, savedInstanceState);

        ((EditText) W().findViewById(R.id.editTextNickname)).setHint(T(R.string.dialog_edit_free_nickname_hint));

        EditText editTextNickname = W().findViewById(R.id.editTextNickname);
        i_2.d(editTextNickname, "editTextNickname");
        EditTextKt.addAfterTextChanged(editTextNickname, (l_2<String, u>) text -> {
            i_2.e(text, "text");
            final String stripedText = new f_2("\\s+").b(text, "");

            // The field is rewritten only when the stripped text differs, keeping the cursor at
            // the end. Already-stripped input is not set again.
            if (!i_2.a(text, stripedText)) {
                ((EditText) W().findViewById(R.id.editTextNickname)).setText(stripedText);
                ((EditText) W().findViewById(R.id.editTextNickname)).setSelection(stripedText.length());
            }

            // Enabled only while the stripped text is non-empty, matching the empty check in
            // onConfirmClicked.
            W().findViewById(R.id.button_nickname_select).setEnabled(stripedText.length() > 0);
            return u.a;
        });

        W().findViewById(R.id.button_nickname_select).setOnClickListener(view1 -> { onConfirmClicked(this, view1); });

        W().findViewById(R.id.button_nickname_cancel).setOnClickListener(view1 -> { onCancelClicked(this, view1); });
    }

    public final l_2<String, u> getOnNicknameSelected() {
        return (l_2<String, u>) onNicknameSelected;
    }

    public final void setOnNicknameSelected(l_2<? super String, u> callback) {
        i_2.e(callback, "<set-?>");
        onNicknameSelected = callback;
    }
}
