/*
 * Keeps the local store of chat room messages: outgoing and pushed chat messages become
 * RoomMessage rows, read receipts mark the user's own rows read, and queries page a room's
 * messages newest first. Every method uses one static RoomMessageDao that initialize fills from
 * the shared session, so it must be called first. Single writes use save, which inserts or updates
 * by key, while bulk read marks and room deletes each run in one transaction.
 */
package kr.pelvara.common.entity.dao;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.entity.RoomMessage;
import kr.pelvara.common.entity.RoomMessageDao;
import kr.pelvara.common.entity.DaoSession;
import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.fcm.dto.AudioMessageFcmDto;
import kr.pelvara.common.fcm.dto.FaceTalkMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageTimeoutMessageFcmDto;
import kr.pelvara.common.fcm.dto.ReadMessageFcmDto;
import kr.pelvara.common.fcm.dto.TextMessageFcmDto;
import kr.pelvara.common.fcm.dto.VideoMessageFcmDto;
import kr.pelvara.common.fcm.dto.VoiceTalkMessageFcmDto;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.room.RoomMessageDto;

public final class RoomMessageManager {
    public static final RoomMessageManager INSTANCE = new RoomMessageManager();
    private static RoomMessageDao roomMessageDao;

    private RoomMessageManager() {

    }

    public final void initialize(DaoSession daoSession) {
        roomMessageDao = daoSession.getRoomMessageDao();
    }

    /**
     * Returns up to size messages of the room, newest send time first; a null room id yields an
     * empty list without touching the database.
     */
    public final List<RoomMessage> getRecentMessages(Long roomId, final int size) {
        if (roomId == null) return CollectionsKt.emptyList();
        return roomMessageDao.queryBuilder().where(RoomMessageDao.Properties.RoomId.eq(roomId)).orderDesc(RoomMessageDao.Properties.SendAt).limit(size).list();
    }

    /**
     * Fetches the next older page: rows of the room with an id below the given one, newest send
     * time first, capped at size. With size 20 and the oldest shown id 500, up to 20 rows with ids
     * below 500 come back. A null id of either kind gives an empty list.
     */
    public final List<RoomMessage> getMessagesBefore(Long roomId, Long roomMessageId, final int size) {
        if (roomId == null || roomMessageId == null) return CollectionsKt.emptyList();
        return roomMessageDao.queryBuilder().where(RoomMessageDao.Properties.RoomId.eq(roomId), RoomMessageDao.Properties.Id.lt(roomMessageId)).orderDesc(RoomMessageDao.Properties.SendAt).limit(size).list();
    }

    public final void insertEntity(RoomMessage message) {
        roomMessageDao.save(message);
    }

    /**
     * Builds an unread row from a chat message and saves it; a null room id drops the message
     * silently.
     */
    public final void insertMessage(Long roomId, Message chatMessage) {
        if (roomId == null) return;
        final RoomMessage roomMessage = new RoomMessage();
        roomMessage.setRoomId(roomId);
        roomMessage.setContent(chatMessage.getContent());
        roomMessage.setSendAt(chatMessage.getSendAt());
        roomMessage.setType(chatMessage.getType());

        final MediaEntity mediaEntity = chatMessage.getMediaEntity();
        // The thumbnail path is kept for video alone, and width and height fall back to 0 when the
        // entity is not media.
        if (mediaEntity != null) {
            String uri = mediaEntity.getUri().toString();
            String thumbPath = mediaEntity.isVideo() ? mediaEntity.getThumbPath() : null;
            Integer width = mediaEntity.isMedia() ? mediaEntity.getWidth() : 0;
            Integer height = mediaEntity.isMedia() ? mediaEntity.getHeight() : 0;
            roomMessage.setMedia(new RoomMessageDto.MediaDto(uri, thumbPath, width, height));
        }

        roomMessage.setRead(false);
        roomMessage.setSenderId(chatMessage.getSenderId());
        roomMessageDao.save(roomMessage);
    }

    /**
     * Stores the message under the room currently held in the user session; if that room id is
     * null, nothing is saved.
     */
    public final void saveMessage(Message chatMessage) {
        insertMessage(UserSession.getRoomId(), chatMessage);
    }

