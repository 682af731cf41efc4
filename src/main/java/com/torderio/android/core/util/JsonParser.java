/*
 * Turns server JSON responses into model objects for chat topics, messages, people, clans, games,
 * stickers and the messaging connection settings. Most parse methods expect a top-level "data"
 * object and read a fixed set of keys from it or from an array inside it. A single try block wraps
 * each body, so one missing or mistyped key ends parsing and returns whatever was built up to that
 * point. The opt helpers wrap single org.json getters and replace the exception with a logged
 * warning and a default value, so callers can read optional fields without their own try blocks.
 */
package com.torderio.android.core.util;

import android.text.TextUtils;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.People;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.model.Clan;
import com.torderio.android.core.model.GameInfo;
import com.torderio.android.core.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields, so every result depends only on the arguments passed in.
 */
public final class JsonParser {
	/**
	 * Returns null instead of throwing when the text is not a JSON object, for example "[1]" or
	 * "abc", after logging the parser message. The parse methods below dereference their argument
	 * at once, so callers must check for null first.
	 */
	public static JSONObject parseJsonObject(String json){
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Array counterpart of parseJsonObject: it returns null for text that is not a JSON array,
	 * such as "{}".
	 */
	private static JSONArray parseJsonArray(String json){
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return null;
		}
	}
	/**
	 * Uses getString, which turns non-string values into text (the number 5 becomes "5"). A
	 * missing key logs a warning and yields def.
	 */
	public static String optString(JSONObject json, String key, String def){
		try {
			return json.getString(key);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return def;
		}
	}
	
	/**
	 * An index outside the array, or a value that can't be read as a string, logs a warning and
	 * yields def.
	 */
	private static String optString(JSONArray json, int index, String def){
		try {
			return json.getString(index);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return def;
		}
	}
	
