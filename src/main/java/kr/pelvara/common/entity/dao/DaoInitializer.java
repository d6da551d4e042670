/*
 * Opens the app database named by a string resource and creates one greenDAO session over its
 * writable connection. It hands that session to both message managers, so initialize must run
 * before either manager is used.
 */
package kr.pelvara.common.entity.dao;

import android.content.Context;

import kr.pelvara.common.common.AppContextHolder;
import kr.pelvara.common.entity.DaoMaster;
import kr.pelvara.common.entity.DaoOpenHelper;
import kr.pelvara.common.entity.DaoSession;
import kr.pelvara.common.StringRes;

import org.greenrobot.greendao.database.Database;

public final class DaoInitializer {
    public static final DaoInitializer INSTANCE = new DaoInitializer();
    private static final String dbName = AppContextHolder.getString(StringRes.databaseName);
    private static DaoSession daoSession;

    private DaoInitializer() {

    }

    public final void initialize(final Context context) {
        final DaoOpenHelper helper = new DaoOpenHelper(context, dbName);
        final Database db = helper.getWritableDb();
        final DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        // Each manager caches its DAO from this same session, so all their reads and writes go
        // through one writable connection.
        RoomMessageManager.INSTANCE.initialize(daoSession);
        AutoGreetingMessageManager.INSTANCE.initialize(daoSession);
    }
}
