/*
 * Creates one instance of each DAO for a database and registers it under its entity class. Each
 * DAO gets its own copy of the config from DaoMaster, with the requested identity scope.
 * DaoManager keeps one session and reaches every table through the getters here, so all its reads
 * and writes share these DAO instances.
 */
package com.torderio.android.chat.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final MessageEntityDao messageEntityDao;
    private final TopicEntityDao topicEntityDao;
    private final UserEntityDao userEntityDao;
    private final StickerPackDao stickerPackDao;
    private final StickerDao stickerDao;
    private final ImageDao imageDao;
    private final LanguageDao languageDao;
    private final NotificationDao notificationDao;
    private final NotificationMessageDao notificationMessageDao;
    private final LocalizedStringDao localizedStringDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs) {
        super(db);
        // registerDao maps the entity class to its DAO, so the session's generic entity methods
        // can find it.
        registerDao(MessageEntity.class, messageEntityDao = new MessageEntityDao(config(configs, MessageEntityDao.class, type), this));
        registerDao(TopicEntity.class, topicEntityDao = new TopicEntityDao(config(configs, TopicEntityDao.class, type), this));
        registerDao(UserEntity.class, userEntityDao = new UserEntityDao(config(configs, UserEntityDao.class, type), this));
        registerDao(StickerPack.class, stickerPackDao = new StickerPackDao(config(configs, StickerPackDao.class, type), this));
        registerDao(Sticker.class, stickerDao = new StickerDao(config(configs, StickerDao.class, type), this));
        registerDao(Image.class, imageDao = new ImageDao(config(configs, ImageDao.class, type), this));
        registerDao(Language.class, languageDao = new LanguageDao(config(configs, LanguageDao.class, type), this));
        registerDao(Notification.class, notificationDao = new NotificationDao(config(configs, NotificationDao.class, type), this));
        registerDao(NotificationMessage.class, notificationMessageDao = new NotificationMessageDao(config(configs, NotificationMessageDao.class, type), this));
        registerDao(LocalizedString.class, localizedStringDao = new LocalizedStringDao(config(configs, LocalizedStringDao.class, type), this));
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs,
            Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning keeps this session's identity scope apart from other sessions built from the
        // same configs. get returns null for a DAO class that DaoMaster did not register, and
        // clone then throws.
        DaoConfig config = configs.get(daoClass).clone();
        // The identity scope is set up on the copy only.
        config.initIdentityScope(type);
        return config;
    }

    /**
     * Each getter returns the single DAO made in the constructor.
     */
    public MessageEntityDao getMessageEntityDao() { return messageEntityDao; }
    public TopicEntityDao getTopicEntityDao() { return topicEntityDao; }
    public UserEntityDao getUserEntityDao() { return userEntityDao; }
    public StickerPackDao getStickerPackDao() { return stickerPackDao; }
    public StickerDao getStickerDao() { return stickerDao; }
    public ImageDao getImageDao() { return imageDao; }
    public LanguageDao getLanguageDao() { return languageDao; }
    public NotificationDao getNotificationDao() { return notificationDao; }
    public NotificationMessageDao getNotificationMessageDao() { return notificationMessageDao; }
    public LocalizedStringDao getLocalizedStringDao() { return localizedStringDao; }
}
