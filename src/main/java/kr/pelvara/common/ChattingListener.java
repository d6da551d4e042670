package kr.pelvara.common;

import h.Unit;
import h.a0.b.Function0;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.fcm.dto.ConnectFcmDto;

/**
 * Callbacks for one chat session. isCurrentRoom takes a boxed Long, so implementations can receive
 * a null roomId.
 */
public interface ChattingListener {
    boolean isCurrentRoom(Long roomId);

    void onConnected();

    void onChannelReceived(String channelUrl);

    void onConnectFcm(ConnectFcmDto data);

    void onDisconnected();

    void onMatched();

    void onMessage(Message data);

    void onReconnected();

    void onWaiting();

    void onChatStateChanged(ChattingActivity.ChatState chatStateChangedEvent);

    void onExit();

    Function0<Unit> getRetryAction();
}
