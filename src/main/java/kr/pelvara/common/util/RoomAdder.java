/*
 * Decides whether a room may be added, then requests its creation. addRoom fetches the room count
 * and lets the request through below three rooms; otherwise it fetches the user and passes on the
 * premium flag. RoomJoinCallback then either calls requestJoin directly or asks for confirmation
 * first, and the createRoom result reaches RoomAddedCallback. Both requests run through the
 * progress subscribe variant without an error callback.
 */
package kr.pelvara.common.util;

import android.content.Context;
import android.widget.Toast;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;

import kotlin.reflect.KProperty1;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.room.RoomCountDto;

public final class RoomAdder {
    public static final RoomAdder INSTANCE = new RoomAdder();

    private RoomAdder() {
    }

    final void requestJoin(Context context, long roomId) {
        // Mask 4 drops the error callback, so RoomAddedCallback is the only callback given for the
        // createRoom result.
        ObservableKt.subscribeWithProgress$default(ChatServiceProvider.chatService().createRoom(roomId), context, new RoomAddedCallback(context), null, 4, null);
    }

    public final void addRoom(Context context, Long roomId) {
        if (roomId == null) {
            // A null id ends here with a toast; no request is sent.
            Toast.makeText(context, StringRes.roomIdMissing, Toast.LENGTH_LONG).show();
        } else {
            Observable roomCountObservable = ChatServiceProvider.chatService().getRoomCount();
            KProperty1 roomCountGetter = RoomCountGetter.INSTANCE;
            // Trace: a count of 2 maps to true and is passed straight on; a count of 3 maps to
            // false and a second request lets premium decide.
            Observable addRoomObservable = roomCountObservable
                    .map((Function<RoomCountDto, Long>) dto -> roomCountOf(roomCountGetter, dto))
                    .map(roomCount -> isUnderRoomLimit((long) roomCount))
                    .flatMap(underLimit -> loadPremiumFilter((boolean) underLimit));
            ObservableKt.subscribeWithProgress$default(addRoomObservable, context,
                    new RoomJoinCallback(context, roomId), null, 4, null);
        }
    }

    private static final Long roomCountOf(KProperty1 roomCountGetter, RoomCountDto dto) {
        return (Long) roomCountGetter.invoke(dto);
    }

    private static final Boolean isUnderRoomLimit(long roomCount) {
        // The limit is strict: counts 0 to 2 pass, 3 and above do not.
        return roomCount < 3L;
    }

    // Below the room limit the room may be added; otherwise it depends on the premium flag.
    private static final ObservableSource loadPremiumFilter(boolean underLimit) {
        if (underLimit) {
            return Observable.just(underLimit);
        }
        Observable userObservable = ChatServiceProvider.chatService().getRanchatUser();
        KProperty1 premiumGetter = PremiumGetter.INSTANCE;
        // The premium flag becomes the emitted value: true lets the join go ahead, false makes
        // RoomJoinCallback ask for confirmation.
        return userObservable.map((Function<RanchatUserDto, Boolean>) dto -> premiumOf(premiumGetter, dto));
    }

    private static final Boolean premiumOf(KProperty1 premiumGetter, RanchatUserDto dto) {
        return (Boolean) premiumGetter.invoke(dto);
    }
}
