/*
 * Caches chat topics, their members, messages and sticker packs in DAO-backed local tables, and
 * converts between stored MessageEntity rows and the typed Message models used elsewhere. One
 * lazily created instance holds the DAOs taken from DaoManager and the preferences that supply the
 * access token. Callers look topics up by their string topic id, but members and messages point at
 * a topic through the topic row's numeric id. A topic must therefore be added with addTopicToDB
 * before its users or messages are saved; when it is missing, most methods return early or give
 * empty results. The resync path clears the message table, then, for each cached topic in turn,
 * fetches recent history from the chat history endpoint and stores it with status 0.
 */
package com.torderio.android.chat.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerDao;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.StickerPackDao;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.TopicEntityDao;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.UserEntityDao;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationManager {

    /**
     * Log tag, used when the resync chain reports that all messages were deleted.
     */
    private static final String TAG = ConversationManager.class.getSimpleName();
    /**
     * Shared instance, created by the first getInstance call and kept for the life of the process.
     */
    private static ConversationManager defaultInstance;

    private Context context;
    private TopicEntityDao topicEntityDao;
    private MessageEntityDao messageEntityDao;
    private UserEntityDao userEntityDao;
    private StickerPackDao stickerPackDao;
    private StickerDao stickerDao;
    private AppPreferences preferences;

    /**
     * The context passed on the first call is kept for good; contexts passed on later calls are
     * ignored once the instance exists.
     */
    public static ConversationManager getInstance(Context context){
        if (defaultInstance == null){
            // The second null check inside the lock lets only one of two threads racing on the
            // first call build the instance.
            synchronized (ConversationManager.class){
                if (defaultInstance == null){
                    defaultInstance = new ConversationManager(context);
                }
            }
        }
        return defaultInstance;
    }

    private ConversationManager(Context context) {
        this.context = context;
        // Fields start null in a new object, so this runs once, during construction, and sets up
        // the preferences that later give getLatestMessages its access token.
        if (preferences == null){
            preferences = AppPreferences.getInstance().init(context);
        }
        // Runs after context is assigned, because DaoManager.getInstance is given that context.
        initDao();
    }

    /**
     * Fetches every DAO once; all later reads and writes in this class share these DAO references.
     */
    private void initDao() {
        DaoManager manager = DaoManager.getInstance(context);
        topicEntityDao = manager.getTopicEntityDao();
        messageEntityDao = manager.getMessageEntityDao();
        userEntityDao = manager.getUserEntityDao();
        stickerPackDao = manager.getStickerPackDao();
        stickerDao = manager.getStickerDao();
    }

    /**
     * Each user is tied to the topic through the topic row's numeric id, not the string topic id.
     * Existing members are neither checked nor removed first, so saving the same list twice
     * inserts it twice. If the topic is not cached, the whole list is ignored.
     */
    public void saveTopicUserList(String topicId, List<UserEntity> listUser){
        TopicEntity topic = getTopicEntityById(topicId);
        if (topic != null) {
            for (UserEntity user : listUser) {
                user.setTopicId(topic.getId());
                userEntityDao.insert(user);
            }
        }
    }

    /**
     * The row to delete is found by user id alone. The topic id only decides whether anything
     * happens, so if one user is cached under several topics, the first row the query returns is
     * the one deleted.
     */
    public void removeUser(UserEntity userEntity, String topicId){
        TopicEntity topic = getTopicEntityById(topicId);
        if (topic != null) {
            UserEntity user = getUserEntityById(userEntity.getUserId());
            if (user != null)
                userEntityDao.delete(user);
        }
    }

    /**
     * An unknown topic gives a new empty list rather than null, so callers can iterate the result
     * directly.
     */
    public List<UserEntity> getTopicUserList(String topicId){
        TopicEntity topic = getTopicEntityById(topicId);
        if (topic != null){
            return userEntityDao.queryBuilder().where(UserEntityDao.Properties.TopicId.eq(topic.getId())).list();
        } else {
            return new ArrayList<UserEntity>();
        }
    }

    /**
     * Returns the server id of the newest confirmed message in the topic, or an empty string when
     * the topic is not cached or has no such message. Only rows with status 0 and a non-empty
     * message id count, so membership events stored with an empty id never qualify.
     */
    public String getAfterMessageId(String topicId) {
        String lastMessageId = "";
        TopicEntity topic = getTopicEntityById(topicId);
        if (topic != null){
            List<MessageEntity> listMessage = messageEntityDao.queryBuilder().where(MessageEntityDao.Properties.TopicId.eq(topic.getId()),MessageEntityDao.Properties.Status.eq(0),MessageEntityDao.Properties.MessageId.notEq("")).list();
            if (listMessage.size() > 0) {
                // Picks the latest by parsed timestamp, not by row order. For example, with
                // candidates stamped 10:00 and 10:05, the comparator ranks the 10:05 row higher
                // and its id is returned.
                MessageEntity messageEntity = Collections.max(listMessage, new MessageComparator());
                lastMessageId = messageEntity.getMessageId();
            }
        }
        return lastMessageId;
    }

    /**
     * Ranks messages by the time AppUtils.parseIsoTimestamp reads from their timestamps. It is used
     * only to pick a maximum with Collections.max.
     */
    private class MessageComparator implements Comparator<MessageEntity>
    {
        public int compare(MessageEntity m1, MessageEntity m2)
        {
            // Gives 1 only when m1 is strictly later; equal times give -1, so this comparator
            // never returns 0.
            return AppUtils.parseIsoTimestamp(m1.getTimestamp()) > AppUtils.parseIsoTimestamp(m2.getTimestamp()) ? 1 : -1;
        }
    }

    /**
     * Returns one page of up to 20 cached messages, oldest first. The topic must be cached,
     * because it is used without a null check, and every stored type must be non-null. Rows whose
     * type matches none of the branches are left out.
     */
    public List<Message> getCachedChatHistory(String topicId, int offset) {
        List<Message> listMessages = new ArrayList<Message>();
        TopicEntity topic = getTopicEntityById(topicId);
        List<MessageEntity> list;
        // Rows are ordered by the local auto-incremented Id, that is, insertion order, newest
        // first. Offset 0 gives the 20 most recently inserted rows and offset 20 the 20 before
        // them.
        list = messageEntityDao.queryBuilder().where(MessageEntityDao.Properties.TopicId.eq(topic.getId())).orderDesc(MessageEntityDao.Properties.Id).offset(offset).limit(20).list();
        if (list.size() > 0) {
            // Walks the descending page backwards so the returned list runs oldest to newest,
            // ready to append in display order.
            for (int x = list.size() - 1; x >= 0; --x) {
                MessageEntity messageEntity = list.get(x);
                String type = messageEntity.getType();
                if (type.equalsIgnoreCase("text")) {
                    TextMessage message = new TextMessage();
                    message.setText(messageEntity.getText());
                    // Any non-null colour is copied, even an empty one; only a null colour falls
                    // back to 000000.
                    if (messageEntity.getTextColor() != null || !TextUtils.isEmpty(messageEntity.getTextColor())){
                        message.setTextColor(messageEntity.getTextColor());
                    } else {
                        message.setTextColor("000000");
                    }
                    message.setFromUserId(messageEntity.getFromUserId());
                    message.setFromAliasId(messageEntity.getFromAliasId());
                    message.setFromUserName(messageEntity.getFromUserName());
                    message.setType("text");
                    message.setTimestamp(messageEntity.getTimestamp());
                    message.setStatus(messageEntity.getStatus());
                    message.setMessageId(messageEntity.getMessageId());
                    listMessages.add(message);
                } else if (type.equalsIgnoreCase("image")) {
                    ImageMessage message = new ImageMessage();
                    message.setFromUserId(messageEntity.getFromUserId());
                    message.setFromAliasId(messageEntity.getFromAliasId());
                    message.setFromUserName(messageEntity.getFromUserName());
                    message.setAttachmentId(messageEntity.getAttachmentId());
                    message.setHeight(messageEntity.getHeight());
                    // The local file path is read from the attachmentThumb column, which is where
                    // updateImageMessage stores an image's local path.
                    message.setLocalPath(messageEntity.getAttachmentThumb());
                    message.setUrl(messageEntity.getAttachmentUrl());
                    message.setWidth(messageEntity.getWidth());
                    message.setType("image");
                    message.setMessageId(messageEntity.getMessageId());
                    message.setTimestamp(messageEntity.getTimestamp());
                    message.setStatus(messageEntity.getStatus());
                    listMessages.add(message);
                } else if (type.equalsIgnoreCase("sticky")) {
                    StickerMessage message = new StickerMessage();
                    message.setFromUserId(messageEntity.getFromUserId());
                    message.setFromAliasId(messageEntity.getFromAliasId());
                    message.setFromUserName(messageEntity.getFromUserName());
                    // Only the sticker id is stored, so the caller resolves the actual sticker,
                    // for example from getAllStickers.
                    message.setStickerId(messageEntity.getStickerId());
                    message.setType("sticky");
                    message.setTimestamp(messageEntity.getTimestamp());
                    message.setStatus(messageEntity.getStatus());
                    message.setMessageId(messageEntity.getMessageId());
                    listMessages.add(message);
                } else if (type.equalsIgnoreCase("voice")) {
                    VoiceMessage message = new VoiceMessage();
                    message.setFromUserId(messageEntity.getFromUserId());
                    message.setFromAliasId(messageEntity.getFromAliasId());
                    message.setFromUserName(messageEntity.getFromUserName());
                    message.setAttachmentId(messageEntity.getAttachmentId());
                    message.setUrl(messageEntity.getAttachmentUrl());
                    message.setLength(messageEntity.getLength());
                    message.setType("voice");
                    message.setMessageId(messageEntity.getMessageId());
                    message.setTimestamp(messageEntity.getTimestamp());
                    message.setStatus(messageEntity.getStatus());
                    listMessages.add(message);
                } else if (type.equalsIgnoreCase("add_user") || type.equalsIgnoreCase("kick_user")) {
                    TextMessage message = new TextMessage();
                    message.setText(messageEntity.getText());
                    message.setType(type);
                    // A null id is left unset; rows written by addMessageToDB hold an empty string
                    // instead of null.
                    if (messageEntity.getMessageId() != null)
                        message.setMessageId(messageEntity.getMessageId());
                    listMessages.add(message);
                }
            }
        }
        return listMessages;
    }

    /**
     * Builds a one-line preview from a raw JSON message. Text messages show their text; image,
     * voice and sticker messages show the sender's full name with a short phrase. add_user and any
     * other type give an empty string.
     */
    public static String getLastReceivedMessage(Context context, JSONObject message){
        String lastMessage = "";
        try {
            String type = message.getString("type");
            if (TextUtils.equals(type, "text")){
                lastMessage = message.getString("text");
            } else if (TextUtils.equals(type, "image")){
                // Media previews need a from object with a fullname field; if it is missing, the
                // JSONException is caught and the preview stays empty.
                String from = message.getJSONObject("from").getString("fullname");
                lastMessage = from + " sent an image";
            } else if (TextUtils.equals(type, "voice")){
                String from = message.getJSONObject("from").getString("fullname");
                lastMessage = from + " sent a voice message";
            } else if (TextUtils.equals(type, "sticky")){
                String from = message.getJSONObject("from").getString("fullname");
                lastMessage = from + " sent a sticker";
            } else if (TextUtils.equals(type, "add_user")){
            }
        } catch (JSONException e) {
            // A malformed message is only logged through the stack trace; the method still returns
            // the empty string it started with.
            e.printStackTrace();
        }
        return lastMessage;
    }

    /**
     * Inserts a fresh copy only when no row has this topic id. Otherwise it returns the cached row
     * as it is, without applying any fields from the argument, so this method cannot refresh an
     * existing topic.
     */
    public TopicEntity addTopicToDB(TopicEntity topic){
        TopicEntity newTopic;
        if (!checkTopicExists(topic.getTopicId())){
            newTopic = new TopicEntity();
            newTopic.setTopicId(topic.getTopicId());
            newTopic.setName(topic.getName());
            newTopic.setImage(topic.getImage());
            newTopic.setType(topic.getType());
            newTopic.setNotification(topic.getNotification());
            // Optional path and creator fields are copied only when present, so the new entity
            // keeps its own defaults for missing ones.
            if (topic.getPathSub() != null){
                newTopic.setPathSub(topic.getPathSub());
            }
            if (topic.getPathPub() != null){
                newTopic.setPathPub(topic.getPathPub());
            }
            if (topic.getCreatorId() != null){
                newTopic.setCreatorId(topic.getCreatorId());
            }
            if (topic.getCreatorName() != null){
                newTopic.setCreatorName(topic.getCreatorName());
            }
            if (topic.getCreatorAvatar() != null){
                newTopic.setCreatorAvatar(topic.getCreatorAvatar());
            }
            // Game fields are copied only for topics with a game id. The game name is taken from
            // the topic's name, and getTopicById later copies it back into name.
            if (topic.getGameId() != null){
                newTopic.setGameId(topic.getGameId());
                newTopic.setGamePackageName(topic.getGamePackageName());
                newTopic.setGameIcon(topic.getGameIcon());
                newTopic.setGameName(topic.getName());
            }
            // The three alias fields travel together and are keyed on the alias id being present.
            if (topic.getAliasId() != null){
                newTopic.setAliasId(topic.getAliasId());
                newTopic.setAliasName(topic.getAliasName());
                newTopic.setAliasAvatar(topic.getAliasAvatar());
            }

            // The new entity is inserted and returned; the else branch returns the row already
            // stored for that topic id.
            topicEntityDao.insert(newTopic);
        } else {
            newTopic = getTopicEntityById(topic.getTopicId());
        }
        return newTopic;
    }

    /**
     * True when at least one cached row has this topic id; it runs the same query as
     * getTopicEntityById.
     */
    public boolean checkTopicExists(String topicId){
        List<TopicEntity> topics = topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId.eq(topicId)).build().list();
        if (topics.size() == 0)
            return false;
        else
            return true;
    }

    /**
     * Sets the status of a cached message found by server message id; an unknown id changes
     * nothing.
     */
    public void updateMessage(String messageId, int status) {
        MessageEntity message = getMessageEntityById(messageId);
        if (message != null) {
            message.setStatus(status);
            messageEntityDao.update(message);
        }
    }

    /**
     * URL and local path are replaced only when the update carries them, so an update without a
     * local path keeps the stored thumbnail path. Attachment id, width and height are overwritten
     * from the argument every time.
     */
    public void updateImageMessage(ImageMessage imageMessage) {
        MessageEntity message = getMessageEntityById(imageMessage.getMessageId());
        if (message != null) {
            message.setStatus(imageMessage.getStatus());
            if (imageMessage.getUrl() != null)
                message.setAttachmentUrl(imageMessage.getUrl());
            if (imageMessage.getLocalPath() != null)
                message.setAttachmentThumb(imageMessage.getLocalPath());
            message.setAttachmentId(imageMessage.getAttachmentId());
            message.setWidth(imageMessage.getWidth());
            message.setHeight(imageMessage.getHeight());
            messageEntityDao.update(message);
        }
    }

    /**
     * Unlike the image update, URL and attachment id are overwritten even when the argument holds
     * null.
     */
    public void updateVoiceMessage(VoiceMessage voiceMessage){
        MessageEntity message = getMessageEntityById(voiceMessage.getMessageId());
        if (message != null){
            message.setStatus(voiceMessage.getStatus());
            message.setAttachmentUrl(voiceMessage.getUrl());
            message.setAttachmentId(voiceMessage.getAttachmentId());
            messageEntityDao.update(message);
        }
    }

    /**
     * Deletes the first row with this message id, if there is one.
     */
    public void deleteMessage(String messageId){
        MessageEntity entity = getMessageEntityById(messageId);
        if (entity != null){
            messageEntityDao.delete(entity);
        }
    }

    /**
     * Returns the DAO's own entity for the first matching row, or null. The update methods change
     * this object and pass it back to update() to persist it.
     */
    public TopicEntity getTopicEntityById(String topicId){
        List<TopicEntity> topics = topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId.eq(topicId)).build().list();
        if (topics.size() > 0) {
            return topics.get(0);
        }
        return null;
    }

    /**
     * Returns a detached TopicEntity built from the first matching row, or null when none matches.
     * Changing the result does not touch the stored row, and the copy carries no row id.
     */
    public TopicEntity getTopicById(String topicId){
        TopicEntity topic = null;
        List<TopicEntity> topics = topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId.eq(topicId)).build().list();
        if (topics.size() > 0) {
            TopicEntity item = topics.get(0);
            topic = new TopicEntity();
            topic.setTopicId(item.getTopicId());
            topic.setImage(item.getImage());
            topic.setName(item.getName());
            topic.setType(item.getType());
            topic.setPathPub(item.getPathPub());
            topic.setPathSub(item.getPathSub());
            topic.setCreatorId(item.getCreatorId());
            topic.setCreatorName(item.getCreatorName());
            topic.setCreatorAvatar(item.getCreatorAvatar());
            topic.setNotification(item.getNotification());
            if (item.getGameId() != null)
                topic.setGameId(item.getGameId());
            // When a game name is stored it replaces the topic name in the copy; addTopicToDB
            // fills gameName from the topic's name.
            if (item.getGameName() != null)
                topic.setName(item.getGameName());
            if (item.getGameIcon() != null)
                topic.setGameIcon(item.getGameIcon());
            if (item.getGamePackageName() != null)
                topic.setGamePackageName(item.getGamePackageName());
            // Alias fields are copied only when the stored alias id is non-null; name and avatar
            // are then added one by one if present.
            if (item.getAliasId() != null || !TextUtils.isEmpty(item.getAliasId())){
                topic.setAliasId(item.getAliasId());
                if (item.getAliasName() != null)
                    topic.setAliasName(item.getAliasName());
                if (item.getAliasAvatar() != null)
                    topic.setAliasAvatar(item.getAliasAvatar());
            }
        }
        return topic;
    }

    /**
     * Finds the first cached row with this server message id, or null. Rows saved with an empty id
     * all match an empty-string lookup.
     */
    public MessageEntity getMessageEntityById(String messageId){
        MessageEntity message = null;
        List<MessageEntity> list = messageEntityDao.queryBuilder().where(MessageEntityDao.Properties.MessageId.eq(messageId)).build().list();
        if (list.size() > 0) {
            message = list.get(0);
        }
        return message;
    }

    /**
     * Looks users up by user id across every topic, without filtering by topic.
     */
    public UserEntity getUserEntityById(String userId){
        UserEntity userEntity = null;
        List<UserEntity> list = userEntityDao.queryBuilder().where(UserEntityDao.Properties.UserId.eq(userId)).build().list();
        if (list.size() > 0) {
            userEntity = list.get(0);
        }
        return userEntity;
    }

    /**
     * Inserts the pack as given, with no check for an existing pack that has the same id.
     */
    public void saveStickerPack(StickerPack stickerPack){
        stickerPackDao.insert(stickerPack);
    }

    public void saveStickerPacks(List<StickerPack> stickerPacks){
        for (StickerPack stickerPack : stickerPacks){
            stickerPackDao.insert(stickerPack);
        }
    }

    /**
     * The pack must already be saved, because its row id is read without a null check. Each
     * sticker is linked to the pack through that numeric row id, not through the string pack id.
     */
    public void saveStickers(List<Sticker> listSticker, String stickerPackId){
        StickerPack stickerPack = getStickerPackById(stickerPackId);
        for (Sticker sticker : listSticker){
            sticker.setStickerPackId(stickerPack.getId());
            stickerDao.insert(sticker);
        }
    }

    /**
     * Returns the first pack with this string id, or null.
     */
    public StickerPack getStickerPackById(String stickerPackId){
        StickerPack stickerPack = null;
        List<StickerPack> listStickerPack = stickerPackDao.queryBuilder().where(StickerPackDao.Properties.StickerPackId.eq(stickerPackId)).build().list();
        if (listStickerPack.size() > 0){
            stickerPack = listStickerPack.get(0);
        }
        return stickerPack;
    }

    /**
     * Loads all packs and all stickers in two queries, then gives each pack the stickers whose
     * pack id equals that pack's row id. Stickers whose pack id matches no pack are not returned.
     */
    public List<StickerPack> getAllStickers(){
        List<StickerPack> listStickerPack = stickerPackDao.queryBuilder().build().list();
        List<Sticker> listSticker = stickerDao.queryBuilder().build().list();

        for (StickerPack stickerPack : listStickerPack){
            List<Sticker> listStickerFilter = new ArrayList<Sticker>();
            for (Sticker sticker : listSticker){
                // Every sticker is checked against every pack, so the cost grows with packs times
                // stickers.
                if (stickerPack.getId().longValue() == sticker.getStickerPackId()){
                    listStickerFilter.add(sticker);
                }
            }
            stickerPack.setStickers(listStickerFilter);
        }
        return listStickerPack;
    }

    /**
     * True when a row with this server message id is cached.
     */
    public boolean checkMessageExists(String messageId){
        MessageEntity entity = getMessageEntityById(messageId);
        if (entity != null){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skips the save when the topic is not cached or a row with this message id already exists, so
     * a repeated server message is stored once. The stored type string decides the cast, and the
     * object must be the matching subclass.
     */
    public void addMessageToDB(Message message, int status, String topicId){
        MessageEntity messageEntity = null;
        TopicEntity topic = getTopicEntityById(topicId);
        if (topic == null)
            return;
        if (checkMessageExists(message.getMessageId()))
            return;
        String type = message.getType();
        if (type.equalsIgnoreCase("text")) {
            TextMessage item = (TextMessage) message;
            messageEntity = new MessageEntity();
            messageEntity.setType(type);
            messageEntity.setText(item.getText());
            messageEntity.setTextColor(item.getTextColor());
            messageEntity.setFromUserId(item.getFromUserId());
            messageEntity.setFromAliasId(item.getFromAliasId());
            messageEntity.setFromUserName(item.getFromUserName());
            messageEntity.setMessageId(item.getMessageId());
            messageEntity.setTimestamp(item.getTimestamp());
            messageEntity.setTopicId(topic.getId());
            messageEntity.setStatus(status);
        } else if (type.equalsIgnoreCase("image")) {
            ImageMessage item = (ImageMessage) message;
            messageEntity = new MessageEntity();
            messageEntity.setType(type);
            messageEntity.setFromUserId(item.getFromUserId());
            messageEntity.setFromAliasId(item.getFromAliasId());
            messageEntity.setFromUserName(item.getFromUserName());
            messageEntity.setMessageId(item.getMessageId());
            messageEntity.setTimestamp(item.getTimestamp());
            messageEntity.setWidth(item.getWidth());
            messageEntity.setHeight(item.getHeight());
            messageEntity.setAttachmentUrl(item.getUrl());
            messageEntity.setTopicId(topic.getId());
            messageEntity.setStatus(status);
        } else if (type.equalsIgnoreCase("sticky")) {
            StickerMessage item = (StickerMessage) message;
            messageEntity = new MessageEntity();
            messageEntity.setType(type);
            messageEntity.setFromUserId(item.getFromUserId());
            messageEntity.setFromAliasId(item.getFromAliasId());
            messageEntity.setFromUserName(item.getFromUserName());
            messageEntity.setMessageId(item.getMessageId());
            messageEntity.setTimestamp(item.getTimestamp());
            messageEntity.setStickerId(item.getStickerId());
            messageEntity.setTopicId(topic.getId());
            messageEntity.setStatus(status);
        } else if (type.equalsIgnoreCase("voice")) {
            VoiceMessage item = (VoiceMessage) message;
            messageEntity = new MessageEntity();
            messageEntity.setType(type);
            messageEntity.setFromUserId(item.getFromUserId());
            messageEntity.setFromAliasId(item.getFromAliasId());
            messageEntity.setFromUserName(item.getFromUserName());
            messageEntity.setMessageId(item.getMessageId());
            messageEntity.setTimestamp(item.getTimestamp());
            messageEntity.setLength(item.getLength());
            messageEntity.setAttachmentUrl(item.getUrl());
            messageEntity.setTopicId(topic.getId());
            messageEntity.setStatus(status);
        } else if (type.equalsIgnoreCase("add_user") || type.equalsIgnoreCase("kick_user")) {
            TextMessage item = (TextMessage) message;
            messageEntity = new MessageEntity();
            messageEntity.setType(type);
            messageEntity.setTopicId(topic.getId());
            messageEntity.setFromUserId(item.getFromUserId());
            messageEntity.setText(item.getText());
            messageEntity.setTimestamp(item.getTimestamp());
            // A null id is stored as an empty string. getAfterMessageId skips such rows because it
            // filters out empty ids.
            if (item.getMessageId() != null){
                messageEntity.setMessageId(item.getMessageId());
            } else {
                messageEntity.setMessageId("");
            }
            messageEntity.setStatus(0);
        }
        messageEntityDao.insert(messageEntity);
    }

    /**
     * Exposes the message DAO for queries that this class does not wrap.
     */
    public MessageEntityDao getMessageEntityDao() {
        return messageEntityDao;
    }

    /**
     * Exposes the sticker pack DAO for queries that this class does not wrap.
     */
    public StickerPackDao getStickerPackDao() {
        return stickerPackDao;
    }

    /**
     * Rebuilds the message cache from the server. The chain runs in order: it deletes every
     * message in the background, logs, loads all cached topics, then chains one sync per topic
     * with onSuccessTask so topics are handled one after another. Nothing is returned, so callers
     * cannot observe when the chain finishes.
     */
    public void syncMessages(){
        deleteAllMessages().onSuccess(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                Log.d(TAG, "All message deleted");
                return null;
            }
        })
                .onSuccessTask(new Continuation<Object, Task<List<TopicEntity>>>() {
                    @Override
                    public Task<List<TopicEntity>> then(Task<Object> task) throws Exception {
                        return getAllCachedTopic();
                    }
                })
                .onSuccessTask(new Continuation<List<TopicEntity>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<TopicEntity>> task) throws Exception {
                        // Starts from an already completed task so the loop can attach each
                        // topic's sync to the one before it.
                        Task<Void> nextTask = Task.forResult(null);
                        for (final TopicEntity topicEntity : task.getResult()){
                            nextTask = nextTask.onSuccessTask(new Continuation<Void, Task<Void>>() {
                                @Override
                                public Task<Void> then(Task<Void> task) throws Exception {
                                    // Passes both ids: the string topic id goes into the request
                                    // URL and the row id links the fetched rows to the topic.
                                    return syncMessages(topicEntity.getTopicId(), topicEntity.getId().longValue());
                                }
                            });
                        }
                        return null;
                    }
                });
    }

    /**
     * Deletes the topic's cached rows in the background, then starts the history fetch. The fetch
     * is started, not returned, so this task can complete before the fetched messages are stored.
     */
    private Task<Void> syncMessages(final String topicId, final long id){
        return Task
                .callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Rows are matched by the topic's numeric row id, which is how messages
                        // reference topics.
                        List<MessageEntity> list = messageEntityDao.queryBuilder().where(MessageEntityDao.Properties.TopicId.eq(id)).list();
                        for (MessageEntity messageEntity : list){
                            messageEntityDao.delete(messageEntity);
                        }
                        return null;
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        // Uses the string topic id for the server request and the row id for the
                        // rows it will insert.
                        getLatestMessages(topicId, id);
                        return null;
                    }
                });
    }

    /**
     * Empties the whole message table on a background thread; topics, users and stickers are left
     * as they are.
     */
    private Task<Void> deleteAllMessages(){
        return Task
                .callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        messageEntityDao.deleteAll();
                        return null;
                    }
                });

    }

    /**
     * Reads every cached topic on a background thread and passes the list to the next step of the
     * chain.
     */
    private Task<List<TopicEntity>> getAllCachedTopic(){
        return Task
                .callInBackground(new Callable<List<TopicEntity>>() {
                    @Override
                    public List<TopicEntity> call() throws Exception {
                        return topicEntityDao.queryBuilder().build().list();
                    }
                });
    }

    /**
     * Fetches the latest history for one topic and stores it. The request asks for up to 40
     * messages, in English, with version 1.0, and uses the token from preferences. Parsing and
     * inserting happen in the continuation once the fetch succeeds.
     */
    private void getLatestMessages(final String topicId, final long id){
        Task
                .callInBackground(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The positional placeholders take, in order, the topic id, access token,
                        // language and limit.
                        String url = String.format(com.torderio.android.core.util.AppConfig.BASE_URL + "chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0&limit=%4$s", topicId, preferences.getAccessToken(), "en", "40");
                        return ApiClient.fetchString(url);
                    }
                })
                .onSuccessTask(new Continuation<String, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<String> task) throws Exception {
                        // The response body is parsed as a JSON object and turned into typed
                        // messages by JsonParser before storage.
                        JSONObject respond = new JSONObject(task.getResult());
                        List<Message> messages = JsonParser.parseMessages(respond);
                        addMessagesToDB(messages, id);
                        return null;
                    }
                });
    }

    /**
     * Unlike addMessageToDB, this checks no existing rows and sets status 0 on every message. The
     * topic is given directly as its row id, so no topic lookup is done.
     */
    private void addMessagesToDB(List<Message> messages, long topicId){
        for (Message message : messages){
            MessageEntity messageEntity = new MessageEntity();
            String type = message.getType();
            // Each branch builds a new entity for its type; the field mapping matches
            // addMessageToDB's branch for the same type.
            if (type.equalsIgnoreCase("text")) {
                TextMessage item = (TextMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(type);
                messageEntity.setText(item.getText());
                messageEntity.setTextColor(item.getTextColor());
                messageEntity.setFromAliasId(item.getFromAliasId());
                messageEntity.setFromUserId(item.getFromUserId());
                messageEntity.setFromUserName(item.getFromUserName());
                messageEntity.setMessageId(item.getMessageId());
                messageEntity.setTimestamp(item.getTimestamp());
                messageEntity.setTopicId(topicId);
                messageEntity.setStatus(0);
            } else if (type.equalsIgnoreCase("image")) {
                ImageMessage item = (ImageMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(type);
                messageEntity.setFromUserId(item.getFromUserId());
                messageEntity.setFromAliasId(item.getFromAliasId());
                messageEntity.setFromUserName(item.getFromUserName());
                messageEntity.setMessageId(item.getMessageId());
                messageEntity.setTimestamp(item.getTimestamp());
                messageEntity.setWidth(item.getWidth());
                messageEntity.setHeight(item.getHeight());
                messageEntity.setAttachmentUrl(item.getUrl());
                messageEntity.setTopicId(topicId);
                messageEntity.setStatus(0);
            } else if (type.equalsIgnoreCase("sticky")) {
                StickerMessage item = (StickerMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(type);
                messageEntity.setFromUserId(item.getFromUserId());
                messageEntity.setFromAliasId(item.getFromAliasId());
                messageEntity.setFromUserName(item.getFromUserName());
                messageEntity.setMessageId(item.getMessageId());
                messageEntity.setTimestamp(item.getTimestamp());
                messageEntity.setStickerId(item.getStickerId());
                messageEntity.setTopicId(topicId);
                messageEntity.setStatus(0);
            } else if (type.equalsIgnoreCase("voice")) {
                VoiceMessage item = (VoiceMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(type);
                messageEntity.setFromUserId(item.getFromUserId());
                messageEntity.setFromAliasId(item.getFromAliasId());
                messageEntity.setFromUserName(item.getFromUserName());
                messageEntity.setMessageId(item.getMessageId());
                messageEntity.setTimestamp(item.getTimestamp());
                messageEntity.setLength(item.getLength());
                messageEntity.setAttachmentUrl(item.getUrl());
                messageEntity.setTopicId(topicId);
                messageEntity.setStatus(0);
            } else if (type.equalsIgnoreCase("add_user") || type.equalsIgnoreCase("kick_user")) {
                TextMessage item = (TextMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(type);
                messageEntity.setTopicId(topicId);
                messageEntity.setFromUserId(item.getFromUserId());
                messageEntity.setText(item.getText());
                messageEntity.setTimestamp(item.getTimestamp());
                // A null id is stored as an empty string, as in addMessageToDB.
                if (item.getMessageId() != null){
                    messageEntity.setMessageId(item.getMessageId());
                } else {
                    messageEntity.setMessageId("");
                }
                messageEntity.setStatus(0);
            }
            messageEntityDao.insert(messageEntity);
        }
    }

    /**
     * Copies only the notification setting onto the cached topic; all other fields of the argument
     * are ignored.
     */
    public void updateTopicNotification(TopicEntity topic){
        TopicEntity entity = getTopicEntityById(topic.getTopicId());
        if (entity != null){
            entity.setNotification(topic.getNotification());
            topicEntityDao.update(entity);
        }
    }

    /**
     * Replaces all three alias fields on the cached topic, even with null values from the alias.
     */
    public void updateTopicAlias(String topicId, Alias alias){
        TopicEntity entity = getTopicEntityById(topicId);
        if (entity != null) {
            entity.setAliasId(alias.getAliasId());
            entity.setAliasAvatar(alias.getAvatar());
            entity.setAliasName(alias.getAliasName());
            topicEntityDao.update(entity);
        }
    }

    /**
     * Names up to six people in full. With seven or more, it lists the first six and adds the
     * count of the rest. For example, 8 names give the six names followed by ", 2 more", and an
     * empty list gives "Seen by " with nothing after it.
     */
    public static String getSeenMessage(Context context, List<String> listNames){
        String seenMessage = "Seen by %s";
        if (listNames.size() < 7){
            seenMessage = String.format(seenMessage, TextUtils.join(", ", listNames));
        } else {
            seenMessage = String.format(seenMessage, TextUtils.join(", ", listNames.subList(0, 6)));
            seenMessage += ", " + (listNames.size() - 6) + " more";
        }
        return seenMessage;
    }

}
