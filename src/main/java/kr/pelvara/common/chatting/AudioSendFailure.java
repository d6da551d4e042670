/*
 * Marks an audio message as failed after its upload errors: clears the sending flag, sets the
 * failed flag, then runs the caller's onError, without saving anything to RoomMessageManager.
 */
package kr.pelvara.common.chatting;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AudioSendFailure extends Lambda<Unit> implements Function0<Unit> {
    final Message message;
    final Function0<Unit> onError;

    AudioSendFailure(Message message, Function0<Unit> onError) {
        super(0);
        this.message = message;
        this.onError = onError;
    }

    @Override
    public Unit invoke() {
        markFailed();
        return Unit.INSTANCE;
    }

    public final void markFailed() {
        message.setSending(false);
        message.setFailed(true);
        onError.invoke();
    }
}
