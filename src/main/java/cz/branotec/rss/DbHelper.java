/*
 * Stores feed items in an SQLite database whose file name includes the build flavor, and hands out
 * one cached item DAO. The item table is created when the database is first opened. On any version
 * change the table is dropped and rebuilt, so every stored item is lost.
 */
package cz.branotec.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import cz.branotec.rss.model.Item;

import java.sql.SQLException;

public class DbHelper extends OrmLiteSqliteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "rss-" + BuildConfig.FLAVOR + ".db";

    /**
     * Created on the first getItemDao call and reused after that; this DAO wraps SQLExceptions in
     * unchecked exceptions.
     */
    private RuntimeExceptionDao<Item, Long> itemDao = null;

    public DbHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db, final ConnectionSource conSrc) {
        try {
            TableUtils.createTable(conSrc, Item.class);
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final ConnectionSource conSrc, final int oldVersion, final int newVersion) {
        try {
            // The true flag ignores errors if the table is missing, and onCreate then recreates it
            // empty.
            TableUtils.dropTable(conSrc, Item.class, true);
            onCreate(db, conSrc);
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public RuntimeExceptionDao<Item, Long> getItemDao() {
        if (itemDao == null) {
            itemDao = getRuntimeExceptionDao(Item.class);
        }

        return itemDao;
    }

}
