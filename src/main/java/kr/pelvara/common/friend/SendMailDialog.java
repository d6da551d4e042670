/*
 * A dialog for writing a message to another user, where each message costs 10 points. Callers set
 * the user record, whose point balance is shown and checked, and the recipient id before the
 * dialog is shown. onViewCreated fills in the balance and the title and wires up the two buttons.
 * Send requires non-empty text and at least 10 points, then asks for confirmation. After the chat
 * service completes the send, the dialog shows a toast, posts a PointChangeEvent with the balance
 * minus 10, and dismisses itself.
 */
package kr.pelvara.common.friend;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.NumberFormat;

import kotlin.Unit;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.CompletableKt;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.StringUtils;
import kr.pelvara.common.widget.LayoutDialogFragment;

/**
 * 쪽지 보내기 대화상자
 */
public final class SendMailDialog extends LayoutDialogFragment {
    /**
     * 사용자
     */
    private RanchatUserDto user;

    /**
     * 사용자 ID
     */
    private Long userId;

    /**
     * The layout id is set at construction time, before any view is created.
     */
    public SendMailDialog() {
        setLayoutResId(LayoutIds.dialogSendMail);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setUser must be called before the dialog is shown. Without a user it calls dismiss and leaves
        // the views unwired.
        if (user == null) {
            dismiss();
            return;
        }

        ((TextView) getView().findViewById(ViewIds.pointText)).setText(NumberFormat.getInstance().format(user.getPoint()));
        ((TextView) getView().findViewById(ViewIds.titleText)).setText(StringRes.sendMailTitle);
        // Cancel only closes the dialog and sends nothing.
        getView().findViewById(ViewIds.cancelButton).setOnClickListener(
                (View it) -> onCancelClick(this, it)
        );
        // Send runs the checks in onSendClick, which may stop before any request is made.
        getView().findViewById(ViewIds.sendButton).setOnClickListener(
                (View it) -> onSendClick(this, it)
        );
    }

    private static void onCancelClick(SendMailDialog owner, View it) {
        owner.dismiss();
    }

    /**
     * Reads the message at the moment of the tap, and the confirm lambda captures that text. For
     * example, a balance of 9 shows the not-enough-points toast and keeps the dialog open, while a
     * balance of 10 goes on to confirmation.
     */
    private static void onSendClick(SendMailDialog owner, View it) {
        final String content = ((EditText) owner.getView().findViewById(ViewIds.messageInput)).getText().toString();
        // An empty message returns silently, with no toast.
        if (StringUtils.isAnyEmpty(content)) {
            return;
        }
        // 쪽지 한 통에 10 포인트
        if (owner.user.getPoint() < 10) {
            // 마지막 인자: 짧은 표시 시간
            ContextUtilKt.showToast(owner.requireContext(), StringRes.notEnoughPointsMessage, Toast.LENGTH_SHORT);
            return;
        }
        // The cancel button has no handler, so it closes only this confirmation and leaves the
        // mail dialog open with its text.
        new AlertDialog.Builder(owner.requireContext())
            .setTitle(StringRes.sendMailTitle).setMessage(StringRes.sendMailMessage)
                .setPositiveButton(StringRes.sendButtonLabel, (dialogInterface, i) ->
                        onSendConfirmed(owner, content, dialogInterface, i)
                ).setNegativeButton(StringRes.cancelLabel, null).show();
    }

    /**
     * The button arguments are not used. The text captured at the Send tap is what gets sent.
     */
    private static void onSendConfirmed(SendMailDialog owner, String content, DialogInterface dialogInterface, int i) {
        owner.sendMessage(content);
    }

    private void sendMessage(String content) {
        // Taken now: the dialog may be closed before the reply, and the toast still shows then.
        Context context = requireContext();
        CompletableKt.subscribe(ChatServiceProvider.chatService().sendMessage(
                new MessageForm(userId, content)), context, () -> {
            ContextUtilKt.showToast(context, StringRes.sentMessage, Toast.LENGTH_SHORT);
            // The new balance is computed locally from the stored user, so 25 points become 15.
            // The user field itself is not changed here.
            EventBus.getInstance().post(new PointChangeEvent(user.getPoint() - 10));
            dismiss();
            return Unit.INSTANCE;
        }, null);
    }

    public final RanchatUserDto getUser() {
        return this.user;
    }

    /**
     * This must be called before the dialog's view is created, or onViewCreated dismisses the
     * dialog straight away.
     */
    public final void setUser(RanchatUserDto user) {
        this.user = user;
    }

    /**
     * The id is stored as given, null included, and passed unchanged into MessageForm.
     */
    public final void setRecipientId(Long userId) {
        this.userId = userId;
    }
}
