/*
 * Callbacks the chat code calls on the screen that shows a room. The screen answers whether a room
 * id is the open one, and the chat code pushes messages, chat-state events, typing text and FCM
 * connection into it. getRetryAction hands back a no-argument action to run again.
 */
package kr.pelvara.common;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.fcm.dto.ConnectFcmDto;

public interface ChattingListener {
    boolean isCurrentRoom(Long roomId);

    void clearInput();

    void showTyping(String typingText);

    void onFcmConnected(ConnectFcmDto connectFcmDto);

    void clearMessages();

    void showChatState();

    void onMessageReceived(Message message);

    void collapseAttachView();

    void hideTyping();

    void onEventReceived(ChattingActivity.ChatState chatState);

    void markMessagesRead();

    Function0<Unit> getRetryAction();
}
