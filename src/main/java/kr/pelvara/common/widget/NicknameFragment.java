/*
 * Dialog that asks for a nickname, strips whitespace from the input while the user types and sends
 * the name to the chat service on confirm. The completion handler invokes onNicknameSelected with
 * the name and then dismisses the dialog; cancel only dismisses.
 */
package kr.pelvara.common.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.Unit;

import java.util.Objects;

import kr.pelvara.common.R;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.CompletableKt;
import kr.pelvara.common.util.EditTextKt;
import kr.pelvara.common.util.StringUtils;

public final class NicknameFragment extends LayoutDialogFragment {
    /**
     * Starts as a no-op. It is invoked without a null check, so it has to stay non-null.
     */
    private Function1<? super String, Unit> onNicknameSelected;

    public NicknameFragment() {
        setLayoutResId(R.layout.popup_nickname_select_fragment);
        onNicknameSelected = NoOpStringCallback.INSTANCE;
    }

    private static final void onConfirmClicked(NicknameFragment fragment, View view) {
        // Trimming is a second guard; the text watcher already removes whitespace.
        final String nickname = ((EditText) fragment.getView().findViewById(R.id.editTextNickname)).getText().toString().trim();

        if (StringUtils.isAnyEmpty(nickname)) {
            return;
        }

        // The lambda given as the completion handler passes the same name the server was sent to
        // the callback before dismissing.
        CompletableKt.subscribeWithProgress(
                ChatServiceProvider.chatService().updateNickname(nickname),
                fragment.requireContext(),
                () -> {
                    fragment.getOnNicknameSelected().invoke(nickname);
                    fragment.dismiss();
                    return Unit.INSTANCE;
                }, null);
    }

    private static final void onCancelClicked(NicknameFragment fragment, View view) {
        fragment.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((EditText) getView().findViewById(R.id.editTextNickname)).setHint(getString(R.string.dialog_edit_free_nickname_hint));

        EditText editTextNickname = getView().findViewById(R.id.editTextNickname);
        EditTextKt.addAfterTextChanged(editTextNickname, text -> {
            // Removes every whitespace run, e.g. "a b c" becomes "abc".
            final String strippedText = new Regex("\\s+").replace(text, "");

            // setText fires this watcher again, but that pass finds no whitespace, so it does not
            // loop; the cursor is then moved to the end.
            if (!Objects.equals(text, strippedText)) {
                ((EditText) getView().findViewById(R.id.editTextNickname)).setText(strippedText);
                ((EditText) getView().findViewById(R.id.editTextNickname)).setSelection(strippedText.length());
            }

            // Confirm is enabled only while the stripped text is non-empty.
            getView().findViewById(R.id.button_nickname_select).setEnabled(strippedText.length() > 0);
            return Unit.INSTANCE;
        });

        getView().findViewById(R.id.button_nickname_select).setOnClickListener(v -> { onConfirmClicked(this, v); });

        getView().findViewById(R.id.button_nickname_cancel).setOnClickListener(v -> { onCancelClicked(this, v); });
    }

    public final Function1<String, Unit> getOnNicknameSelected() {
        return (Function1<String, Unit>) onNicknameSelected;
    }

    public final void setOnNicknameSelected(Function1<? super String, Unit> callback) {
        onNicknameSelected = callback;
    }
}
