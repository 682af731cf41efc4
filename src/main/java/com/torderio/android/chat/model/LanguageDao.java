package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class LanguageDao extends AbstractDao<Language, String> {

    public static final String TABLENAME = "LANGUAGE";

    public static class Properties {
        public final static Property Code = new Property(0, String.class, "code", true, "CODE");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Flag = new Property(2, String.class, "flag", false, "FLAG");
        public final static Property DownloadUrl = new Property(3, String.class, "downloadUrl", false, "DOWNLOAD_URL");
    }

    public LanguageDao(DaoConfig config) { super(config); }

    public LanguageDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'CODE' TEXT PRIMARY KEY NOT NULL,'NAME' TEXT,'FLAG' TEXT,'DOWNLOAD_URL' TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Language e) {
        DaoMaster.bind(stmt, e.code, e.name, e.flag, e.downloadUrl);
    }

    @Override
    protected String readKey(Cursor c, int o) { return c.getString(o); }

    @Override
    protected Language readEntity(Cursor c, int o) {
        Language e = new Language();
        readEntity(c, e, o);
        return e;
    }

    @Override
    protected void readEntity(Cursor c, Language e, int o) {
        e.code = c.getString(o);
        e.name = c.getString(o + 1);
        e.flag = c.getString(o + 2);
        e.downloadUrl = c.getString(o + 3);
    }

    @Override
    protected String updateKeyAfterInsert(Language e, long rowId) {
        return e.code;
    }

    @Override
    protected String getKey(Language e) { return e == null ? null : e.code; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
