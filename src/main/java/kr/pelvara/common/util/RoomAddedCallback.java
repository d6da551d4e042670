/*
 * Success callback for the room-creation request: it receives the point value the server returns,
 * shows a long toast and posts a PointChangeEvent with that value on the event bus.
 */
package kr.pelvara.common.util;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;

final class RoomAddedCallback extends Lambda implements Function1 {
    private final Context context;

    RoomAddedCallback(Context context) {
        super(1);
        this.context = context;
    }

    @Override
    public Object invoke(Object result) {
        // The result must be a Number; intValue narrows it to an int before it is used.
        this.onRoomCreated(((Number)result).intValue());
        return Unit.INSTANCE;
    }

    public final void onRoomCreated(int point) {
        Toast.makeText(this.context, StringRes.roomCreated, Toast.LENGTH_LONG).show();
        EventBus.getInstance().post(new PointChangeEvent(point));
    }
}
