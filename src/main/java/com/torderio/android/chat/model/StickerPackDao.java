/*
 * Maps StickerPack to STICKER_PACK for greenDAO; AbstractDao calls bindValues on insert and update
 * and readEntity for query rows, with the four columns kept in one order across Properties,
 * createTable, bind and readEntity. The stickers list is not a column, so it is neither saved nor
 * loaded here.
 */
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
        // STICKER_PACK_ID has no UNIQUE constraint, so inserting a pack whose string id already
        // exists adds a duplicate row; every column except _id accepts NULL.
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'STICKER_PACK_ID' TEXT,'NAME' TEXT,'TAB_ICON' TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, StickerPack entity) {
        // Binds the four columns in order; stickers is skipped, so saving a pack never saves its
        // Sticker rows.
        DaoMaster.bind(stmt, entity.id, entity.stickerPackId, entity.name, entity.tabIcon);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) { return cursor.isNull(offset) ? null : cursor.getLong(offset); }

    @Override
    protected StickerPack readEntity(Cursor cursor, int offset) {
        StickerPack entity = new StickerPack();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, StickerPack entity, int offset) {
        // The row id read here is the value Sticker.stickerPackId must hold for a sticker to
        // belong to this pack.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.stickerPackId = cursor.getString(offset + 1);
        entity.name = cursor.getString(offset + 2);
        entity.tabIcon = cursor.getString(offset + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(StickerPack entity, long rowId) {
        // Copies the inserted rowid into the entity; set each sticker's stickerPackId from it only
        // after this insert.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(StickerPack entity) { return entity == null ? null : entity.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
