/*
 * Completes a sent text message by clearing the sending and failed flags, stamping sentAt and
 * running onSuccess, whether it went to a target token or to the room.
 */
package kr.pelvara.common.chatting;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import kr.pelvara.common.entity.dao.RoomMessageManager;

final class ChatSendSuccess extends Lambda<Unit> implements Function0<Unit> {
    final Message message;
    final Function0<Unit> onSuccess;
    /**
     * The targetToken passed to sendChat. It is null or blank when the message went to the
     * current room.
     */
    final String targetToken;

    ChatSendSuccess(Message message, Function0<Unit> onSuccess, String targetToken) {
        super(0);
        this.message = message;
        this.onSuccess = onSuccess;
        this.targetToken = targetToken;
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
        // Saves only room sends, matching sendChat's rule. For example, targetToken null or "  "
        // goes to the room and is saved, while targetToken "abc" is not stored. The save runs
        // after onSuccess, so it is skipped if the callback throws.
        if (targetToken == null || StringsKt.isBlank(targetToken)) {
            RoomMessageManager.INSTANCE.saveMessage(message);
        }
    }
}
