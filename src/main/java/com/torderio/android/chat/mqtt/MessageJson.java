/*
 * Builds the JSON strings for outgoing chat messages, with one static method per message kind:
 * text, sticker, voice and image. Each method wraps a "data" object in an envelope whose "type" is
 * "MESSAGE". The data object holds the fields for that kind, a "type" tag naming the kind, a
 * "from" object for the sender, the topic id and the message id. The boolean flag decides whether
 * the sender is identified by alias id or by user id, and "fullname" is added in both cases. A
 * JSONException is printed and swallowed, so callers always get a string back, never null or an
 * exception.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.ObjectId;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageJson {
	/**
	 * Text kind: adds the text and its colour. The sender's name, topic id and message id follow,
	 * in the same order as the other three builders.
	 */
	public static String toTextJson(TextMessage message, String topicId, boolean isAnony) {
		JSONObject json = new JSONObject();
		
		// If a put throws, the fields added before it stay in the output, and anything after it,
		// including the "data" wrapper, is left out of the returned string.
		try {
			json.put("type", "MESSAGE");
			JSONObject jsonData = new JSONObject();
			jsonData.put("text", message.getText());
			jsonData.put("textColor", message.getTextColor());
			jsonData.put("timestamp", message.getTimestamp());
			jsonData.put("type", "text");
			JSONObject jsonFrom = new JSONObject();
			// Exactly one of "aliasId" or "userId" is written, never both, so the receiver has to
			// check which key is present.
			if (isAnony) {
				jsonFrom.put("aliasId", message.getFromAliasId());
			} else {
				jsonFrom.put("userId", message.getFromUserId());
			}
			jsonFrom.put("fullname", message.getFromUserName());
			jsonData.put("from", jsonFrom);
			jsonData.put("topicId", topicId);
			jsonData.put("messageId", message.getMessageId());
			json.put("data", jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	/**
	 * Sticker kind: the sticker id is sent under the key "emojiId", and the data type tag is
	 * "sticky", not "sticker".
	 */
	public static String toStickerJson(StickerMessage message, String topicId, boolean isAnony) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("type", "MESSAGE");
			JSONObject jsonData = new JSONObject();
			jsonData.put("emojiId", message.getStickerId());
			jsonData.put("timestamp", message.getTimestamp());
			jsonData.put("type", "sticky");
			JSONObject jsonFrom = new JSONObject();
			if (isAnony) {
				jsonFrom.put("aliasId", message.getFromAliasId());
			} else {
				jsonFrom.put("userId", message.getFromUserId());
			}
				jsonFrom.put("fullname", message.getFromUserName());
			jsonData.put("from", jsonFrom);
			jsonData.put("topicId", topicId);
			jsonData.put("messageId", message.getMessageId());
			json.put("data", jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	/**
	 * Voice kind: adds the clip length, its url and the attachment id alongside the common fields.
	 */
	public static String toVoiceJson(VoiceMessage message, String topicId, boolean isAnony) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("type", "MESSAGE");
			JSONObject jsonData = new JSONObject();
			jsonData.put("length", message.getLength());
			jsonData.put("url", message.getUrl());
			jsonData.put("attachmentId", message.getAttachmentId());
			jsonData.put("timestamp", message.getTimestamp());
			jsonData.put("type", "voice");
			JSONObject jsonFrom = new JSONObject();
			if (isAnony) {
				jsonFrom.put("aliasId", message.getFromAliasId());
			} else {
				jsonFrom.put("userId", message.getFromUserId());
			}
				jsonFrom.put("fullname", message.getFromUserName());
			jsonData.put("from", jsonFrom);
			jsonData.put("topicId", topicId);
			jsonData.put("messageId", message.getMessageId());
			json.put("data", jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	/**
	 * Image kind: adds the thumbnail, the full url, the attachment id and the pixel width and
	 * height alongside the common fields.
	 */
	public static String toImageJson(ImageMessage message, String topicId, boolean isAnony) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("type", "MESSAGE");
			JSONObject jsonData = new JSONObject();
			jsonData.put("thumb", message.getThumb());
			jsonData.put("url", message.getUrl());
			jsonData.put("attachmentId", message.getAttachmentId());
			jsonData.put("width", message.getWidth());
			jsonData.put("height", message.getHeight());
			jsonData.put("timestamp", message.getTimestamp());
			jsonData.put("type", "image");
			JSONObject jsonFrom = new JSONObject();
			if (isAnony) {
				jsonFrom.put("aliasId", message.getFromAliasId());
			} else {
				jsonFrom.put("userId", message.getFromUserId());
			}
				jsonFrom.put("fullname", message.getFromUserName());
			jsonData.put("from", jsonFrom);
			jsonData.put("topicId", topicId);
			jsonData.put("messageId", message.getMessageId());
			json.put("data", jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	/**
	 * Each call constructs a new ObjectId and returns its hex form, so it gives a new id string on
	 * each call.
	 */
	public static String generateId() {
		return new ObjectId().toHexString();
	}
}
