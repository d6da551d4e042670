/*
 * Completes a sent face-talk message: clears the sending and failed flags, stamps sentAt with the
 * current time, runs onSuccess, then saves the message through RoomMessageManager. If onSuccess
 * throws, the save is skipped.
 */
package kr.pelvara.common.chatting;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import kr.pelvara.common.entity.dao.RoomMessageManager;

final class FaceTalkSendSuccess extends Lambda<Unit> implements Function0<Unit> {
    final Message message;
    final Function0<Unit> onSuccess;

    FaceTalkSendSuccess(Message message, Function0<Unit> onSuccess) {
        super(0);
        this.message = message;
        this.onSuccess = onSuccess;
    }

    @Override
    public Unit invoke() {
        markSent();
        return Unit.INSTANCE;
    }

    public final void markSent() {
        message.setSending(false);
        message.setFailed(false);
        message.setSentAt(new Date());
        onSuccess.invoke();
        RoomMessageManager.INSTANCE.saveMessage(message);
    }
}
