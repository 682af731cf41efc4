/*
 * Maps LocalizedString to the LOCALIZED_STRING table for greenDAO's AbstractDao, which calls
 * bindValues on insert and update and readEntity when loading query rows. Each key and language
 * pair holds one row, because the table's unique constraint replaces the older row.
 */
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
        /**
         * The field is named key but the column is STRING_KEY, so queries must go through this
         * Property rather than a literal column name.
         */
        public final static Property Key = new Property(1, String.class, "key", false, "STRING_KEY");
        public final static Property Lang = new Property(2, String.class, "lang", false, "LANG");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
    }

    public LocalizedStringDao(DaoConfig config) { super(config); }

    public LocalizedStringDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ON CONFLICT REPLACE means inserting a second row with the same STRING_KEY and LANG
        // deletes the first and stores the new one under a fresh _id, so saving a string again
        // overwrites its value instead of failing.
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'STRING_KEY' TEXT,'LANG' TEXT,'VALUE' TEXT,UNIQUE ('STRING_KEY','LANG') ON CONFLICT REPLACE");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, LocalizedString entity) {
        // Values go in column order id, key, lang, value; reordering them without also changing
        // the Properties ordinals and the readEntity offsets would store fields in the wrong
        // columns.
        DaoMaster.bind(stmt, entity.id, entity.key, entity.lang, entity.value);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) { return cursor.isNull(offset) ? null : cursor.getLong(offset); }

    @Override
    protected LocalizedString readEntity(Cursor cursor, int offset) {
        LocalizedString entity = new LocalizedString();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, LocalizedString entity, int offset) {
        // offset is the entity's first column in the cursor; a NULL _id stays null rather than
        // becoming 0.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.key = cursor.getString(offset + 1);
        entity.lang = cursor.getString(offset + 2);
        entity.value = cursor.getString(offset + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(LocalizedString entity, long rowId) {
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(LocalizedString entity) { return entity == null ? null : entity.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
