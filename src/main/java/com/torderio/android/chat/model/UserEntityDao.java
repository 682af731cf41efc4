package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class UserEntityDao extends AbstractDao<UserEntity, Long> {

    public static final String TABLENAME = "USER_ENTITY";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property AliasId = new Property(2, String.class, "aliasId", false, "ALIAS_ID");
        public final static Property DisplayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property Role = new Property(5, String.class, "role", false, "ROLE");
        public final static Property Level = new Property(6, int.class, "level", false, "LEVEL");
        public final static Property TopicId = new Property(7, long.class, "topicId", false, "TOPIC_ID");
    }

    public UserEntityDao(DaoConfig config) { super(config); }

    public UserEntityDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'USER_ID' TEXT,'ALIAS_ID' TEXT,'DISPLAY_NAME' TEXT,'AVATAR' TEXT,'ROLE' TEXT,'LEVEL' INTEGER NOT NULL,'TOPIC_ID' INTEGER NOT NULL");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserEntity e) {
        DaoMaster.bind(stmt, e.id, e.userId, e.aliasId, e.displayName, e.avatar, e.role, e.level, e.topicId);
    }

    @Override
    protected Long readKey(Cursor c, int o) { return c.isNull(o) ? null : c.getLong(o); }

    @Override
    protected UserEntity readEntity(Cursor c, int o) {
        UserEntity e = new UserEntity();
        readEntity(c, e, o);
        return e;
    }

    @Override
    protected void readEntity(Cursor c, UserEntity e, int o) {
        e.id = c.isNull(o) ? null : c.getLong(o);
        e.userId = c.getString(o + 1);
        e.aliasId = c.getString(o + 2);
        e.displayName = c.getString(o + 3);
        e.avatar = c.getString(o + 4);
        e.role = c.getString(o + 5);
        e.level = c.getInt(o + 6);
        e.topicId = c.getLong(o + 7);
    }

    @Override
    protected Long updateKeyAfterInsert(UserEntity e, long rowId) {
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(UserEntity e) { return e == null ? null : e.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
