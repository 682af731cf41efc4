package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class LocalizedStringDao extends AbstractDao<LocalizedString, Long> {

    public static final String TABLENAME = "LOCALIZED_STRING";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "STRING_KEY");
        public final static Property Lang = new Property(2, String.class, "lang", false, "LANG");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
    }

    public LocalizedStringDao(DaoConfig config) { super(config); }

    public LocalizedStringDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'STRING_KEY' TEXT,'LANG' TEXT,'VALUE' TEXT,UNIQUE ('STRING_KEY','LANG') ON CONFLICT REPLACE");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, LocalizedString e) {
        DaoMaster.bind(stmt, e.id, e.key, e.lang, e.value);
    }

    @Override
    protected Long readKey(Cursor c, int o) { return c.isNull(o) ? null : c.getLong(o); }

    @Override
    protected LocalizedString readEntity(Cursor c, int o) {
        LocalizedString e = new LocalizedString();
        readEntity(c, e, o);
        return e;
    }

    @Override
    protected void readEntity(Cursor c, LocalizedString e, int o) {
        e.id = c.isNull(o) ? null : c.getLong(o);
        e.key = c.getString(o + 1);
        e.lang = c.getString(o + 2);
        e.value = c.getString(o + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(LocalizedString e, long rowId) {
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(LocalizedString e) { return e == null ? null : e.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
