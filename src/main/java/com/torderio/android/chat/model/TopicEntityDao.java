package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class TopicEntityDao extends AbstractDao<TopicEntity, Long> {

    public static final String TABLENAME = "TOPIC_ENTITY";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TopicId = new Property(1, String.class, "topicId", false, "TOPIC_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Image = new Property(3, String.class, "image", false, "IMAGE");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property PathPub = new Property(5, String.class, "pathPub", false, "PATH_PUB");
        public final static Property PathSub = new Property(6, String.class, "pathSub", false, "PATH_SUB");
        public final static Property CreatorId = new Property(7, String.class, "creatorId", false, "CREATOR_ID");
        public final static Property CreatorName = new Property(8, String.class, "creatorName", false, "CREATOR_NAME");
        public final static Property CreatorAvatar = new Property(9, String.class, "creatorAvatar", false, "CREATOR_AVATAR");
        public final static Property GameId = new Property(10, String.class, "gameId", false, "GAME_ID");
        public final static Property GameName = new Property(11, String.class, "gameName", false, "GAME_NAME");
        public final static Property GameIcon = new Property(12, String.class, "gameIcon", false, "GAME_ICON");
        public final static Property GamePackageName = new Property(13, String.class, "gamePackageName", false, "GAME_PACKAGE_NAME");
        public final static Property AliasId = new Property(14, String.class, "aliasId", false, "ALIAS_ID");
        public final static Property AliasName = new Property(15, String.class, "aliasName", false, "ALIAS_NAME");
        public final static Property AliasAvatar = new Property(16, String.class, "aliasAvatar", false, "ALIAS_AVATAR");
        public final static Property Notification = new Property(17, boolean.class, "notification", false, "NOTIFICATION");
    }

    public TopicEntityDao(DaoConfig config) { super(config); }

    public TopicEntityDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'TOPIC_ID' TEXT,'NAME' TEXT,'IMAGE' TEXT,'TYPE' TEXT,'PATH_PUB' TEXT,'PATH_SUB' TEXT,'CREATOR_ID' TEXT,'CREATOR_NAME' TEXT,'CREATOR_AVATAR' TEXT,'GAME_ID' TEXT,'GAME_NAME' TEXT,'GAME_ICON' TEXT,'GAME_PACKAGE_NAME' TEXT,'ALIAS_ID' TEXT,'ALIAS_NAME' TEXT,'ALIAS_AVATAR' TEXT,'NOTIFICATION' INTEGER NOT NULL");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TopicEntity entity) {
        DaoMaster.bind(stmt, entity.id, entity.topicId, entity.name, entity.image, entity.type, entity.pathPub, entity.pathSub, entity.creatorId, entity.creatorName, entity.creatorAvatar, entity.gameId, entity.gameName, entity.gameIcon, entity.gamePackageName, entity.aliasId, entity.aliasName, entity.aliasAvatar, entity.notification);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) { return cursor.isNull(offset) ? null : cursor.getLong(offset); }

    @Override
    protected TopicEntity readEntity(Cursor cursor, int offset) {
        TopicEntity entity = new TopicEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, TopicEntity entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.topicId = cursor.getString(offset + 1);
        entity.name = cursor.getString(offset + 2);
        entity.image = cursor.getString(offset + 3);
        entity.type = cursor.getString(offset + 4);
        entity.pathPub = cursor.getString(offset + 5);
        entity.pathSub = cursor.getString(offset + 6);
        entity.creatorId = cursor.getString(offset + 7);
        entity.creatorName = cursor.getString(offset + 8);
        entity.creatorAvatar = cursor.getString(offset + 9);
        entity.gameId = cursor.getString(offset + 10);
        entity.gameName = cursor.getString(offset + 11);
        entity.gameIcon = cursor.getString(offset + 12);
        entity.gamePackageName = cursor.getString(offset + 13);
        entity.aliasId = cursor.getString(offset + 14);
        entity.aliasName = cursor.getString(offset + 15);
        entity.aliasAvatar = cursor.getString(offset + 16);
        entity.notification = cursor.getShort(offset + 17) != 0;
    }

    @Override
    protected Long updateKeyAfterInsert(TopicEntity entity, long rowId) {
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(TopicEntity entity) { return entity == null ? null : entity.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
