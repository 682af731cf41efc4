package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class MessageEntityDao extends AbstractDao<MessageEntity, Long> {

    public static final String TABLENAME = "MESSAGE_ENTITY";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property TextColor = new Property(4, String.class, "textColor", false, "TEXT_COLOR");
        public final static Property FromUserId = new Property(5, String.class, "fromUserId", false, "FROM_USER_ID");
        public final static Property FromAliasId = new Property(6, String.class, "fromAliasId", false, "FROM_ALIAS_ID");
        public final static Property FromUserName = new Property(7, String.class, "fromUserName", false, "FROM_USER_NAME");
        public final static Property Timestamp = new Property(8, String.class, "timestamp", false, "TIMESTAMP");
        public final static Property AttachmentId = new Property(9, String.class, "attachmentId", false, "ATTACHMENT_ID");
        public final static Property AttachmentUrl = new Property(10, String.class, "attachmentUrl", false, "ATTACHMENT_URL");
        public final static Property AttachmentThumb = new Property(11, String.class, "attachmentThumb", false, "ATTACHMENT_THUMB");
        public final static Property StickerId = new Property(12, String.class, "stickerId", false, "STICKER_ID");
        public final static Property Status = new Property(13, int.class, "status", false, "STATUS");
        public final static Property Width = new Property(14, int.class, "width", false, "WIDTH");
        public final static Property Height = new Property(15, int.class, "height", false, "HEIGHT");
        public final static Property Length = new Property(16, long.class, "length", false, "LENGTH");
        public final static Property TopicId = new Property(17, long.class, "topicId", false, "TOPIC_ID");
    }

    public MessageEntityDao(DaoConfig config) { super(config); }

    public MessageEntityDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'MESSAGE_ID' TEXT,'TYPE' TEXT,'TEXT' TEXT,'TEXT_COLOR' TEXT,'FROM_USER_ID' TEXT,'FROM_ALIAS_ID' TEXT,'FROM_USER_NAME' TEXT,'TIMESTAMP' TEXT,'ATTACHMENT_ID' TEXT,'ATTACHMENT_URL' TEXT,'ATTACHMENT_THUMB' TEXT,'STICKER_ID' TEXT,'STATUS' INTEGER NOT NULL,'WIDTH' INTEGER NOT NULL,'HEIGHT' INTEGER NOT NULL,'LENGTH' INTEGER NOT NULL,'TOPIC_ID' INTEGER NOT NULL");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MessageEntity e) {
        DaoMaster.bind(stmt, e.id, e.messageId, e.type, e.text, e.textColor, e.fromUserId, e.fromAliasId, e.fromUserName, e.timestamp, e.attachmentId, e.attachmentUrl, e.attachmentThumb, e.stickerId, e.status, e.width, e.height, e.length, e.topicId);
    }

    @Override
    protected Long readKey(Cursor c, int o) { return c.isNull(o) ? null : c.getLong(o); }

    @Override
    protected MessageEntity readEntity(Cursor c, int o) {
        MessageEntity e = new MessageEntity();
        readEntity(c, e, o);
        return e;
    }

    @Override
    protected void readEntity(Cursor c, MessageEntity e, int o) {
        e.id = c.isNull(o) ? null : c.getLong(o);
        e.messageId = c.getString(o + 1);
        e.type = c.getString(o + 2);
        e.text = c.getString(o + 3);
        e.textColor = c.getString(o + 4);
        e.fromUserId = c.getString(o + 5);
        e.fromAliasId = c.getString(o + 6);
        e.fromUserName = c.getString(o + 7);
        e.timestamp = c.getString(o + 8);
        e.attachmentId = c.getString(o + 9);
        e.attachmentUrl = c.getString(o + 10);
        e.attachmentThumb = c.getString(o + 11);
        e.stickerId = c.getString(o + 12);
        e.status = c.getInt(o + 13);
        e.width = c.getInt(o + 14);
        e.height = c.getInt(o + 15);
        e.length = c.getLong(o + 16);
        e.topicId = c.getLong(o + 17);
    }

    @Override
    protected Long updateKeyAfterInsert(MessageEntity e, long rowId) {
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(MessageEntity e) { return e == null ? null : e.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
