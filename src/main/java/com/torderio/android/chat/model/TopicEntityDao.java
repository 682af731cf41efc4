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
    protected void bindValues(SQLiteStatement stmt, TopicEntity e) {
        DaoMaster.bind(stmt, e.id, e.topicId, e.name, e.image, e.type, e.pathPub, e.pathSub, e.creatorId, e.creatorName, e.creatorAvatar, e.gameId, e.gameName, e.gameIcon, e.gamePackageName, e.aliasId, e.aliasName, e.aliasAvatar, e.notification);
    }

    @Override
    protected Long readKey(Cursor c, int o) { return c.isNull(o) ? null : c.getLong(o); }

    @Override
    protected TopicEntity readEntity(Cursor c, int o) {
        TopicEntity e = new TopicEntity();
        readEntity(c, e, o);
        return e;
    }

    @Override
    protected void readEntity(Cursor c, TopicEntity e, int o) {
        e.id = c.isNull(o) ? null : c.getLong(o);
        e.topicId = c.getString(o + 1);
        e.name = c.getString(o + 2);
        e.image = c.getString(o + 3);
        e.type = c.getString(o + 4);
        e.pathPub = c.getString(o + 5);
        e.pathSub = c.getString(o + 6);
        e.creatorId = c.getString(o + 7);
        e.creatorName = c.getString(o + 8);
        e.creatorAvatar = c.getString(o + 9);
        e.gameId = c.getString(o + 10);
        e.gameName = c.getString(o + 11);
        e.gameIcon = c.getString(o + 12);
        e.gamePackageName = c.getString(o + 13);
        e.aliasId = c.getString(o + 14);
        e.aliasName = c.getString(o + 15);
        e.aliasAvatar = c.getString(o + 16);
        e.notification = c.getShort(o + 17) != 0;
    }

    @Override
    protected Long updateKeyAfterInsert(TopicEntity e, long rowId) {
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(TopicEntity e) { return e == null ? null : e.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
