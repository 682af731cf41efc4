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
    protected void bindValues(SQLiteStatement stmt, Image e) {
        DaoMaster.bind(stmt, e.name, e.value);
    }

    @Override
    protected String readKey(Cursor c, int o) { return c.getString(o); }

    @Override
    protected Image readEntity(Cursor c, int o) {
        Image e = new Image();
        readEntity(c, e, o);
        return e;
    }

    @Override
    protected void readEntity(Cursor c, Image e, int o) {
        e.name = c.getString(o);
        e.value = c.getString(o + 1);
    }

    @Override
    protected String updateKeyAfterInsert(Image e, long rowId) {
        return e.name;
    }

    @Override
    protected String getKey(Image e) { return e == null ? null : e.name; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
