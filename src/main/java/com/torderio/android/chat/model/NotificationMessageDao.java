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
        public final static Property NotificationId = new Property(2, long.class, "notificationId", false, "NOTIFICATION_ID");
    }

    public NotificationMessageDao(DaoConfig config) { super(config); }

    public NotificationMessageDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'MESSAGE' TEXT,'NOTIFICATION_ID' INTEGER NOT NULL");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NotificationMessage e) {
        DaoMaster.bind(stmt, e.id, e.message, e.notificationId);
    }

    @Override
    protected Long readKey(Cursor c, int o) { return c.isNull(o) ? null : c.getLong(o); }

    @Override
    protected NotificationMessage readEntity(Cursor c, int o) {
        NotificationMessage e = new NotificationMessage();
        readEntity(c, e, o);
        return e;
    }

    @Override
    protected void readEntity(Cursor c, NotificationMessage e, int o) {
        e.id = c.isNull(o) ? null : c.getLong(o);
        e.message = c.getString(o + 1);
        e.notificationId = c.getLong(o + 2);
    }

    @Override
    protected Long updateKeyAfterInsert(NotificationMessage e, long rowId) {
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(NotificationMessage e) { return e == null ? null : e.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
