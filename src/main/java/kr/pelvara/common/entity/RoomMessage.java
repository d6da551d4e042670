/*
 * One chat message as greenDAO stores it. Plain fields map to ROOM_MESSAGE columns through
 * RoomMessageDao, while type and media pass through the two nested converters to become TEXT.
 * RoomMessageDao sets id after insert. There is only a no-argument constructor, so every other
 * field is filled by setters.
 */
package kr.pelvara.common.entity;

import com.google.gson.Gson;

import java.util.Date;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.room.RoomMessageDto;

import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * A stored chat row (table ROOM_MESSAGE). type is kept by enum name, media as JSON.
 */
@Entity
public class RoomMessage {
    @Id(autoincrement = true)
    private Long id;
    private Long roomId;
    private String content;
    /**
     * Stored as epoch milliseconds in SEND_AT.
     */
    private Date sendAt;
    @Convert(converter = TypeConverter.class, columnType = String.class)
    private Message.MessageType type;
    @Convert(converter = MediaConverter.class, columnType = String.class)
    private RoomMessageDto.MediaDto media;
    /**
     * This is a primitive, so a new message starts unread and the READ column can be NOT NULL.
     */
    private boolean read;
    private Long senderId;

    public RoomMessage() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getRoomId() { return roomId; }
    public void setRoomId(Long roomId) { this.roomId = roomId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public Date getSendAt() { return sendAt; }
    public void setSendAt(Date sendAt) { this.sendAt = sendAt; }
    public Message.MessageType getType() { return type; }
    public void setType(Message.MessageType type) { this.type = type; }
    public RoomMessageDto.MediaDto getMedia() { return media; }
    public void setMedia(RoomMessageDto.MediaDto media) { this.media = media; }
    public boolean getRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    public Long getSenderId() { return senderId; }
    public void setSenderId(Long senderId) { this.senderId = senderId; }

    /** Enum name in the database; a name this build does not know reads back as UNKNOWN. */
    public static class TypeConverter implements PropertyConverter<Message.MessageType, String> {
        @Override
        public Message.MessageType convertToEntityProperty(String databaseValue) {
            // Null stays null, so an unset type is not mistaken for UNKNOWN.
            if (databaseValue == null) return null;
            // Example: a TYPE holding a name missing from MessageType makes valueOf throw
            // IllegalArgumentException. That is caught as UNKNOWN, so one odd row does not abort
            // the whole query.
            try {
                return Message.MessageType.valueOf(databaseValue);
            } catch (IllegalArgumentException e) {
                return Message.MessageType.UNKNOWN;
            }
        }

        @Override
        public String convertToDatabaseValue(Message.MessageType entityProperty) {
            // name() is used so the stored text always matches what valueOf accepts.
            return entityProperty == null ? null : entityProperty.name();
        }
    }

    public static class MediaConverter implements PropertyConverter<RoomMessageDto.MediaDto, String> {
        /**
         * One Gson instance is shared by all converter instances, and Gson instances can be used
         * across threads.
         */
        private static final Gson gson = new Gson();

        @Override
        public RoomMessageDto.MediaDto convertToEntityProperty(String databaseValue) {
            // Malformed JSON makes Gson throw here, and nothing in this class catches it.
            return databaseValue == null ? null : gson.fromJson(databaseValue, RoomMessageDto.MediaDto.class);
        }

        @Override
        public String convertToDatabaseValue(RoomMessageDto.MediaDto entityProperty) {
            return entityProperty == null ? null : gson.toJson(entityProperty);
        }
    }
}
