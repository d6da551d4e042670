/*
 * Maps AutoGreetingMessage to the AUTO_GREETING_MESSAGE table for greenDAO's AbstractDao, which
 * calls bindValues when writing and readEntity and readKey when reading. The column order is
 * fixed, with _id first and MESSAGE second. The Properties ordinals, the statement indexes
 * (ordinal plus one) and the cursor offsets (offset plus ordinal) must all follow that order.
 * DaoMaster creates and drops the table, and DaoSession builds the instance.
 */
package kr.pelvara.common.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "AUTO_GREETING_MESSAGE", written in the form greenDAO's generator gives.
 */
public class AutoGreetingMessageDao extends AbstractDao<AutoGreetingMessage, Long> {

    public static final String TABLENAME = "AUTO_GREETING_MESSAGE";

    public static class Properties {
        /**
         * Ordinal 0 carries the primary-key flag, and its column is SQLite's _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Message = new Property(1, String.class, "message", false, "MESSAGE");
    }

    public AutoGreetingMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false this is a plain CREATE TABLE, which fails if the table already
        // exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"AUTO_GREETING_MESSAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"MESSAGE\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AUTO_GREETING_MESSAGE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AutoGreetingMessage entity) {
        // The statement is reused, so clearing first matters. A null id or message then leaves its
        // slot unbound, which SQLite treats as NULL, instead of keeping the previous row's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // With no id bound, AUTOINCREMENT picks the key on insert.
        if (id != null) stmt.bindLong(1, id);
        String message = entity.getMessage();
        if (message != null) stmt.bindString(2, message);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AutoGreetingMessage entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the row's first column, read at offset itself.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public AutoGreetingMessage readEntity(Cursor cursor, int offset) {
        return new AutoGreetingMessage(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    public void readEntity(Cursor cursor, AutoGreetingMessage entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setMessage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(AutoGreetingMessage entity, long rowId) {
        // Writes the row id SQLite gave the insert back into the entity, so hasKey is true
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AutoGreetingMessage entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(AutoGreetingMessage entity) {
        // A null id marks an entity that was never inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
