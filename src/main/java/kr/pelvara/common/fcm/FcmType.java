/*
 * Maps each push payload type to the DTO class its JSON is parsed into, and flags whether the
 * payload carries a chat message. handle parses the payload with Gson and lets the resulting DTO
 * act on it. It passes an Intent whose action is the constant's name, so renaming a constant
 * changes that action string.
 */
package kr.pelvara.common.fcm;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.google.gson.Gson;

import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.fcm.dto.AudioMessageFcmDto;
import kr.pelvara.common.fcm.dto.ChatRoomAllowFcmDto;
import kr.pelvara.common.fcm.dto.ConnectFcmDto;
import kr.pelvara.common.fcm.dto.DisconnectFcmDto;
import kr.pelvara.common.fcm.dto.FaceTalkMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageTimeoutMessageFcmDto;
import kr.pelvara.common.fcm.dto.NoticeFcmDto;
import kr.pelvara.common.fcm.dto.PointUpdateFcmDto;
import kr.pelvara.common.fcm.dto.PremiumFcmDto;
import kr.pelvara.common.fcm.dto.ReadMessageFcmDto;
import kr.pelvara.common.fcm.dto.TextMessageFcmDto;
import kr.pelvara.common.fcm.dto.TypingFcmDto;
import kr.pelvara.common.fcm.dto.VideoMessageFcmDto;
import kr.pelvara.common.fcm.dto.VoiceTalkMessageFcmDto;

@Keep
public enum FcmType {
    CONNECT(ConnectFcmDto.class, false),
    DISCONNECT(DisconnectFcmDto.class, false),
    /**
     * The seven constants flagged true are exactly the payload types that
     * RoomMessageManager.handleFcmMessage stores as messages.
     */
    MESSAGE(TextMessageFcmDto.class, true),
    IMAGE_MESSAGE(ImageMessageFcmDto.class, true),
    AUDIO_MESSAGE(AudioMessageFcmDto.class, true),
    VIDEO_MESSAGE(VideoMessageFcmDto.class, true),
    FACETALK_MESSAGE(FaceTalkMessageFcmDto.class, true),
    VOICETALK_MESSAGE(VoiceTalkMessageFcmDto.class, true),
    TYPING(TypingFcmDto.class, false),
    IMAGE_TIMEOUT_MESSAGE(ImageTimeoutMessageFcmDto.class, true),
    READ_MESSAGE(ReadMessageFcmDto.class, false),
    NOTICE(NoticeFcmDto.class, false),
    ROOM_ALLOW(ChatRoomAllowFcmDto.class, false),
    PREMIUM(PremiumFcmDto.class, false),
    POINT_CHANGE(PointUpdateFcmDto.class, false);

    private final Class<? extends AbstractFcmDto> typeClass;
    private final boolean isTalkType;

    public final Class<? extends AbstractFcmDto> getTypeClass() {
        return this.typeClass;
    }

    FcmType(Class<? extends AbstractFcmDto> typeClass, boolean isTalkType) {
        this.typeClass = typeClass;
        this.isTalkType = isTalkType;
    }

    /**
     * Returns null without parsing when the JSON is empty, while a null json throws
     * NullPointerException from length(). Otherwise it returns the parsed DTO, which Gson may
     * leave null, after the DTO's own handle has run.
     */
    public final AbstractFcmDto handle(Context context, final String json) {
        if (typeClass == null || json.length() == 0) return null;
        final AbstractFcmDto fcmDto = new Gson().fromJson(json, typeClass);
        if (fcmDto != null) fcmDto.handle(context, new Intent(name()));
        return fcmDto;
    }

    public final boolean isTalkType() {
        return isTalkType;
    }
}
