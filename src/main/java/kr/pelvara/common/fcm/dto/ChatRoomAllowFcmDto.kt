package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep

/** The partner allowed the room (roomId). */
@Keep
class ChatRoomAllowFcmDto : AbstractFcmDto()
