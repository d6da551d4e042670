/*
 * Success callback for RoomAdder's room-limit check. A true result requests the join at once. A
 * false one shows a dialog whose positive button requests the same join and whose negative button
 * only closes it.
 */
package kr.pelvara.common.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kr.pelvara.common.StringRes;

final class RoomJoinCallback extends Lambda implements Function1 {
    private final Context context;
    private final Long roomId;

    /**
     * dialog and which are ignored; only the context and roomId captured at construction are used.
     */
    private static final void onAddConfirmed(Context context, Long roomId, DialogInterface dialog, int which) {
        RoomAdder.INSTANCE.requestJoin(context, roomId);
    }

    RoomJoinCallback(Context context, Long roomId) {
        super(1);
        this.context = context;
        this.roomId = roomId;
    }

    @Override
    public Object invoke(Object result) {
        // The result must be a non-null Boolean, since onResult unboxes it.
        this.onResult((Boolean)result);
        return Unit.INSTANCE;
    }

    public final void onResult(Boolean mayAddWithoutAsking) {
        if (mayAddWithoutAsking.booleanValue()) {
            RoomAdder.INSTANCE.requestJoin(context, roomId);
        } else {
            (new AlertDialog.Builder(context)).setTitle(StringRes.addRoom).setMessage(StringRes.addRoomMessage).setPositiveButton(StringRes.addRoom, (dialog, which) -> {
                onAddConfirmed(context, roomId, dialog, which);
            }).setNegativeButton(StringRes.cancel, null).show();
        }
    }
}
