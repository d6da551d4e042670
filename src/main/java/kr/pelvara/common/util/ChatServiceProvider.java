/*
 * Gives static access to the chatting API object held by the RetrofitManager singleton.
 */
package kr.pelvara.common.util;

import kr.pelvara.common.chatting.http.ChattingApi;
import kr.pelvara.common.http.RetrofitManager;

public final class ChatServiceProvider {
    public static final ChattingApi chatService() {
        return RetrofitManager.INSTANCE.getChattingApi();
    }
}
