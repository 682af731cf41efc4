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
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'TOPIC_ID' TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Notification e) {
        DaoMaster.bind(stmt, e.id, e.topicId);
    }

    @Override
    protected Long readKey(Cursor c, int o) { return c.isNull(o) ? null : c.getLong(o); }

    @Override
    protected Notification readEntity(Cursor c, int o) {
        Notification e = new Notification();
        readEntity(c, e, o);
        return e;
    }

    @Override
    protected void readEntity(Cursor c, Notification e, int o) {
        e.id = c.isNull(o) ? null : c.getLong(o);
        e.topicId = c.getString(o + 1);
    }

    @Override
    protected Long updateKeyAfterInsert(Notification e, long rowId) {
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(Notification e) { return e == null ? null : e.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
