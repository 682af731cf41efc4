/*
 * Maps Image objects to the IMAGE table for greenDAO, using two text columns: NAME as the primary
 * key and VALUE. It binds fields to statements, reads rows back from cursors and reports each
 * entity's key. The column positions in Properties, the bind order and the cursor offsets must all
 * agree.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class ImageDao extends AbstractDao<Image, String> {

    public static final String TABLENAME = "IMAGE";

    public static class Properties {
        public final static Property Name = new Property(0, String.class, "name", true, "NAME");
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
    }

    public ImageDao(DaoConfig config) { super(config); }

    public ImageDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'NAME' TEXT PRIMARY KEY NOT NULL,'VALUE' TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Image entity) {
        // The order matches Properties: name at position 1, value at position 2.
        DaoMaster.bind(stmt, entity.name, entity.value);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) { return cursor.getString(offset); }

    @Override
    protected Image readEntity(Cursor cursor, int offset) {
        Image entity = new Image();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Image entity, int offset) {
        entity.name = cursor.getString(offset);
        // offset is where this entity's columns start in the cursor row, so value is at offset +
        // 1.
        entity.value = cursor.getString(offset + 1);
    }

    @Override
    protected String updateKeyAfterInsert(Image entity, long rowId) {
        // The key is the text name, so the SQLite row id from the insert is ignored.
        return entity.name;
    }

    @Override
    protected String getKey(Image entity) { return entity == null ? null : entity.name; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
