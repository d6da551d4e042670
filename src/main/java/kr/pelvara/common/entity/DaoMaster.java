/*
 * Lists the schema's two tables in one place. createAllTables and dropAllTables run both DAOs'
 * statements, and the constructor registers both DAO classes so their configs land in
 * daoConfigMap. Each new DaoSession then builds its DAOs from that map. A new entity must be added
 * to all three places, or DaoSession finds no config for it.
 */
package kr.pelvara.common.entity;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry point of the schema: creates and drops the tables and opens sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * OpenHelper passes this version on. Raising it sends existing databases through onUpgrade,
     * which DaoOpenHelper answers by dropping every table.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        RoomMessageDao.createTable(db, ifNotExists);
        AutoGreetingMessageDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        RoomMessageDao.dropTable(db, ifExists);
        AutoGreetingMessageDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(RoomMessageDao.class);
        registerDaoClass(AutoGreetingMessageDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope: within one session, a row loaded twice by the same key comes back as the
        // same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables on a new database; subclasses handle upgrades. */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough here, because onCreate runs only on a database that has no tables
            // yet.
            createAllTables(db, false);
        }
    }
}
