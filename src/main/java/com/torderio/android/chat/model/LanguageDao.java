/*
 * Maps Language objects to the LANGUAGE table for greenDAO, with CODE as the text primary key plus
 * NAME, FLAG and DOWNLOAD_URL columns. DaoManager uses it to load by code, list all rows, and
 * insert or replace lists of languages. The Properties ordinals, the column order in createTable,
 * the bind order and the cursor offsets all run code, name, flag, downloadUrl, and must be changed
 * together.
 */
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
        // Only CODE is NOT NULL; the other columns may hold NULL.
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'CODE' TEXT PRIMARY KEY NOT NULL,'NAME' TEXT,'FLAG' TEXT,'DOWNLOAD_URL' TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Language entity) {
        // Binds positions 1 to 4, and a null field binds as NULL through DaoMaster.bind.
        DaoMaster.bind(stmt, entity.code, entity.name, entity.flag, entity.downloadUrl);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) { return cursor.getString(offset); }

    @Override
    protected Language readEntity(Cursor cursor, int offset) {
        Language entity = new Language();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Language entity, int offset) {
        entity.code = cursor.getString(offset);
        entity.name = cursor.getString(offset + 1);
        entity.flag = cursor.getString(offset + 2);
        // offset + 3 is DOWNLOAD_URL, the fourth column.
        entity.downloadUrl = cursor.getString(offset + 3);
    }

    @Override
    protected String updateKeyAfterInsert(Language entity, long rowId) {
        // Returns the code because the key is text, not the SQLite row id.
        return entity.code;
    }

    @Override
    protected String getKey(Language entity) { return entity == null ? null : entity.code; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
