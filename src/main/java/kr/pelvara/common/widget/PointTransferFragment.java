package kr.pelvara.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.rxjava3.core.Completable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import kotlin.Unit;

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

/**
 * Dialog that sends points to the user in targetUserId. nickname appears only in the success
 * message.
 */
public final class PointTransferFragment extends LayoutDialogFragment {
    private String nickname = "";
    /**
     * Must be set by the caller before a transfer is confirmed.
     */
    private Long targetUserId;
    /**
     * Balance from the last user load, 0 until then. It is the upper bound for the amount: with 25
     * points, 1 to 25 can be sent and 26 cannot.
     */
    private int points;

    public PointTransferFragment() {
        setLayoutResId(R.layout.popup_point_transfer_fragment);
    }

    private static final void onTransferClicked(PointTransferFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // Parsed straight from the field text, which the watcher below keeps in integer form.
        int amount = Integer.parseInt(((EditText) fragment.getView().findViewById(R.id.editTextPointAmount)).getText().toString());
        ChattingApi chatApi = ChatServiceProvider.chatService();
        Long userId = fragment.getTargetUserId();
        Intrinsics.checkNotNull(userId);
        Completable transferPoint = chatApi.transferPoint(userId, amount);
        Context t1 = fragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(t1, "requireContext()");

        CompletableKt.subscribeWithProgress(transferPoint, t1, () -> {
            // Posts a locally computed balance rather than reloading. With 50 points and 20 sent,
            // the event carries 30.
            EventBus.getInstance().post(new PointChangeEvent(fragment.points - amount));

            Context t12 = fragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(t12, "requireContext()");
            String string = fragment.getString(R.string.transfer_success, fragment.getNickname(), amount);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.transfer_success, nickname, point)");
            ContextUtilKt.showToastMessage(t12, string, 0);

            fragment.dismiss();
            return Unit.INSTANCE;
        }, null);
    }

    private static final void onCancelClicked(PointTransferFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);

        io.reactivex.rxjava3.core.Observable<RanchatUserDto> ranchatUser = ChatServiceProvider.chatService().getRanchatUser();
        Context t1 = requireContext();
        Intrinsics.checkNotNullExpressionValue(t1, "requireContext()");
        ObservableKt.subscribe(ranchatUser, t1, (Function1<RanchatUserDto, Unit>) it -> {
            Intrinsics.checkNotNullParameter(it, "it");
            points = it.getPoint();
            ((TextView) getView().findViewById(R.id.textViewPoint)).setText(String.valueOf(it.getPoint()));
            // Enabled only after points is set, so the range check in the watcher uses the loaded
            // balance.
            getView().findViewById(R.id.editTextPointAmount).setEnabled(true);
            return Unit.INSTANCE;
        }, null);

        EditText editTextPointAmount = getView().findViewById(R.id.editTextPointAmount);
        Intrinsics.checkNotNullExpressionValue(editTextPointAmount, "editTextPointAmount");
        EditTextKt.addAfterTextChanged(editTextPointAmount, (Function1<String, Unit>) it -> {
            Intrinsics.checkNotNullParameter(it, "it");
            Integer intValue = StringsKt.toIntOrNull(it);

            // When the text yields no integer, the field is reset to "0" with the cursor after it.
            // The button state is left as it was.
            if (intValue == null) {
                ((EditText) getView().findViewById(R.id.editTextPointAmount)).setText("0");
                ((EditText) getView().findViewById(R.id.editTextPointAmount)).setSelection(1);
                return Unit.INSTANCE;
            }

            // Text that differs from the printed form of its integer is rewritten to that form,
            // with the cursor at the end.
            if (!Intrinsics.areEqual(it, intValue.toString())) {
                ((EditText) getView().findViewById(R.id.editTextPointAmount)).setText(intValue.toString());
                ((EditText) getView().findViewById(R.id.editTextPointAmount)).setSelection(intValue.toString().length());
            }

            // Only amounts between 1 and the current points can be sent
            ((Button) getView().findViewById(R.id.buttonTransferConfirm)).setEnabled(new IntRange(1, points).contains(intValue));
            return Unit.INSTANCE;
        });

        getView().findViewById(R.id.buttonTransferConfirm).setOnClickListener(view1 -> { onTransferClicked(this, view1); });

        getView().findViewById(R.id.button_nickname_cancel).setOnClickListener(view1 -> { onCancelClicked(this, view1); });
    }

    public final String getNickname() {
        return this.nickname;
    }

    public final Long getTargetUserId() {
        return this.targetUserId;
    }

    public final void setNickname(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.nickname = str;
    }

    public final void setTargetUserId(Long l) {
        this.targetUserId = l;
    }
}
