/*
 * Wraps one greenDAO session over torderio.db and answers the SDK's lookups: images by name,
 * localized strings by key and language, languages, and notifications with their messages.
 * getInstance hands out a shared instance tied to the application context, creating it and opening
 * the database on the first call. Sticker work is passed on to ConversationManager, and the raw
 * DAOs are exposed for callers that need direct queries.
 */
package com.torderio.android.chat.model;

import android.content.Context;

import com.torderio.android.chat.dao.ConversationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's local store: images and strings by name, languages, notifications, and the chat
 * tables. One instance per application context, opened on first use.
 */
public class DaoManager {

    private static final String DB_NAME = "torderio.db";
    /**
     * Replaced whenever getInstance sees a different application context.
     */
    private static DaoManager instance;

    private final Context context;
    private final DaoSession session;

    public static synchronized DaoManager getInstance(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A context that is not the same object opens a new session and drops the old instance.
        if (instance == null || instance.context != app) {
            instance = new DaoManager(app);
        }
        return instance;
    }

    private DaoManager(Context context) {
        this.context = context;
        // Opening the writable database here runs OpenHelper's onCreate or onUpgrade on the
        // calling thread.
        session = new DaoMaster(new DaoMaster.OpenHelper(context, DB_NAME).getWritableDatabase()).newSession();
    }

    /** The stored value (Base64 PNG, or a sticker's URL), or null when there is none. */
    public String getImageByName(String name) {
        // load looks the image up by its NAME primary key.
        Image image = session.getImageDao().load(name);
        return image == null ? null : image.getValue();
    }

    /** The text for the key in that language; the key itself when there is none. */
    public String getStringByKey(String key, String lang) {
        // A null key gives an empty string and a null lang gives the key back, without touching
        // the db.
        if (key == null || lang == null) return key == null ? "" : key;
        List<LocalizedString> list = session.getLocalizedStringDao().queryBuilder()
                .where(LocalizedStringDao.Properties.Key.eq(key), LocalizedStringDao.Properties.Lang.eq(lang))
                .limit(1).list();
        // Example: key no_player_found with no row for the language returns no_player_found
        // itself.
        return list.isEmpty() || list.get(0).value == null ? key : list.get(0).value;
    }

    /** Stores a language's strings file (key to text), replacing older texts of the same keys. */
    public void addStringsToDB(String lang, Map<String, String> strings) {
        // strings must not be null, because its entries are iterated directly.
        List<LocalizedString> rows = new ArrayList<>();
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            LocalizedString row = new LocalizedString();
            row.key = entry.getKey();
            row.lang = lang;
            row.value = entry.getValue();
            rows.add(row);
        }
        // All rows go in one transaction.
        session.getLocalizedStringDao().insertOrReplaceInTx(rows);
    }

    public void addLanguageToDB(List<Language> languages) {
        // Rows are keyed by code, so a language sent again replaces the stored one.
        session.getLanguageDao().insertOrReplaceInTx(languages);
    }

    public boolean checkLangExists(String code) {
        return session.getLanguageDao().load(code) != null;
    }

    public List<Language> getListLanguage() {
        return session.getLanguageDao().loadAll();
    }

    /** The id of the topic's notification, created when the topic has none yet. */
    public long getNotificationId(String topicId) {
        // Reuses the topic lookup, which also loads the notification's messages.
        Notification notification = getNotificationByTopicId(topicId);
        if (notification != null) return notification.getId();
        notification = new Notification();
        notification.topicId = topicId;
        // insert returns the new row's id.
        return session.getNotificationDao().insert(notification);
    }

    /** Row ids of the notification's messages. */
    public List<Long> getMessageIdByNotificationId(long notificationId) {
        List<Long> ids = new ArrayList<>();
        for (NotificationMessage message : messagesOf(notificationId)) ids.add(message.getId());
        return ids;
    }

    /** The topic's notification with its messages, or null when the topic has none. */
    public Notification getNotificationByTopicId(String topicId) {
        List<Notification> list = session.getNotificationDao().queryBuilder()
                .where(NotificationDao.Properties.TopicId.eq(topicId)).limit(1).list();
        if (list.isEmpty()) return null;
        Notification notification = list.get(0);
        // The messages are loaded with a separate query on every call.
        notification.setMessages(messagesOf(notification.getId()));
        return notification;
    }

    private List<NotificationMessage> messagesOf(long notificationId) {
        return session.getNotificationMessageDao().queryBuilder()
                .where(NotificationMessageDao.Properties.NotificationId.eq(notificationId)).list();
    }

    public List<StickerPack> getAllStickers() {
        // Sticker data goes through ConversationManager rather than this session.
        return ConversationManager.getInstance(context).getAllStickers();
    }

    public void saveStickerPack(StickerPack stickerPack) {
        ConversationManager.getInstance(context).saveStickerPack(stickerPack);
    }

    public void saveStickers(List<Sticker> stickers, String stickerPackId) {
        ConversationManager.getInstance(context).saveStickers(stickers, stickerPackId);
    }

    /**
     * These return the session's own DAOs, so they share its identity scope with the methods
     * above.
     */
    public ImageDao getImageDao() { return session.getImageDao(); }
    public MessageEntityDao getMessageEntityDao() { return session.getMessageEntityDao(); }
    public TopicEntityDao getTopicEntityDao() { return session.getTopicEntityDao(); }
    public UserEntityDao getUserEntityDao() { return session.getUserEntityDao(); }
    public StickerPackDao getStickerPackDao() { return session.getStickerPackDao(); }
    public StickerDao getStickerDao() { return session.getStickerDao(); }
    public NotificationDao getNotificationDao() { return session.getNotificationDao(); }
    public NotificationMessageDao getNotificationMessageDao() { return session.getNotificationMessageDao(); }
}
