/*
 * Supplies the upgrade path for DaoMaster's schema.
 */
package kr.pelvara.common.entity;

import android.content.Context;

import org.greenrobot.greendao.database.Database;

/**
 * Opens the app database. On a schema change the tables are dropped and created again (the rows
 * are a local cache of the chat).
 */
public class DaoOpenHelper extends DaoMaster.OpenHelper {
    public DaoOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Every version change empties both tables, whatever oldVersion and newVersion are.
        // ifExists true tolerates a table that is already missing.
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}
