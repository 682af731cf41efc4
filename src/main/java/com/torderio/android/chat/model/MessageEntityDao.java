/*
 * Maps MessageEntity to the MESSAGE_ENTITY table for greenDAO: AbstractDao calls bindValues when
 * inserting or updating and readEntity when loading query rows, and keeps the _id key in step
 * through readKey, getKey and updateKeyAfterInsert. The Properties ordinals, the createTable
 * column list, the bind order and the readEntity offsets all follow the same 0 to 17 order, so a
 * new column has to be added in all four places.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class MessageEntityDao extends AbstractDao<MessageEntity, Long> {

    public static final String TABLENAME = "MESSAGE_ENTITY";

    /**
     * Property arguments are ordinal, Java type, field name, primary-key flag and column name;
     * queries build conditions from them, for example Properties.TopicId.eq(id) matches the
     * TOPIC_ID column.
     */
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
        /**
         * From here on the fields are primitives, typed int.class and long.class to match their
         * NOT NULL columns.
         */
        public final static Property Status = new Property(13, int.class, "status", false, "STATUS");
        public final static Property Width = new Property(14, int.class, "width", false, "WIDTH");
        public final static Property Height = new Property(15, int.class, "height", false, "HEIGHT");
        public final static Property Length = new Property(16, long.class, "length", false, "LENGTH");
        public final static Property TopicId = new Property(17, long.class, "topicId", false, "TOPIC_ID");
    }

    public MessageEntityDao(DaoConfig config) { super(config); }

    public MessageEntityDao(DaoConfig config, DaoSession daoSession) { super(config, daoSession); }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Text columns accept NULL, while STATUS through TOPIC_ID are NOT NULL because their
        // fields are primitives and always hold a value. MESSAGE_ID has no UNIQUE constraint, so
        // saving the same message twice as new entities yields two rows.
        DaoMaster.createTable(db, ifNotExists, TABLENAME, "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,'MESSAGE_ID' TEXT,'TYPE' TEXT,'TEXT' TEXT,'TEXT_COLOR' TEXT,'FROM_USER_ID' TEXT,'FROM_ALIAS_ID' TEXT,'FROM_USER_NAME' TEXT,'TIMESTAMP' TEXT,'ATTACHMENT_ID' TEXT,'ATTACHMENT_URL' TEXT,'ATTACHMENT_THUMB' TEXT,'STICKER_ID' TEXT,'STATUS' INTEGER NOT NULL,'WIDTH' INTEGER NOT NULL,'HEIGHT' INTEGER NOT NULL,'LENGTH' INTEGER NOT NULL,'TOPIC_ID' INTEGER NOT NULL");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DaoMaster.dropTable(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MessageEntity entity) {
        // Passes all 18 fields in column order, from id at position 0 to topicId at 17.
        DaoMaster.bind(stmt, entity.id, entity.messageId, entity.type, entity.text, entity.textColor, entity.fromUserId, entity.fromAliasId, entity.fromUserName, entity.timestamp, entity.attachmentId, entity.attachmentUrl, entity.attachmentThumb, entity.stickerId, entity.status, entity.width, entity.height, entity.length, entity.topicId);
    }

    /**
     * Reads only the key column at offset; AbstractDao uses it to check its cached entities before
     * reading the rest of the row.
     */
    @Override
    protected Long readKey(Cursor cursor, int offset) { return cursor.isNull(offset) ? null : cursor.getLong(offset); }

    @Override
    protected MessageEntity readEntity(Cursor cursor, int offset) {
        MessageEntity entity = new MessageEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, MessageEntity entity, int offset) {
        // A NULL _id is read as null so it stays distinct from a real key; the text columns come
        // back null from getString when they are NULL.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.messageId = cursor.getString(offset + 1);
        entity.type = cursor.getString(offset + 2);
        entity.text = cursor.getString(offset + 3);
        entity.textColor = cursor.getString(offset + 4);
        entity.fromUserId = cursor.getString(offset + 5);
        entity.fromAliasId = cursor.getString(offset + 6);
        entity.fromUserName = cursor.getString(offset + 7);
        entity.timestamp = cursor.getString(offset + 8);
        entity.attachmentId = cursor.getString(offset + 9);
        entity.attachmentUrl = cursor.getString(offset + 10);
        entity.attachmentThumb = cursor.getString(offset + 11);
        entity.stickerId = cursor.getString(offset + 12);
        // Example: with offset 0, status is column 13 and topicId column 17; with offset 5, as in
        // a joined query, they are columns 18 and 22.
        entity.status = cursor.getInt(offset + 13);
        entity.width = cursor.getInt(offset + 14);
        entity.height = cursor.getInt(offset + 15);
        entity.length = cursor.getLong(offset + 16);
        entity.topicId = cursor.getLong(offset + 17);
    }

    @Override
    protected Long updateKeyAfterInsert(MessageEntity entity, long rowId) {
        // Copies the rowid assigned on insert into the entity, so later update or delete calls
        // find the row by key.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(MessageEntity entity) { return entity == null ? null : entity.id; }

    @Override
    protected boolean isEntityUpdateable() { return true; }
}
