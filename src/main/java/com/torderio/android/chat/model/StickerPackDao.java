package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class StickerPackDao extends AbstractDao<StickerPack, Long> {

    public static final String TABLENAME = "STICKER_PACK";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StickerPackId = new Property(1, String.class, "stickerPackId", false, "STICKER_PACK_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property TabIcon = new Property(3, String.class, "tabIcon", false, "TAB_ICON");
    }

    public StickerPackDao(DaoConfig config) { super(config); }

    public StickerPackDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'STICKER_PACK_ID' TEXT,'NAME' TEXT,'TAB_ICON' TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, StickerPack e) {
        DaoMaster.bind(stmt, e.id, e.stickerPackId, e.name, e.tabIcon);
    }

    @Override
    protected Long readKey(Cursor c, int o) { return c.isNull(o) ? null : c.getLong(o); }

    @Override
    protected StickerPack readEntity(Cursor c, int o) {
        StickerPack e = new StickerPack();
        readEntity(c, e, o);
        return e;
    }

    @Override
    protected void readEntity(Cursor c, StickerPack e, int o) {
        e.id = c.isNull(o) ? null : c.getLong(o);
        e.stickerPackId = c.getString(o + 1);
        e.name = c.getString(o + 2);
        e.tabIcon = c.getString(o + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(StickerPack e, long rowId) {
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(StickerPack e) { return e == null ? null : e.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
