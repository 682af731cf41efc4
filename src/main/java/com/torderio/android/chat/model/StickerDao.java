/*
 * Maps Sticker to the STICKER table for greenDAO; AbstractDao calls bindValues to write a sticker
 * and readEntity to build one from a query row, and the four columns share one order across
 * Properties, createTable, bind and readEntity.
 */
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
        /**
         * To load a pack's stickers, use Properties.StickerPackId.eq(pack.getId()) with the pack's
         * row id, not its string stickerPackId.
         */
        public final static Property StickerPackId = new Property(3, long.class, "stickerPackId", false, "STICKER_PACK_ID");
    }

    public StickerDao(DaoConfig config) { super(config); }

    public StickerDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // STICKER_ID has no UNIQUE constraint, so storing the same sticker again as a new entity
        // adds a second row; STICKER_PACK_ID is NOT NULL because the field is a primitive long.
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'STICKER_ID' TEXT,'STICKER_URL' TEXT,'STICKER_PACK_ID' INTEGER NOT NULL");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Sticker entity) {
        // Binds id, stickerId, stickerUrl and stickerPackId in column order 0 to 3.
        DaoMaster.bind(stmt, entity.id, entity.stickerId, entity.stickerUrl, entity.stickerPackId);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) { return cursor.isNull(offset) ? null : cursor.getLong(offset); }

    @Override
    protected Sticker readEntity(Cursor cursor, int offset) {
        Sticker entity = new Sticker();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Sticker entity, int offset) {
        // A NULL _id is kept as null, so the Long key stays distinct from a real row id.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.stickerId = cursor.getString(offset + 1);
        entity.stickerUrl = cursor.getString(offset + 2);
        entity.stickerPackId = cursor.getLong(offset + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(Sticker entity, long rowId) {
        // Writes the new rowid back so the sticker can be updated or deleted by key afterwards.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(Sticker entity) { return entity == null ? null : entity.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
