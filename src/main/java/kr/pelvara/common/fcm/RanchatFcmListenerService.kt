/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. onMessageReceived reads the "type"
 * entry of the data map as an FcmType name. A missing or unknown type ends in an "UNKNOWN" local
 * broadcast. A known type gets the whole map as JSON from FcmType.handle, and the DTO it returns
 * goes to RoomMessageManager. onNewToken saves the token in Prefs, then uploads it.
 */
package kr.pelvara.common.fcm

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import kr.pelvara.common.chatting.http.ChattingApi
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.entity.dao.RoomMessageManager
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.http.RetrofitManager
import kr.pelvara.common.util.Prefs
import kr.pelvara.common.util.subscribe

class RanchatFcmListenerService : FirebaseMessagingService() {

    /**
     * 토큰을 서버에 전성을 하는 별도의 메소드(Completable 을 던져주고 그것을 subscribe 하는 구조)
     */
    private fun sendTokenToServer(serverApi: ChattingApi, token: String) {
        val completable = serverApi.updateFcmToken(token)
        completable.subscribe(AppContextHolder.getContext())
    }

    /**
     * FCM 메시지를 핸들링
     */
    override fun onMessageReceived(message: RemoteMessage) {
        var fcmType: FcmType
        val data = message.data
        try {
            // A missing key makes !! throw and an unmatched name makes valueOf throw, so both land
            // in the catch.
            fcmType = FcmType.valueOf(data["type"]!!)
        } catch (e: Exception) {
            // The empty AbstractFcmDto has every field null: roomId, fromToken, userId and
            // createdAt.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("UNKNOWN").putExtra("fcmDto", AbstractFcmDto()))
            return
        }

        // 데이터 맵을 JSON 문자열로 바꿔 타입별 핸들러에 넘긴다.
        val abstractFcmDto = fcmType.handle(this, Gson().toJson(data))
        RoomMessageManager.INSTANCE.handleFcmMessage(abstractFcmDto)
    }

    /**
     * 토큰값 최신화
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Prefs.putString("fcm.token", token)

        val chattingApi = RetrofitManager.getChattingApi()
        // The API is fetched here, but the upload is posted to the main looper, so it runs after
        // onNewToken has returned.
        Handler(Looper.getMainLooper()).post { sendTokenToServer(chattingApi, token) }
    }
}
