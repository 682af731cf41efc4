/*
 * Maps NotificationMessage to NOTIFICATION_MESSAGE, each row tying one text line to a Notification
 * through NOTIFICATION_ID. greenDAO's AbstractDao calls bindValues on insert and update and
 * readEntity when loading rows, and the three columns keep one order across Properties,
 * createTable, bind and readEntity.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class NotificationMessageDao extends AbstractDao<NotificationMessage, Long> {

    public static final String TABLENAME = "NOTIFICATION_MESSAGE";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Message = new Property(1, String.class, "message", false, "MESSAGE");
        /**
         * Query with Properties.NotificationId.eq(notification.getId()) to load one notification's
         * lines; nothing else links the two tables.
         */
        public final static Property NotificationId = new Property(2, long.class, "notificationId", false, "NOTIFICATION_ID");
    }

    public NotificationMessageDao(DaoConfig config) { super(config); }

    public NotificationMessageDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // NOTIFICATION_ID is NOT NULL but carries no foreign key, so deleting a NOTIFICATION row
        // leaves its lines behind unless they are deleted as well.
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'MESSAGE' TEXT,'NOTIFICATION_ID' INTEGER NOT NULL");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NotificationMessage entity) {
        DaoMaster.bind(stmt, entity.id, entity.message, entity.notificationId);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) { return cursor.isNull(offset) ? null : cursor.getLong(offset); }

    @Override
    protected NotificationMessage readEntity(Cursor cursor, int offset) {
        NotificationMessage entity = new NotificationMessage();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, NotificationMessage entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.message = cursor.getString(offset + 1);
        // notificationId is read as a plain long at offset + 2, matching the primitive field and
        // the NOT NULL column.
        entity.notificationId = cursor.getLong(offset + 2);
    }

    @Override
    protected Long updateKeyAfterInsert(NotificationMessage entity, long rowId) {
        // Writes the new rowid back so the caller can read getId() right after insert.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(NotificationMessage entity) { return entity == null ? null : entity.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
