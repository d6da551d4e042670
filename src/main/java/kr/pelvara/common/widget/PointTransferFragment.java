/*
 * Dialog for sending points to another user. onViewCreated loads the current user to get the point
 * balance, shows it and enables the amount field. A text watcher normalizes the amount and enables
 * transfer only for values from 1 up to that balance. On transfer the amount goes to the chat
 * service for targetUserId; once that completes, a PointChangeEvent with the reduced balance is
 * posted, a toast names the recipient by nickname and the dialog closes. Callers set targetUserId
 * and nickname before showing it.
 */
package kr.pelvara.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.rxjava3.core.Completable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import kotlin.Unit;

import java.util.Objects;

import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.chatting.http.ChattingApi;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.CompletableKt;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.EditTextKt;
import kr.pelvara.common.util.ObservableKt;

public final class PointTransferFragment extends LayoutDialogFragment {
    /**
     * Used only in the success toast; defaults to empty.
     */
    private String nickname = "";
    /**
     * Has to be set before transfer: checkNotNull throws NullPointerException if it is still null.
     */
    private Long targetUserId;
    /**
     * Balance from the loaded user. It is 0 until then, which keeps the transfer button disabled
     * because the range 1..0 is empty.
     */
    private int points;

    public PointTransferFragment() {
        setLayoutResId(R.layout.popup_point_transfer_fragment);
    }

    private static final void onTransferClicked(PointTransferFragment fragment, View view) {
        // The watcher rewrites the field to the string form of a valid int, so parseInt succeeds
        // here.
        int amount = Integer.parseInt(((EditText) fragment.getView().findViewById(R.id.editTextPointAmount)).getText().toString());
        ChattingApi chatApi = ChatServiceProvider.chatService();
        Long userId = fragment.getTargetUserId();
        Intrinsics.checkNotNull(userId);
        Completable transferPoint = chatApi.transferPoint(userId, amount);
        Context context = fragment.requireContext();

        CompletableKt.subscribeWithProgress(transferPoint, context, () -> {
            // The new balance is computed locally rather than fetched again; e.g. 50 points minus
            // 20 sent posts 30.
            EventBus.getInstance().post(new PointChangeEvent(fragment.points - amount));

            Context toastContext = fragment.requireContext();
            String message = fragment.getString(R.string.transfer_success, fragment.getNickname(), amount);
            ContextUtilKt.showToastMessage(toastContext, message, Toast.LENGTH_SHORT);

            fragment.dismiss();
            return Unit.INSTANCE;
        }, null);
    }

    private static final void onCancelClicked(PointTransferFragment fragment, View view) {
        fragment.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        io.reactivex.rxjava3.core.Observable<RanchatUserDto> ranchatUser = ChatServiceProvider.chatService().getRanchatUser();
        Context context = requireContext();
        // The amount field is enabled only after the balance arrives.
        ObservableKt.subscribe(ranchatUser, context, it -> {
            points = it.getPoint();
            ((TextView) getView().findViewById(R.id.textViewPoint)).setText(String.valueOf(it.getPoint()));
            getView().findViewById(R.id.editTextPointAmount).setEnabled(true);
            return Unit.INSTANCE;
        }, null);

        EditText editTextPointAmount = getView().findViewById(R.id.editTextPointAmount);
        EditTextKt.addAfterTextChanged(editTextPointAmount, it -> {
            // toIntOrNull returns null for empty, non-numeric or out-of-Int-range text such as
            // "99999999999"; all of these are reset to "0".
            Integer intValue = StringsKt.toIntOrNull(it);

            // Resetting to "0" runs the watcher again. That pass parses 0, matches the text and
            // leaves confirm disabled because 0 is below 1.
            if (intValue == null) {
                ((EditText) getView().findViewById(R.id.editTextPointAmount)).setText("0");
                ((EditText) getView().findViewById(R.id.editTextPointAmount)).setSelection(1);
                return Unit.INSTANCE;
            }

            // Rewrites forms like "007" as "7" so the text and the parsed value agree.
            if (!Objects.equals(it, intValue.toString())) {
                ((EditText) getView().findViewById(R.id.editTextPointAmount)).setText(intValue.toString());
                ((EditText) getView().findViewById(R.id.editTextPointAmount)).setSelection(intValue.toString().length());
            }

            // Only amounts between 1 and the current points can be sent
            getView().findViewById(R.id.buttonTransferConfirm).setEnabled(new IntRange(1, points).contains(intValue));
            return Unit.INSTANCE;
        });

        getView().findViewById(R.id.buttonTransferConfirm).setOnClickListener(v -> { onTransferClicked(this, v); });

        getView().findViewById(R.id.button_nickname_cancel).setOnClickListener(v -> { onCancelClicked(this, v); });
    }

    public final String getNickname() {
        return this.nickname;
    }

    public final Long getTargetUserId() {
        return this.targetUserId;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final void setTargetUserId(Long targetUserId) {
        this.targetUserId = targetUserId;
    }
}
