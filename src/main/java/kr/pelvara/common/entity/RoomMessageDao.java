/*
 * Maps RoomMessage to ROOM_MESSAGE for greenDAO. bindValues writes an entity into an insert or
 * update statement, and readEntity fills one from a cursor row. AbstractDao calls readKey and
 * updateKeyAfterInsert around these. There are eight columns in a fixed order. The Properties
 * ordinals, the statement indexes (ordinal plus one) and the cursor offsets (offset plus ordinal)
 * all follow it, so moving a column means changing all three.
 */
package kr.pelvara.common.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.room.RoomMessageDto;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ROOM_MESSAGE", written in the form greenDAO's generator gives. Queries compare
 * TYPE by enum name, SEND_AT by epoch millis and READ as 0/1 (greenDAO converts Date and boolean
 * query values; enums go in through toString()).
 */
public class RoomMessageDao extends AbstractDao<RoomMessage, Long> {

    public static final String TABLENAME = "ROOM_MESSAGE";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RoomId = new Property(1, Long.class, "roomId", false, "ROOM_ID");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property SendAt = new Property(3, Date.class, "sendAt", false, "SEND_AT");
        /**
         * Declared as String because that is the column type. The entity holds a MessageType,
         * which typeConverter turns into text, and Media works the same way through
         * mediaConverter.
         */
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property Media = new Property(5, String.class, "media", false, "MEDIA");
        public final static Property Read = new Property(6, boolean.class, "read", false, "READ");
        public final static Property SenderId = new Property(7, Long.class, "senderId", false, "SENDER_ID");
    }

    /**
     * These converter instances serve both directions, so a value written by bindValues reads back
     * through the same class.
     */
    private final RoomMessage.TypeConverter typeConverter = new RoomMessage.TypeConverter();
    private final RoomMessage.MediaConverter mediaConverter = new RoomMessage.MediaConverter();

    public RoomMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"ROOM_MESSAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"ROOM_ID\" INTEGER," +
                "\"CONTENT\" TEXT," +
                "\"SEND_AT\" INTEGER," +
                "\"TYPE\" TEXT," +
                "\"MEDIA\" TEXT," +
                "\"READ\" INTEGER NOT NULL ," +
                "\"SENDER_ID\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROOM_MESSAGE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RoomMessage entity) {
        // The statement is reused, so clearing first is what turns a null field into SQL NULL
        // instead of the previous row's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) stmt.bindLong(1, id);
        Long roomId = entity.getRoomId();
        if (roomId != null) stmt.bindLong(2, roomId);
        String content = entity.getContent();
        if (content != null) stmt.bindString(3, content);
        Date sendAt = entity.getSendAt();
        // Example: a sendAt of 1,000 ms after the epoch is stored as the integer 1000, and
        // readEntity rebuilds it with new Date(1000).
        if (sendAt != null) stmt.bindLong(4, sendAt.getTime());
        Message.MessageType type = entity.getType();
        // The converter stores the enum name, so OTHER_TEXT is stored as the text OTHER_TEXT.
        if (type != null) stmt.bindString(5, typeConverter.convertToDatabaseValue(type));
        RoomMessageDto.MediaDto media = entity.getMedia();
        // Media goes in as a Gson JSON string.
        if (media != null) stmt.bindString(6, mediaConverter.convertToDatabaseValue(media));
        // READ is always bound, true as 1 and false as 0.
        stmt.bindLong(7, entity.getRead() ? 1L : 0L);
        Long senderId = entity.getSenderId();
        if (senderId != null) stmt.bindLong(8, senderId);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RoomMessage entity) {
        // The raw SQLite statement is wrapped so both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public RoomMessage readEntity(Cursor cursor, int offset) {
        RoomMessage entity = new RoomMessage();
        // Delegates so that building a new entity and refreshing an existing one use the same
        // column reads.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RoomMessage entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setRoomId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Offset plus 3 is SEND_AT, matching the ordinal of Properties.SendAt.
        entity.setSendAt(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setType(cursor.isNull(offset + 4) ? null : typeConverter.convertToEntityProperty(cursor.getString(offset + 4)));
        entity.setMedia(cursor.isNull(offset + 5) ? null : mediaConverter.convertToEntityProperty(cursor.getString(offset + 5)));
        // Any non-zero value reads as true.
        entity.setRead(cursor.getShort(offset + 6) != 0);
        entity.setSenderId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(RoomMessage entity, long rowId) {
        // Gives a freshly inserted entity its key, so later updates and hasKey see it.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RoomMessage entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(RoomMessage entity) {
        // A null id means the row is not in the table yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
