/*
 * Defines the SDK database's schema and version, creates or drops every table, and gives the DAOs
 * shared helpers for SQL text and statement binding. OpenHelper calls createAllTables when the
 * database is first made and rebuilds it on a version change. The constructor registers every DAO
 * class, so newSession can build a DaoSession from the resulting configs.
 */
package com.torderio.android.chat.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** Schema of the SDK's database: creates the tables and opens sessions on them. */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Raising this makes OpenHelper drop every table, and all stored data, on the next open.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Every DAO that DaoSession builds must be listed here, because DaoSession looks up each
     * config by class and gets null for an unlisted one.
     */
    @SuppressWarnings("unchecked")
    static final Class<? extends AbstractDao<?, ?>>[] DAO_CLASSES = new Class[] {
            MessageEntityDao.class, TopicEntityDao.class, UserEntityDao.class, StickerPackDao.class,
            StickerDao.class, ImageDao.class, LanguageDao.class, NotificationDao.class,
            NotificationMessageDao.class, LocalizedStringDao.class };

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        MessageEntityDao.createTable(db, ifNotExists);
        TopicEntityDao.createTable(db, ifNotExists);
        UserEntityDao.createTable(db, ifNotExists);
        StickerPackDao.createTable(db, ifNotExists);
        StickerDao.createTable(db, ifNotExists);
        ImageDao.createTable(db, ifNotExists);
        LanguageDao.createTable(db, ifNotExists);
        NotificationDao.createTable(db, ifNotExists);
        NotificationMessageDao.createTable(db, ifNotExists);
        LocalizedStringDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        MessageEntityDao.dropTable(db, ifExists);
        TopicEntityDao.dropTable(db, ifExists);
        UserEntityDao.dropTable(db, ifExists);
        StickerPackDao.dropTable(db, ifExists);
        StickerDao.dropTable(db, ifExists);
        ImageDao.dropTable(db, ifExists);
        LanguageDao.dropTable(db, ifExists);
        NotificationDao.dropTable(db, ifExists);
        NotificationMessageDao.dropTable(db, ifExists);
        LocalizedStringDao.dropTable(db, ifExists);
    }

    static void createTable(SQLiteDatabase db, boolean ifNotExists, String table, String columns) {
        // Example: ImageDao with ifNotExists true runs CREATE TABLE IF NOT EXISTS 'IMAGE' ('NAME'
        // TEXT PRIMARY KEY NOT NULL,'VALUE' TEXT);
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'" + table + "' (" + columns + ");");
    }

    static void dropTable(SQLiteDatabase db, boolean ifExists, String table) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + table + "'");
    }

    /** Binds the values to positions 1..n; a null stays NULL. */
    static void bind(SQLiteStatement stmt, Object... values) {
        // Clearing first makes a null value bind as NULL instead of keeping the last value at that
        // position.
        stmt.clearBindings();
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            // Strings bind as text and booleans as 1 or 0. Any other non-null value must be a
            // Number, or the cast throws.
            if (v instanceof String) stmt.bindString(i + 1, (String) v);
            else if (v instanceof Boolean) stmt.bindLong(i + 1, (Boolean) v ? 1 : 0);
            else if (v != null) stmt.bindLong(i + 1, ((Number) v).longValue());
        }
    }

    /** Creates the tables on first use; a newer schema version drops and recreates them. */
    public static class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name) { super(context, name, null, SCHEMA_VERSION); }

        @Override
        public void onCreate(SQLiteDatabase db) { createAllTables(db, false); }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade keeps no data: every table is dropped and then created empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // registerDaoClass fills the daoConfigMap that both newSession methods pass on.
        for (Class<? extends AbstractDao<?, ?>> c : DAO_CLASSES) registerDaoClass(c);
    }

    @Override
    public DaoSession newSession() { return new DaoSession(db, IdentityScopeType.Session, daoConfigMap); }

    @Override
    public DaoSession newSession(IdentityScopeType type) { return new DaoSession(db, type, daoConfigMap); }
}
