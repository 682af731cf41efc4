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
    protected void bindValues(SQLiteStatement stmt, UserEntity entity) {
        DaoMaster.bind(stmt, entity.id, entity.userId, entity.aliasId, entity.displayName, entity.avatar, entity.role, entity.level, entity.topicId);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) { return cursor.isNull(offset) ? null : cursor.getLong(offset); }

    @Override
    protected UserEntity readEntity(Cursor cursor, int offset) {
        UserEntity entity = new UserEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, UserEntity entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.userId = cursor.getString(offset + 1);
        entity.aliasId = cursor.getString(offset + 2);
        entity.displayName = cursor.getString(offset + 3);
        entity.avatar = cursor.getString(offset + 4);
        entity.role = cursor.getString(offset + 5);
        entity.level = cursor.getInt(offset + 6);
        entity.topicId = cursor.getLong(offset + 7);
    }

    @Override
    protected Long updateKeyAfterInsert(UserEntity entity, long rowId) {
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(UserEntity entity) { return entity == null ? null : entity.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