    /**
     * Routes a push payload: a read receipt marks the room's messages read as of now, and the
     * seven chat payload types are stored as new rows. Any other payload, or a missing room id, is
     * ignored.
     */
    public final void handleFcmMessage(AbstractFcmDto dto) {
        if (dto == null) return;
        final Long roomId = dto.getRoomId();
        if (roomId == null) return;
        if (dto instanceof ReadMessageFcmDto) {
            markMessagesRead(roomId, new Date());
            return;
        }
        if (dto instanceof TextMessageFcmDto || dto instanceof VideoMessageFcmDto
                || dto instanceof AudioMessageFcmDto
                || dto instanceof ImageTimeoutMessageFcmDto
                || dto instanceof FaceTalkMessageFcmDto
                || dto instanceof VoiceTalkMessageFcmDto
                || dto instanceof ImageMessageFcmDto) {
            Message chatMessage = dto.getChatMessage();
            insertMessage(dto.getRoomId(), chatMessage);
        }
    }

    /**
     * Marks unread messages of the room sent at or before baseTime as read, limited to the ME_
     * message types. The chained where clauses are combined with AND, and the updates run in one
     * transaction.
     */
    private void markMessagesRead(final Long roomId, final Date baseTime) {
        if (roomId == null) return;
        List<RoomMessage> messages = roomMessageDao.queryBuilder()
                .where(RoomMessageDao.Properties.RoomId.eq(roomId))
                .where(RoomMessageDao.Properties.SendAt.le(baseTime))
                .where(RoomMessageDao.Properties.Read.eq(false))
                .where(RoomMessageDao.Properties.Type.in(
                        Message.MessageType.ME_AUDIO,
                        Message.MessageType.ME_IMAGE,
                        Message.MessageType.ME_IMAGE_TIME_OUT,
                        Message.MessageType.ME_VIDEO,
                        Message.MessageType.ME_TEXT))
                .list();
        for (RoomMessage message : messages) message.setRead(true);
        roomMessageDao.updateInTx(messages);
    }

    public final void deleteByRoomId(Long roomId) {
        final List<RoomMessage> messages = roomMessageDao.queryBuilder()
                .where(RoomMessageDao.Properties.RoomId.eq(roomId))
                .list();
        roomMessageDao.deleteInTx(messages);
    }

    /**
     * Counts how many of the given rooms have at least one stored message by joining the per-chunk
     * results into the first list, grouping them by room id and counting the groups. For example,
     * 320 ids give chunks of 150, 150 and 20; if messages exist only for rooms 4 and 9, the result
     * is 2.
     */
    public final int countActiveRooms(final List<Long> roomIds) {
        if (roomIds.isEmpty()) return 0;
        // query the room ids in chunks of 150
        List<List<Long>> chunks = CollectionsKt.chunked(roomIds, 150);
        List<List<RoomMessage>> messages = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(chunks, 10));
        for (List<Long> chunk : chunks) {
            messages.add(roomMessageDao.queryBuilder()
                    .where(RoomMessageDao.Properties.RoomId.in(chunk))
                    .list());
        }
        Iterator<List<RoomMessage>> iterator = messages.iterator();
        if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
        }
        List<RoomMessage> result = iterator.next();
        while (iterator.hasNext()) {
            result.addAll(iterator.next());
        }
        Map<Long, List<RoomMessage>> map = new LinkedHashMap<>();
        for (RoomMessage message : result) {
            Long roomId = message.getRoomId();
            List<RoomMessage> group = map.get(roomId);
            if (group == null) {
                group = new ArrayList<>();
                map.put(roomId, group);
            }
            group.add(message);
        }
        return map.keySet().size();
    }

    /**
     * Returns the newest message of the room by send time, or null when the room has none.
     */
    public final RoomMessage getLatestMessage(final Long roomId) {
        return roomMessageDao.queryBuilder()
                .where(RoomMessageDao.Properties.RoomId.eq(roomId))
                .orderDesc(RoomMessageDao.Properties.SendAt)
                .limit(1)
                .unique();
    }

    /**
     * Returns one SYSTEM-type message of the room or null; no ordering is applied, so with several
     * such rows the query does not fix which one comes back.
     */
    public final RoomMessage getSystemMessage(final Long roomId) {
        return roomMessageDao.queryBuilder()
                .where(RoomMessageDao.Properties.RoomId.eq(roomId),
                        RoomMessageDao.Properties.Type.eq(Message.MessageType.SYSTEM))
                .limit(1)
                .unique();
    }
}