	/**
	 * The default is fixed at false, so a missing key reads the same as an explicit false.
	 */
	public static boolean optBoolean(JSONObject json, String key){
		try {
			return json.getBoolean(key);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Same as the key-based version, but the caller supplies the default used for a bad index or a
	 * non-boolean value.
	 */
	private static boolean optBoolean(JSONArray json, int index, boolean def){
		try {
			return json.getBoolean(index);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return def;
		}
	}
	
	/**
	 * The default is fixed at 0. getInt truncates fractional numbers, so 2.9 yields 2, and it also
	 * parses numeric strings such as "7".
	 */
	public static int optInt(JSONObject json, String key){
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return 0;
		}
	}
	
	private static int optInt(JSONArray json, int index, int def){
		try {
			return json.getInt(index);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return def;
		}
	}
	
	/**
	 * Returns def when the key is missing or its value can't be read as a long.
	 */
	private static long optLong(JSONObject json, String key, long def){
		try {
			return json.getLong(key);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return def;
		}
	}
	
	private static long optLong(JSONArray json, int index, long def){
		try {
			return json.getLong(index);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return def;
		}
	}
	
	/**
	 * Returns def when the key is missing or its value can't be read as a double.
	 */
	private static double optDouble(JSONObject json, String key, double def){
		try {
			return json.getDouble(key);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return def;
		}
	}
	
	private static double optDouble(JSONArray json, int index, double def){
		try {
			return json.getDouble(index);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return def;
		}
	}
	
	/**
	 * Yields null both when the key is missing and when its value is not an object, so callers
	 * must null-check.
	 */
	public static JSONObject optJsonObject(JSONObject json, String key){
		try {
			return json.getJSONObject(key);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Yields null for an index out of range or for an element that is not an object.
	 */
	public static JSONObject optJsonObject(JSONArray json, int index){
		try {
			return json.getJSONObject(index);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Yields null when the key is missing or its value is not an array.
	 */
	public static JSONArray optJsonArray(JSONObject json, String key){
		try {
			return json.getJSONArray(key);
		} catch (JSONException e) {
			AppLog.warn(e.getMessage());
			return null;
		}
	}
	/**
	 * Returns null only when "data" is missing. After the profile is created, a missing key leaves
	 * it partly filled. For example, a missing "vipLevel" keeps the avatar, names, id and aliases
	 * but sets neither vipLevel nor totalFollower.
	 */
	private static UserProfile parseUserProfile(final JSONObject jsonData){
		UserProfile userProfile = null;
		try {
			JSONObject jsonObject = jsonData.getJSONObject("data");
			userProfile = new UserProfile();
			userProfile.setAvatar(jsonObject.getString("avatar"));
			userProfile.setFullName(jsonObject.getString("fullname"));
			userProfile.setUserId(jsonObject.getString("userId"));
			userProfile.setUseAlias(jsonObject.getString("useAlias"));
			userProfile.setDefaultAlias(jsonObject.getString("defaultAlias"));
			userProfile.setVipLevel(jsonObject.getInt("vipLevel"));
			userProfile.setTotalFollower(jsonObject.getInt("totalFollower"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userProfile;
	}
	
	/**
	 * Returns null when "data" is missing. The five top-level keys are required in order, and a
	 * failure after construction returns a partly filled GameInfo.
	 */
	public static GameInfo parseGameInfo(final JSONObject jsonData){
		GameInfo gameInfo = null;
		try {
			JSONObject jsonObject = jsonData.getJSONObject("data");
			gameInfo = new GameInfo();
			gameInfo.setIcon(jsonObject.getString("icon"));
			gameInfo.setGameId(jsonObject.getString("gameId"));
			gameInfo.setName(jsonObject.getString("name"));
			gameInfo.setTotalPlayer(jsonObject.getInt("totalPlayer"));
			gameInfo.setTotalClan(jsonObject.getInt("totalClan"));
			// An empty "alias" object ({}) is skipped, so no alias fields are read. A non-empty
			// one must carry avatar, aliasId and alias, or parsing stops there.
			if (jsonObject.has("alias")) {
				JSONObject aliasJsonObject = jsonObject.getJSONObject("alias");
				if (aliasJsonObject.length()>0) {
					gameInfo.setAliasAvatar(aliasJsonObject.getString("avatar"));
					gameInfo.setAliasId(aliasJsonObject.getString("aliasId"));
					gameInfo.setAlias(aliasJsonObject.getString("alias"));
				}
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gameInfo;
	}
	
	/**
	 * The list is never null. If a player entry fails, players parsed before it are kept and the
	 * rest are dropped. Only aliasId, followed and followedMe are optional per player.
	 */
	private static List<UserProfile> parseUserProfiles(final JSONObject jsonData){
		List<UserProfile> userProfiles = new ArrayList<UserProfile>();
		try {
			UserProfile userProfile = null;
			JSONObject jsonObject = jsonData.getJSONObject("data");
			JSONArray players = jsonObject.getJSONArray("players");
			int playerCount = players.length();
			for (int i = 0; i < playerCount; i++) {
				JSONObject userData = players.getJSONObject(i);
				userProfile = new UserProfile();
				userProfile.setAvatar(userData.getString("avatar"));
				userProfile.setFullName(userData.getString("fullname"));
				userProfile.setUserId(userData.getString("userId"));
				if (userData.has("aliasId")) {
					userProfile.setAliasId(userData.getString("aliasId"));
				}
				if (userData.has("followed")) {
					userProfile.setFollowed(userData.getBoolean("followed"));
				}
				if (userData.has("followedMe")) {
					userProfile.setFollowedMe(userData.getBoolean("followedMe"));
				}
				userProfiles.add(userProfile);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userProfiles;
	}
	
	/**
	 * All five clan keys are required. The first bad clan ends the loop, and the clans already
	 * parsed are returned.
	 */
	private static List<Clan> parseClanSummaries(final JSONObject jsonData){
		List<Clan> clans = new ArrayList<Clan>();
		try {
			Clan clan = null;
			JSONObject jsonObject = jsonData.getJSONObject("data");
			JSONArray clansArray = jsonObject.getJSONArray("clans");
			int size = clansArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject userData = clansArray.getJSONObject(i);
				clan = new Clan();
				clan.setImage(userData.getString("image"));
				clan.setName(userData.getString("name"));
				clan.setClanId(userData.getString("clanId"));
				clan.setTotalMember(userData.getInt("totalMember"));
				clan.setCover(userData.getString("cover"));
				clans.add(clan);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return clans;
	}
	/**
	 * Parses languages from json data.
	 * @param languagesJsonArray
	 * @return The list of languages
	 */
	public static List<com.torderio.android.chat.model.Language> parseLanguages(final JSONArray languagesJsonArray){
		// Here the try sits inside the loop, so a bad entry is skipped and later entries still
		// parse. For example, if entry 1 of 3 lacks "flag", entries 0 and 2 are returned. The
		// array itself must be non-null, because a NullPointerException from length() is not
		// caught.
		com.torderio.android.chat.model.Language language = null;
		List<com.torderio.android.chat.model.Language> languages = new ArrayList<com.torderio.android.chat.model.Language>();
		int count = languagesJsonArray.length();
		for (int i = 0; i < count; i++) {
			try {
				JSONObject jsonObject = languagesJsonArray.getJSONObject(i);
				language = new com.torderio.android.chat.model.Language();
				language.setFlag(jsonObject.getString("flag"));
				language.setCode(jsonObject.getString("code"));
				language.setName(jsonObject.getString("name"));
				// The download URL is read from each entry's "data" key.
				language.setDownloadUrl(jsonObject.getString("data"));
				languages.add(language);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return languages;
	}
	
	/**
	 * Parses topics from json data
	 * @param json
	 * @return The list of topics
	 */
	public static List<TopicEntity> parseTopics(JSONObject json){
		// Required per topic: name, type, topicId, image, pathPub, unread, options.qos and a
		// lastMsg object. Only "time" is optional. A failing topic stops the loop, and earlier
		// topics are kept.
		TopicEntity topic = null;
		List<TopicEntity> topics = new ArrayList<TopicEntity>();
		try {
			JSONObject jsonData = json.getJSONObject("data");
			JSONArray jsonArray = jsonData.getJSONArray("topics");
			int topicCount = jsonArray.length();
			
			JSONObject topicObject, messageObject;
			for (int i = 0; i < topicCount; i++) {
				// Reset for each topic so that a lastMsg missing fullname or text does not reuse
				// the previous topic's values.
				String sender = "";String lastMsg = "";
				topicObject = jsonArray.getJSONObject(i);
				topic = new TopicEntity();
				topic.setName(topicObject.getString("name"));
				topic.setType(topicObject.getString("type"));
				topic.setTopicId(topicObject.getString("topicId"));
				topic.setImage(topicObject.getString("image"));
				topic.setPathPub(topicObject.getString("pathPub"));
				topic.setUnread(topicObject.getBoolean("unread"));
				topic.setQos(topicObject.getJSONObject("options").getInt("qos"));
				if (topicObject.has("time")) {
					topic.setTime(topicObject.getString("time"));
				}
				
				messageObject = topicObject.getJSONObject("lastMsg");
				if (messageObject.has("fullname")) {
					sender = messageObject.getString("fullname");
				}
				if (messageObject.has("text")) {
					lastMsg = messageObject.getString("text");
				}
				// Direct chats show only the text. Other types prefix the sender, so sender "Sam"
				// with text "hi" gives "Sam: hi". If both fields are missing, the result is ": ".
				if (topicObject.getString("type").equals("user")) {
					topic.setLastMessage(lastMsg);
				} else {
					topic.setLastMessage(sender+": "+lastMsg);
				}
				topics.add(topic);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topics;
	}
	
	/**
	 * Parses people from json data
	 * @param json
	 * @return The list of people
	 */
	public static List<People> parsePeople(JSONObject json){
		// Each user needs avatar, fullname, and either aliasId or userId. A failure stops the loop
		// and keeps the people already parsed.
		People people = null;
		List<People> peopleList = new ArrayList<People>();
		try {
			JSONObject jsonData = json.getJSONObject("data");
			JSONArray jsonArray = jsonData.getJSONArray("users");
			int peopleCount = jsonArray.length();
			
			JSONObject peopleObject = null;
			for (int i = 0; i < peopleCount; i++) {
				peopleObject = jsonArray.getJSONObject(i);
				people = new People();
				people.setAvatar(peopleObject.getString("avatar"));
				people.setName(peopleObject.getString("fullname"));
				// When aliasId is present, userId is not read and stays unset. Without aliasId,
				// userId becomes required.
				if (peopleObject.has("aliasId")) {
					people.setAliasId(peopleObject.getString("aliasId"));
				} else {
					people.setUserId(peopleObject.getString("userId"));
				}
				
				// A missing level defaults to 1.
				if (peopleObject.has("level")) {
					people.setLevel(peopleObject.getInt("level"));
				} else {
					people.setLevel(1);
				}
				peopleList.add(people);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return peopleList;
	}
	
	/**
	 * Parses clan details from json data
	 * @param result
	 * @return The clan list
	 */
	public static List<Clan> parseClanDetails(JSONObject result){
		// Every key is required, including creator.userId inside a nested object. An empty clans
		// array gives an empty list.
		Clan clan = null;
		List<Clan> clans = new ArrayList<Clan>();
		try {
			JSONObject data = result.getJSONObject("data");
			JSONArray clansJsonArray = data.getJSONArray("clans");
			int size = clansJsonArray.length();
			if (size>0) {
				for (int i = 0; i < size; i++) {
					JSONObject clanObject = clansJsonArray.getJSONObject(i);
					clan = new Clan();
					clan.setClanId(clanObject.getString("clanId"));
					clan.setName(clanObject.getString("name"));
					clan.setImage(clanObject.getString("image"));
					clan.setTotalMember(clanObject.getInt("totalMember"));
					clan.setStatus(clanObject.getString("status"));
					clan.setMemberStatus(clanObject.getString("memberStatus"));
					clan.setRole(clanObject.getString("role"));
					clan.setCreatorId(clanObject.getJSONObject("creator").getString("userId"));
					clans.add(clan);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return clans;
	}
	
	
	/**
	 * Parses messages from json data
	 * @param result
	 * @return messages
	 */
	public static List<Message> parseMessages(JSONObject result) {
		// Handles five message types. Any other type is skipped with no error, and a JSONException
		// in any message stops the whole parse while keeping the messages built so far.
		Message message = null;
		JSONObject fromJsonObject = null;
		List<Message> messages = new ArrayList<Message>();
		String messageType = "", fromUserId = null, fromUserAlias = null;
		
		try {
			JSONObject data = result.getJSONObject("data");
			JSONArray msgs = data.getJSONArray("messages");
			JSONObject msg = null;
			int size = msgs.length();
			// messages are read from last to first
			for (int i = size -1; i >= 0; i--) {
				// Because the loop runs backwards, the result is the reverse of the array order:
				// messages [a, b, c] come back as [c, b, a].
				msg = msgs.getJSONObject(i);
				// "from" is read before the type check, so it is required even for add_user and
				// kick_user, which never use it.
				fromJsonObject = msg.getJSONObject("from");
				messageType = msg.getString("type");
				// Cleared on each pass so that one message's sender id can't carry over to the
				// next.
				fromUserId = null;
				fromUserAlias = null;
				
				// Exactly one of alias and user id is set: an aliasId wins, and otherwise userId
				// must exist.
				if (fromJsonObject.has("aliasId")) {
					fromUserAlias = fromJsonObject.getString("aliasId");
				} else {
					fromUserId = fromJsonObject.getString("userId");
				}
				
				if (TextUtils.equals(messageType, "text")) {
					message = new TextMessage();
					((TextMessage)message).setText(msg.getString("text"));
					if (msg.has("textColor")) {
						// A color containing "#" is replaced by "000000", so only bare hex digits
						// such as "ff0000" pass through. A missing color also becomes "000000".
						if (msg.getString("textColor").contains("#")) {
							((TextMessage)message).setTextColor("000000");	
						} else {
							((TextMessage)message).setTextColor(msg.getString("textColor"));
						}
					} else {
						((TextMessage)message).setTextColor("000000");
					}
					message.setTimestamp(msg.getString("timestamp"));
					message.setMessageId(msg.getString("messageId"));
					message.setFromUserAvatar(fromJsonObject.getString("avatar"));
					message.setFromUserId(fromUserId);
					message.setFromAliasId(fromUserAlias);
					message.setFromUserName(fromJsonObject.getString("fullname"));
					message.setType(messageType);
					// Each parsed message starts with status 0.
					message.setStatus(0);
					messages.add(message);
				} else if(TextUtils.equals(messageType, "add_user") || TextUtils.equals(messageType, "kick_user")) {
					message = new TextMessage();
					((TextMessage)message).setText(msg.getString("text"));
					message.setType(messageType);
					message.setTimestamp(msg.getString("timestamp"));
					if (msg.has("messageId")) {
						message.setMessageId(msg.getString("messageId"));
					}
					message.setStatus(0);
					messages.add(message);
				} else if (TextUtils.equals(messageType, "sticky")) {
					// The emojiId is passed to the StickerMessage constructor, not set afterwards.
					message = new StickerMessage(msg.getString("emojiId"));
					message.setType(messageType);
					message.setTimestamp(msg.getString("timestamp"));
					message.setMessageId(msg.getString("messageId"));
					message.setFromUserAvatar(fromJsonObject.getString("avatar"));
					message.setFromUserId(fromUserId);
					message.setFromAliasId(fromUserAlias);
					message.setFromUserName(fromJsonObject.getString("fullname"));
					message.setStatus(0);
					messages.add(message);
				} else if (TextUtils.equals(messageType, "image")) {
					message = new ImageMessage();
					// attachmentId, height and width are optional for images, while thumb and url
					// are required.
					if (msg.has("attachmentId")) {
						((ImageMessage)message).setAttachmentId(msg.getString("attachmentId"));
					}
					if (msg.has("height")) {
						((ImageMessage)message).setHeight(msg.getInt("height"));
					}
					if (msg.has("width")) {
						((ImageMessage)message).setWidth(msg.getInt("width"));
					}
					((ImageMessage)message).setThumb(msg.getString("thumb"));
					((ImageMessage)message).setUrl(msg.getString("url"));
					message.setType(messageType);
					message.setMessageId(msg.getString("messageId"));
					message.setTimestamp(msg.getString("timestamp"));
					message.setFromUserAvatar(fromJsonObject.getString("avatar"));
					message.setFromUserId(fromUserId);
					message.setFromAliasId(fromUserAlias);
					message.setFromUserName(fromJsonObject.getString("fullname"));
					message.setStatus(0);
					messages.add(message);
				} else if (TextUtils.equals(messageType, "voice")) {
					// Voice messages require attachmentId, url and a numeric length read as a
					// long.
					message = new VoiceMessage();
					((VoiceMessage)message).setAttachmentId(msg.getString("attachmentId"));
					((VoiceMessage)message).setUrl(msg.getString("url"));
					message.setType(messageType);
					message.setMessageId(msg.getString("messageId"));
					message.setTimestamp(msg.getString("timestamp"));
					message.setFromUserAvatar(fromJsonObject.getString("avatar"));
					message.setFromUserId(fromUserId);
					message.setFromAliasId(fromUserAlias);
					message.setFromUserName(fromJsonObject.getString("fullname"));
					((VoiceMessage)message).setLength(msg.getLong("length"));
					message.setStatus(0);
					messages.add(message);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return messages;
	}
	
	/**
	 * The entity is created before anything is read, so this never returns null. A missing "data"
	 * gives a blank entity, and a later failure returns one filled up to the failing key.
	 */
	public static TopicEntity parseTopic(JSONObject topicData){
		TopicEntity topicEntity = null;
		try {
			topicEntity = new TopicEntity();
			JSONObject resultObject = topicData.getJSONObject("data");
			
			String topicId = resultObject.getString("topicId");
			String name = resultObject.getString("name");
			String image = resultObject.getString("image");
			// Notifications default to on when the key is absent.
			if (resultObject.has("notification")) {
				topicEntity.setNotification(resultObject.getBoolean("notification"));
			} else {
				topicEntity.setNotification(true);
			}
			String type = resultObject.getString("type");
			String pathPub = resultObject.getString("pathPub");
			int qos = resultObject.getJSONObject("options").getInt("qos");
			
			JSONObject creatorObject, gameObject, aliasObject;
			
			topicEntity.setImage(image);
			topicEntity.setName(name);
			topicEntity.setPathPub(pathPub);
			topicEntity.setQos(qos);
			topicEntity.setTopicId(topicId);
			topicEntity.setType(type);
			
			// subType, creator, pathSub, game and alias are optional. Once an optional object is
			// present, every key read from it is required.
			if (resultObject.has("subType")) {
				topicEntity.setSubType(resultObject.getString("subType"));
			}
			
			if (resultObject.has("creator")) {
				creatorObject = resultObject.getJSONObject("creator");
				topicEntity.setCreatorId(creatorObject.getString("userId"));
				topicEntity.setCreatorAvatar(creatorObject.getString("avatar"));
				topicEntity.setCreatorName(creatorObject.getString("fullname"));
			}
			
			if (resultObject.has("pathSub")) {
				topicEntity.setPathSub(resultObject.getString("pathSub"));
			}
			
			if (resultObject.has("game")) {
				gameObject = resultObject.getJSONObject("game");
				// The game's bundleId is stored as its package name.
				topicEntity.setGamePackageName(gameObject.getString("bundleId"));
				topicEntity.setGameIcon(gameObject.getString("icon"));
				topicEntity.setGameId(gameObject.getString("gameId"));
				topicEntity.setGameName(gameObject.getString("name"));
			}
			
			if (resultObject.has("alias")) {
				aliasObject = resultObject.getJSONObject("alias");
				topicEntity.setAliasName(aliasObject.getString("alias"));
				topicEntity.setAliasId(aliasObject.getString("aliasId"));
				topicEntity.setAliasAvatar(aliasObject.getString("avatar"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topicEntity;
	}
	
	/**
	 * Parses {@link UserEntity} list from json data
	 * @param result
	 * @return
	 */
	public static ArrayList<UserEntity> parseUserEntities(JSONObject result){
		// Only avatar and fullname are required. When level is absent it is left unset here,
		// unlike parsePeople, which falls back to 1.
		ArrayList<UserEntity> userEntities = new ArrayList<UserEntity>();
		try {
			JSONObject resultObject = result.getJSONObject("data");
			JSONArray users = resultObject.getJSONArray("users");
			int size = users.length();
			for (int i = 0; i < size; i++) {
				UserEntity userEntity = new UserEntity();
				JSONObject userObject = users.getJSONObject(i);
				userEntity.setAvatar(userObject.getString("avatar"));
				userEntity.setDisplayName(userObject.getString("fullname"));
				if (userObject.has("userId")) {
					userEntity.setUserId(userObject.getString("userId"));
				}
				if (userObject.has("aliasId")) {
					userEntity.setAliasId(userObject.getString("aliasId"));
				}
				if (userObject.has("role")) {
					userEntity.setRole(userObject.getString("role"));
				}
				if (userObject.has("level")) {
					userEntity.setLevel(userObject.getInt("level"));
				}
				
				userEntities.add(userEntity);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userEntities;
	}
	
	
	/**
	 * Each pack needs icon, stickerId, name and an emojis array of objects with emojiId and url.
	 */
	public static List<StickerPack> parseStickerPacks(JSONObject result){
		List<StickerPack> stickerPacks = new ArrayList<StickerPack>();
		try {
			JSONObject resultObject = result.getJSONObject("data");
			JSONArray stickerArray = resultObject.getJSONArray("stickers");
			int stickerCount = stickerArray.length();
			for (int i = 0; i < stickerCount; i++) {
				StickerPack stickerPack = new StickerPack();
				JSONObject stickerPackObject = stickerArray.getJSONObject(i);
				stickerPack.setTabIcon(stickerPackObject.getString("icon"));
				stickerPack.setStickerPackId(stickerPackObject.getString("stickerId"));
				stickerPack.setName(stickerPackObject.getString("name"));
				
				JSONArray emojis = stickerPackObject.getJSONArray("emojis");
				int emojiCount = emojis.length();
				ArrayList<Sticker> stickers = new ArrayList<Sticker>();
				for (int j = 0; j < emojiCount; j++) {
					JSONObject emojiObject = emojis.getJSONObject(j);
					Sticker sticker = new Sticker();
					sticker.setStickerId(emojiObject.getString("emojiId"));
					sticker.setStickerUrl(emojiObject.getString("url"));
					stickers.add(sticker);
				}
				// The pack is attached only after its whole emoji loop succeeds. A bad emoji
				// therefore drops its entire pack and all later packs, while earlier packs are
				// kept.
				stickerPack.setStickers(stickers);
				stickerPacks.add(stickerPack);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return stickerPacks;
	}
	
	
	public static Subscription parseSubscription(JSONObject result){
		// Created up front, so the result is non-null even when "data" is missing.
		Subscription socket = null;
		try {
			socket = new Subscription();
			JSONObject resultObject = result.getJSONObject("data");
			JSONObject willObject = resultObject.getJSONObject("will");
			// will field of object
			String willTopic = willObject.getString("topic");
			String willPayload = willObject.getString("payload");
			int willQos = willObject.getInt("qos");
			Subscription.Will will = new Subscription.Will();
			will.topic = willTopic;
			will.payload = willPayload;
			will.qos = willQos;
			
			// socket info
			String host = resultObject.getString("host"); 
			int port = resultObject.getInt("port");
			
			// topics of object
			JSONArray topicsJsonArray = resultObject.getJSONArray("subscriptions");
			ArrayList<Subscription.SubscribeTopic> topics = new ArrayList<Subscription.SubscribeTopic>();
			JSONObject topicJson;
			int topicCount = topicsJsonArray.length();
			Subscription.SubscribeTopic topic;
			// Each entry in "subscriptions" needs a topic name and a qos.
			for (int i = 0; i < topicCount; i++) {
				topicJson = topicsJsonArray.getJSONObject(i);
				topic = new Subscription.SubscribeTopic();
				topic.topicName = topicJson.getString("topic");
				topic.qos = topicJson.getInt("qos");
				topics.add(topic);
			}
			
			String clientId = resultObject.getString("clientId");
			JSONObject authObject = resultObject.getJSONObject("auth");
			String username = authObject.getString("username");
			String password = authObject.getString("password");
			
			// Fields are assigned only after every value above has been read. A failure earlier
			// therefore returns a Subscription with none of them set.
			socket.clientId = clientId;
			socket.host = host;
			socket.port = port;
			socket.password = password;
			socket.will = will;
			socket.topics = topics;
			socket.username = username;
			// encrypt is read last. If it is missing, the other fields are already set and only
			// encrypt stays unset.
			socket.encrypt = resultObject.getString("encrypt");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return socket;
	}
}
