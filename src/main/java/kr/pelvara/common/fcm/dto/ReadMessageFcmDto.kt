package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep

/** The partner read the room's messages (roomId). */
@Keep
class ReadMessageFcmDto : AbstractFcmDto()
