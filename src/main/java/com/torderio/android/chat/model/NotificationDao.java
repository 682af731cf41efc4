/*
 * Maps Notification to the NOTIFICATION table, storing only _id and TOPIC_ID; the messages list is
 * neither bound nor read, so it has to be loaded from NotificationMessageDao by matching
 * NOTIFICATION_ID to this _id.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class NotificationDao extends AbstractDao<Notification, Long> {

    public static final String TABLENAME = "NOTIFICATION";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TopicId = new Property(1, String.class, "topicId", false, "TOPIC_ID");
    }

    public NotificationDao(DaoConfig config) { super(config); }

    public NotificationDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // TOPIC_ID is TEXT holding the topic's string id, unlike MESSAGE_ENTITY.TOPIC_ID, which
        // holds a numeric row id; it has no UNIQUE constraint, so nothing here prevents two
        // notifications for one topic.
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'TOPIC_ID' TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Notification entity) {
        // Binds id and topicId in column order; adding a persisted field means extending
        // Properties, createTable, this call and readEntity together.
        DaoMaster.bind(stmt, entity.id, entity.topicId);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) { return cursor.isNull(offset) ? null : cursor.getLong(offset); }

    @Override
    protected Notification readEntity(Cursor cursor, int offset) {
        Notification entity = new Notification();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Notification entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.topicId = cursor.getString(offset + 1);
    }

    @Override
    protected Long updateKeyAfterInsert(Notification entity, long rowId) {
        // The assigned rowid becomes the entity id, which each NotificationMessage.notificationId
        // must carry to belong to this notification.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(Notification entity) { return entity == null ? null : entity.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
