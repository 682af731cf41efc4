package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class StickerDao extends AbstractDao<Sticker, Long> {

    public static final String TABLENAME = "STICKER";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StickerId = new Property(1, String.class, "stickerId", false, "STICKER_ID");
        public final static Property StickerUrl = new Property(2, String.class, "stickerUrl", false, "STICKER_URL");
        public final static Property StickerPackId = new Property(3, long.class, "stickerPackId", false, "STICKER_PACK_ID");
    }

    public StickerDao(DaoConfig config) { super(config); }

    public StickerDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'STICKER_ID' TEXT,'STICKER_URL' TEXT,'STICKER_PACK_ID' INTEGER NOT NULL");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Sticker e) {
        DaoMaster.bind(stmt, e.id, e.stickerId, e.stickerUrl, e.stickerPackId);
    }

    @Override
    protected Long readKey(Cursor c, int o) { return c.isNull(o) ? null : c.getLong(o); }

    @Override
    protected Sticker readEntity(Cursor c, int o) {
        Sticker e = new Sticker();
        readEntity(c, e, o);
        return e;
    }

    @Override
    protected void readEntity(Cursor c, Sticker e, int o) {
        e.id = c.isNull(o) ? null : c.getLong(o);
        e.stickerId = c.getString(o + 1);
        e.stickerUrl = c.getString(o + 2);
        e.stickerPackId = c.getLong(o + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(Sticker e, long rowId) {
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(Sticker e) { return e == null ? null : e.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
