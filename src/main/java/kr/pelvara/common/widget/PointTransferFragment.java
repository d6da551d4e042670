package kr.pelvara.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import e.a.a.b.b_2;

import h.a0.b.l_2;
import h.a0.c.i_2;
import h.d0.c_2;
import h.g0.g_2;
import h.u;

import kr.pelvara.common.R;
import kr.pelvara.common.bus.RxBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.chatting.http.ChatApi;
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
public final class PointTransferFragment extends BaseDialogFragment {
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
        i_2.e(fragment, "this$0");
        // Parsed straight from the field text, which the watcher below keeps in integer form.
        int amount = Integer.parseInt(((EditText) fragment.W().findViewById(R.id.editTextPointAmount)).getText().toString());
        ChatApi chatApi = ChatServiceProvider.chatService();
        Long userId = fragment.getTargetUserId();
        i_2.c(userId);
        b_2 transferPoint = chatApi.transferPoint(userId, amount);
        Context t1 = fragment.t1();
        i_2.d(t1, "requireContext()");

        CompletableKt.subscribeWithProgress(transferPoint, t1, () -> {
            // Posts a locally computed balance rather than reloading. With 50 points and 20 sent,
            // the event carries 30.
            RxBus.getInstance().post(new PointChangeEvent(fragment.points - amount));

            Context t12 = fragment.t1();
            i_2.d(t12, "requireContext()");
            String string = fragment.U(R.string.transfer_success, fragment.getNickname(), amount);
            i_2.d(string, "getString(R.string.transfer_success, nickname, point)");
            ContextUtilKt.showToastMessage(t12, string, 0, 2, null);

            fragment.T1();
            return u.a;
        }, null, 4, null);
    }

    private static final void onCancelClicked(PointTransferFragment this$0, View view) {
        i_2.e(this$0, "this$0");
        this$0.T1();
    }

    @Override
    public void R0(View view, Bundle bundle) {
        i_2.e(view, "view");
        super.R0(view, bundle);

        e.a.a.b.i_2<RanchatUserDto> ranchatUser = ChatServiceProvider.chatService().getRanchatUser();
        Context t1 = t1();
        i_2.d(t1, "requireContext()");
        ObservableKt.subscribe(ranchatUser, t1, (l_2<RanchatUserDto, u>) it -> {
            i_2.e(it, "it");
            points = it.getPoint();
            ((TextView) W().findViewById(R.id.textViewPoint)).setText(String.valueOf(it.getPoint()));
            // Enabled only after points is set, so the range check in the watcher uses the loaded
            // balance.
            W().findViewById(R.id.editTextPointAmount).setEnabled(true);
            return u.a;
        }, null, 4, null);

        EditText editTextPointAmount = W().findViewById(R.id.editTextPointAmount);
        i_2.d(editTextPointAmount, "editTextPointAmount");
        EditTextKt.addAfterTextChanged(editTextPointAmount, (l_2<String, u>) it -> {
            i_2.e(it, "it");
            Integer intValue = g_2.i(it);

            // When the text yields no integer, the field is reset to "0" with the cursor after it.
            // The button state is left as it was.
            if (intValue == null) {
                ((EditText) W().findViewById(R.id.editTextPointAmount)).setText("0");
                ((EditText) W().findViewById(R.id.editTextPointAmount)).setSelection(1);
                return u.a;
            }

            // Text that differs from the printed form of its integer is rewritten to that form,
            // with the cursor at the end.
            if (!i_2.a(it, intValue.toString())) {
                ((EditText) W().findViewById(R.id.editTextPointAmount)).setText(intValue.toString());
                ((EditText) W().findViewById(R.id.editTextPointAmount)).setSelection(intValue.toString().length());
            }

            // Only amounts between 1 and the current points can be sent
            ((Button) W().findViewById(R.id.buttonTransferConfirm)).setEnabled(new c_2(1, points).k(intValue));
            return u.a;
        });

        W().findViewById(R.id.buttonTransferConfirm).setOnClickListener(view1 -> { onTransferClicked(this, view1); });

        W().findViewById(R.id.button_nickname_cancel).setOnClickListener(view1 -> { onCancelClicked(this, view1); });
    }

    public final String getNickname() {
        return this.nickname;
    }

    public final Long getTargetUserId() {
        return this.targetUserId;
    }

    public final void setNickname(String str) {
        i_2.e(str, "<set-?>");
        this.nickname = str;
    }

    public final void setTargetUserId(Long l) {
        this.targetUserId = l;
    }
}
