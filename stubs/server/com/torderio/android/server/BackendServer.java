// Stands in for the SDK's backend (HTTP/JSON API, uploads, strings files), for Google user info and for Twitter's OAuth pages.
package com.torderio.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory backend on a loopback port. {@link #start(String, int)} starts it (the broker's host and
 * port go into the subscription answer; with a port above 0 it records what is published there as
 * chat history); {@link #main(String[])} runs it alone.
 */
public final class BackendServer {
    final HttpServer http;
    final String base, brokerHost;
    final int brokerPort;
    final Path dataDir = Paths.get(System.getProperty("torderio.server.data", "stubs/server/strings"));
    final AtomicInteger ids = new AtomicInteger(1000);
    final Map<String, User> users = new LinkedHashMap<>(), byLogin = new HashMap<>(), byToken = new HashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final Map<String, Map<String, Score>> boards = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileTypes = new HashMap<>(), oauthTokens = new HashMap<>();
    final List<JSONObject> events = new ArrayList<>();
    MqttClient recorder;

    static final class User {
        String userId, username, password, email, fullname, avatar = "", token, social;
        boolean quick;
        int level, vipLevel;
        final java.util.Set<String> follows = new java.util.LinkedHashSet<>();
    }

    static final class Topic {
        String topicId, name, type, creatorId, created;
        final List<String> members = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();
    }

    static final class Score {
        String userId;
        double point;
        long time;
    }

    private BackendServer(String brokerHost, int brokerPort) throws IOException {
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
    }

    public static BackendServer start(String brokerHost, int brokerPort) throws Exception {
        BackendServer s = new BackendServer(brokerHost, brokerPort);
        s.http.start();
        System.setProperty("twitter4j.oauth.requestTokenURL", s.base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", s.base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", s.base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", s.base + "oauth/access_token");
        if (brokerPort > 0) {
            s.recorder = new MqttClient("tcp://" + brokerHost + ":" + brokerPort, "backend-recorder-" + s.http.getAddress().getPort(), new MemoryPersistence());
            s.recorder.setCallback(new MqttCallback() {
                public void connectionLost(Throwable cause) {}
                public void deliveryComplete(IMqttDeliveryToken token) {}
                public void messageArrived(String topic, MqttMessage m) {
                    s.record(new String(m.getPayload(), StandardCharsets.UTF_8));
                }
            });
            // A kept session and reconnects: what is published while the broker restarts is still recorded.
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(false);
            options.setAutomaticReconnect(true);
            options.setMaxReconnectDelay(1000);
            s.recorder.connect(options);
            s.recorder.subscribe("topics/#", 1);
        }
        return s;
    }

    /** Base URL of the API, ending with "/". */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        try {
            if (recorder != null) recorder.disconnect();
        } catch (Exception ignored) {
        }
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Backend replacement at " + s.baseUrl());
    }

    synchronized void record(String payload) {
        try {
            JSONObject msg = new JSONObject(payload).getJSONObject("data");
            Topic t = topics.get(msg.optString("topicId"));
            if (t == null) return;
            JSONObject from = msg.getJSONObject("from");
            User u = users.get(from.optString("userId"));
            from.put("avatar", u != null ? u.avatar : "");
            t.messages.add(msg);
        } catch (JSONException ignored) {
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> parts = new HashMap<>();
            if (ct.startsWith("multipart/form-data")) parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9), p, parts);
            else parseForm(new String(body, StandardCharsets.UTF_8), p);
            if (path.startsWith("files/") || path.startsWith("strings/") || path.startsWith("oauth/")) {
                synchronized (this) {
                    out = raw(ex, path, p);
                }
                if (out == null) {
                    code = 404;
                    out = new byte[0];
                } else {
                    type = ex.getResponseHeaders().getFirst("Content-Type");
                }
            } else {
                synchronized (this) {
                    out = api(path, p, parts).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            out = fail(500, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(ex.getResponseHeaders().containsKey("Location") ? 302 : code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private byte[] raw(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String name = path.substring(path.indexOf('/') + 1);
        if (path.startsWith("files/")) {
            if (name.matches("(sticker|topic)_[\\w-]+") && !files.containsKey(name)) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
                files.put(name, png.toByteArray());
                fileTypes.put(name, "image/png");
            }
            ex.getResponseHeaders().set("Content-Type", fileTypes.getOrDefault(name, "application/octet-stream"));
            return files.get(name);
        }
        if (path.startsWith("strings/")) {
            Path f = dataDir.resolve(name);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            return name.matches("[a-z]+\\.xml") && Files.exists(f) ? Files.readAllBytes(f) : null;
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        String token = p.get("oauth_token");
        switch (name) {
            case "request_token":
                // Any request gets a token, whereas Twitter first checks the request's OAuth
                // signature and consumer key.
                token = "rt" + ids.incrementAndGet();
                oauthTokens.put(token, p.getOrDefault("oauth_callback", ""));
                return ("oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8);
            case "authorize":
                String cb = oauthTokens.get(token);
                if (cb == null) return null;
                // Redirects straight to the callback with a verifier; Twitter instead shows its
                // sign-in page and redirects only after the user allows the app.
                ex.getResponseHeaders().set("Location", cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=v" + token);
                return new byte[0];
            case "access_token":
                String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("oauth_token=\"([^\"]+)\"").matcher(auth);
                token = m.find() ? m.group(1) : token;
                // Only the token has to be known; unlike Twitter, neither the verifier nor the
                // signature is checked, and the user id is the token's hash code, which can be
                // negative.
                if (token == null || !oauthTokens.containsKey(token)) return null;
                return ("oauth_token=at" + token + "&oauth_token_secret=sat" + token + "&user_id=" + token.hashCode() + "&screen_name=tw" + token)
                        .getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private JSONObject api(String path, Map<String, String> p, Map<String, byte[]> parts) throws Exception {
        switch (path) {
            case "auth/register": {
                String name = p.getOrDefault("username", "");
                if (name.isEmpty() || p.getOrDefault("password", "").isEmpty()) return fail(400, "Username and password are required");
                if (byLogin.containsKey("password:" + name)) return fail(409, "Username already taken");
                User u = newUser("password:" + name, name, p.get("fullName"));
                u.password = p.get("password");
                u.email = p.get("email");
                return login(u);
            }
            case "auth/login": {
                User u = byLogin.get("password:" + p.get("username"));
                if (u == null || !u.password.equals(p.get("password"))) return fail(401, "Wrong username or password");
                return login(u);
            }
            case "auth/quick": {
                User u = newUser("quick:" + ids.get(), null, null);
                u.quick = true;
                JSONObject token = new JSONObject().put("access_token", u.token).put("refresh_token", "r" + u.token).put("expires_in", "86400");
                return ok(new JSONArray().put(new JSONObject().put("user_id", u.userId).put("username", u.username).put("token", token)));
            }
            case "auth/facebook": case "auth/google": case "auth/twitter": case "auth/torderio": {
                String token = p.getOrDefault("token", "");
                if (token.isEmpty()) return fail(400, "Token is required");
                User known = byToken.get(token);
                if (known != null) return login(known);
                String key = path + ":" + token;
                User u = byLogin.get(key);
                return login(u != null ? u : newUser(key, null, null));
            }
            case "google/userinfo": {
                String t = p.getOrDefault("access_token", "");
                // Any token is accepted, even an empty one, whereas Google rejects tokens it did
                // not issue. The id, mail and name are derived from the token's hash, so the same
                // token always gives the same person.
                return new JSONObject().put("id", String.valueOf(Math.abs(t.hashCode()))).put("email", "g" + Math.abs(t.hashCode()) + "@mail.test").put("name", "Google " + Math.abs(t.hashCode() % 1000));
            }
            case "translate/detect": {
                String lang = detect(p.getOrDefault("text", ""));
                return ok(new JSONObject().put("detections", new JSONArray().put(new JSONArray().put(new JSONObject().put("language", lang).put("confidence", 1)))));
            }
            case "translate": {
                String target = p.getOrDefault("target", "en"), text = p.getOrDefault("text", "");
                String translated = target.equals(detect(text)) ? text : "[" + target + "] " + text;
                return ok(new JSONObject().put("translations", new JSONArray().put(new JSONObject().put("translatedText", translated))));
            }
            case "track": {
                // One language per strings file served; its name is the file's own "language_name" text, else its code.
                JSONArray langs = new JSONArray();
                java.io.File[] fs = dataDir.toFile().listFiles((d, n) -> n.matches("[a-z]+\\.xml"));
                java.util.Arrays.sort(fs);
                for (java.io.File f : fs) {
                    String code = f.getName().replace(".xml", "");
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("<string>language_name</string>\\s*<string>([^<]+)</string>").matcher(Files.readString(f.toPath()));
                    langs.put(new JSONObject().put("code", code).put("name", m.find() ? m.group(1) : code).put("flag", "").put("data", base + "strings/" + f.getName()));
                }
                return ok(new JSONObject().put("languages", langs).put("gaId", "UA-LOCAL-1"));
            }
            case "game":
                return ok(new JSONObject().put("icon", "").put("gameId", p.getOrDefault("api_key", "game")).put("name", "Game " + p.getOrDefault("api_key", ""))
                        .put("totalPlayer", users.size()).put("totalClan", topics.values().stream().filter(t -> t.type.equals("clan")).count()).put("alias", new JSONObject())
                        .put("dev", new JSONObject().put("userId", users.isEmpty() ? "" : users.keySet().iterator().next())));
        }
        User me = byToken.get(p.getOrDefault("access_token", ""));
        if (path.equals("events")) {
            events.add(new JSONObject().put("userId", me == null ? "" : me.userId).put("kind", p.get("kind")).put("name", p.get("name")));
            return ok(new JSONObject());
        }
        if (me == null) return fail(401, "Invalid access token");
        switch (path) {
            case "auth/logout":
                byToken.remove(me.token);
                return ok(new JSONObject()).put("message", "Logged out");
            case "profile":
                return ok(new JSONObject().put("userId", me.userId).put("useAlias", "").put("defaultAlias", "").put("fullname", me.fullname)
                        .put("avatar", me.avatar).put("level", me.level).put("vipLevel", me.vipLevel).put("totalFollower", followers(me)));
            case "profile/update": {
                JSONObject j = new JSONObject(p.getOrDefault("data", "{}"));
                if (j.has("username") && !j.getString("username").equals(me.username)) {
                    if (byLogin.containsKey("password:" + j.getString("username"))) return fail(409, "Username already taken");
                    byLogin.remove("password:" + me.username);
                    me.username = j.getString("username");
                    byLogin.put("password:" + me.username, me);
                }
                me.password = j.optString("password", me.password);
                if (me.password != null) byLogin.put("password:" + me.username, me);
                me.email = j.optString("email", me.email);
                me.fullname = j.optString("fullname", me.fullname);
                me.quick = false;
                return ok(new JSONObject()).put("message", "Profile updated");
            }
            case "subscriptions": {
                JSONArray subs = new JSONArray().put(new JSONObject().put("topic", "users/" + me.userId).put("qos", 1));
                for (Topic t : topics.values())
                    if (t.members.contains(me.userId)) subs.put(new JSONObject().put("topic", "topics/" + t.topicId).put("qos", 1));
                return ok(subscription(me).put("subscriptions", subs)
                        .put("will", new JSONObject().put("topic", "users/" + me.userId + "/status").put("payload", "offline").put("qos", 1))
                        .put("auth", new JSONObject().put("username", me.userId).put("password", me.token)));
            }
            case "chats": {
                JSONArray arr = new JSONArray();
                for (Topic t : topics.values()) if (t.members.contains(me.userId)) arr.put(topicJson(t, me));
                return ok(new JSONObject().put("cursor", "").put("topics", arr));
            }
            case "chat": {
                Topic t = topics.get(p.get("topicId"));
                if (t == null) return fail(404, "No such chat");
                if (!t.members.contains(me.userId)) return fail(403, "Not a member of this chat");
                return ok(topicJson(t, me));
            }
            case "chat/user": case "chat/alias": {
                User other = users.get(p.get("chatUserId"));
                if (other == null) return fail(404, "No such user");
                String id = me.userId.compareTo(other.userId) < 0 ? me.userId + "-" + other.userId : other.userId + "-" + me.userId;
                Topic t = topics.get(id);
                if (t == null) {
                    t = newTopic(id, "user", me, "");
                    if (!other.userId.equals(me.userId)) t.members.add(other.userId);
                }
                return ok(topicJson(t, me)).put("message", "");
            }
            case "chat/users": {
                Topic t = topics.get(p.get("topicId"));
                if (t == null) return fail(404, "No such chat");
                JSONArray arr = new JSONArray();
                for (String id : t.members) arr.put(person(users.get(id)).put("role", id.equals(t.creatorId) ? "admin" : "member").put("level", users.get(id).level));
                return ok(new JSONObject().put("users", arr));
            }
            case "stickers": {
                JSONArray packs = new JSONArray();
                for (String[] pack : new String[][]{{"smileys", "Smileys"}, {"animals", "Animals"}})
                    packs.put(new JSONObject().put("stickerId", pack[0]).put("name", pack[1]).put("icon", base + "files/sticker_" + pack[0]).put("emojis", emojis(pack[0])));
                return ok(new JSONObject().put("stickers", packs));
            }
            case "stickers/emojis":
                return ok(new JSONObject().put("emojis", emojis(p.getOrDefault("stickerId", "").replaceAll("_\\d+$", ""))));
            case "translate/log":
                return ok(new JSONObject());
            case "players": case "players/search": case "game/players": {
                String q = p.getOrDefault("query", "").toLowerCase();
                JSONArray arr = new JSONArray();
                for (User u : users.values())
                    if (!u.userId.equals(me.userId) && u.fullname.toLowerCase().contains(q))
                        arr.put(person(u).put("aliasNum", "").put("followed", me.follows.contains(u.userId)).put("followedMe", u.follows.contains(me.userId))
                                .put("totalFollower", followers(u)).put("level", u.level));
                JSONObject d = new JSONObject().put("cursor", "").put("total", arr.length()).put("count", arr.length());
                return ok(d.put(path.equals("game/players") ? "users" : "players", arr));
            }
            case "clans": case "clans/search": case "game/clans": {
                JSONArray arr = new JSONArray();
                for (Topic c : topics.values())
                    if (c.type.equals("clan") && c.name.toLowerCase().contains(p.getOrDefault("query", "").toLowerCase())) arr.put(clanJson(c, me));
                JSONObject d = new JSONObject().put("cursor", "").put("total", arr.length()).put("count", arr.length());
                return ok(d.put(path.equals("clans/search") ? "results" : "clans", arr));
            }
            case "photos": {
                // Newest first, in pages of 20 (or the limit asked); the cursor is the next offset.
                List<String> mine = new ArrayList<>();
                for (String id : files.keySet()) if (id.startsWith(me.userId + "-") && fileTypes.get(id).startsWith("image")) mine.add(0, id);
                int to = Math.min(mine.size(), offset(p) + Integer.parseInt(p.getOrDefault("limit", "20")));
                JSONArray arr = new JSONArray();
                for (String id : mine.subList(Math.min(offset(p), to), to))
                    arr.put(new JSONObject().put("photoId", id).put("type", "image").put("thumb", base + "files/" + id).put("url", base + "files/" + id));
                return ok(new JSONObject().put("cursor", String.valueOf(to)).put("count", arr.length()).put("photos", arr));
            }
            case "leaderboards": {
                JSONArray arr = new JSONArray();
                for (Map.Entry<String, Map<String, Score>> b : boards.entrySet())
                    arr.put(new JSONObject().put("leaderboardId", b.getKey()).put("name", b.getKey()).put("image", "").put("pointType", "point")
                            .put("pointUnit", "pts").put("submitType", "best").put("totalPlayer", b.getValue().size()));
                return ok(new JSONObject().put("leaderboards", arr));
            }
            case "leaderboard/players": case "leaderboard/friends":
                return ok(ranking(me, p, path.endsWith("friends")));
            case "score": {
                String key = p.getOrDefault("key", "");
                if (key.isEmpty()) return fail(400, "Score key is required");
                Score s = boards.computeIfAbsent(key, k -> new LinkedHashMap<>()).computeIfAbsent(me.userId, k -> new Score());
                double point = Double.parseDouble(p.getOrDefault("score", "0"));
                if (s.userId == null || point > s.point) {
                    s.userId = me.userId;
                    s.point = point;
                    s.time = Long.parseLong(p.getOrDefault("timestamp", "0"));
                }
                return ok(new JSONObject());
            }
            // The companion app's part: groups, clans, follows, level and VIP.
            case "groups/create": case "clans/create": {
                String name = p.getOrDefault("name", "");
                if (name.isEmpty()) return fail(400, "Name is required");
                List<String> members = p.getOrDefault("members", "").isEmpty() ? List.of() : List.of(p.get("members").split(","));
                for (String id : members) if (!users.containsKey(id)) return fail(404, "No such user " + id);
                boolean clan = path.startsWith("clans");
                Topic t = newTopic((clan ? "clan-" : "group-") + ids.incrementAndGet(), clan ? "clan" : "group", me, name);
                for (String id : members) if (!t.members.contains(id)) t.members.add(id);
                return ok(clan ? clanJson(t, me) : topicJson(t, me));
            }
            case "clans/join": {
                Topic t = topics.get(p.getOrDefault("clanId", ""));
                if (t == null || !t.type.equals("clan")) return fail(404, "No such clan");
                if (!t.members.contains(me.userId)) t.members.add(me.userId);
                return ok(clanJson(t, me));
            }
            case "players/follow": {
                User u = users.get(p.getOrDefault("userId", ""));
                if (u == null || u == me) return fail(404, "No such player");
                me.follows.add(u.userId);
                return ok(person(u).put("followed", true).put("totalFollower", followers(u)));
            }
            case "profile/level":
                me.level = Integer.parseInt(p.getOrDefault("level", String.valueOf(me.level)));
                me.vipLevel = Integer.parseInt(p.getOrDefault("vipLevel", String.valueOf(me.vipLevel)));
                return ok(new JSONObject().put("level", me.level).put("vipLevel", me.vipLevel));
            case "upload": {
                byte[] data = parts.get("file");
                if (data == null) return fail(400, "No file");
                String id = me.userId + "-" + UUID.randomUUID(), kind = p.getOrDefault("type", "image");
                files.put(id, data);
                fileTypes.put(id, kind.equals("voice") ? "audio/3gpp" : "image/png");
                JSONObject d = new JSONObject().put("attachmentId", id).put("url", base + "files/" + id).put("thumb", base + "files/" + id);
                java.awt.image.BufferedImage img = kind.equals("voice") ? null : javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
                return ok(d.put("width", img == null ? 0 : img.getWidth()).put("height", img == null ? 0 : img.getHeight()));
            }
        }
        if (path.startsWith("chat/") && path.endsWith("/history")) {
            Topic t = topics.get(path.substring(5, path.length() - 8));
            if (t == null) return fail(404, "No such chat");
            // Pages of 20, as the SDK pages the messages it stores.
            int limit = Integer.parseInt(p.getOrDefault("limit", "20"));
            List<JSONObject> list = t.messages;
            String before = p.getOrDefault("beforeId", ""), after = p.getOrDefault("afterId", "");
            for (int i = 0; i < list.size(); i++) {
                String id = list.get(i).optString("messageId");
                if (id.equals(before)) list = list.subList(0, i);
                else if (id.equals(after)) {
                    list = list.subList(i + 1, list.size());
                    break;
                }
            }
            JSONArray arr = new JSONArray();
            for (int i = list.size() - 1; i >= Math.max(0, list.size() - limit); i--) arr.put(list.get(i));
            return ok(new JSONObject().put("messages", arr));
        }
        return fail(404, "Unknown endpoint " + path);
    }

    private JSONObject ranking(User me, Map<String, String> p, boolean friends) throws JSONException {
        Map<String, Score> board = boards.getOrDefault(p.getOrDefault("boardId", ""), new HashMap<>());
        long since = System.currentTimeMillis() - ("week".equals(p.get("period")) ? 7L : "month".equals(p.get("period")) ? 30L : 36500L) * 86400000L;
        List<Score> list = new ArrayList<>();
        // Friends: the caller and the players the caller follows.
        for (Score s : board.values()) if (s.time >= since && (!friends || s.userId.equals(me.userId) || me.follows.contains(s.userId))) list.add(s);
        Comparator<Score> byPoint = Comparator.comparingDouble(s -> s.point);
        list.sort("asc".equals(p.get("order")) ? byPoint : byPoint.reversed());
        JSONArray arr = new JSONArray();
        JSONObject mine = new JSONObject();
        // Pages of 20 (the SDK asks for the next page when one comes back full); the cursor is the next offset.
        int from = offset(p), to = Math.min(list.size(), from + 20);
        for (int i = 0; i < list.size(); i++) {
            User u = users.get(list.get(i).userId);
            JSONObject row = person(u).put("aliasNum", "").put("point", (long) list.get(i).point).put("rank", i + 1);
            if (i >= from && i < to) arr.put(row);
            if (u == me) mine = new JSONObject().put("rank", i + 1).put("avatar", u.avatar).put("fullname", u.fullname).put("point", (long) list.get(i).point);
        }
        return new JSONObject().put("count", arr.length()).put("cursor", String.valueOf(to)).put("me", mine).put("players", arr);
    }

    private User newUser(String login, String username, String fullname) {
        User u = new User();
        u.userId = String.valueOf(ids.incrementAndGet());
        u.username = username != null ? username : "guest" + u.userId;
        u.fullname = fullname != null && !fullname.isEmpty() ? fullname : u.username;
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.social = login;
        users.put(u.userId, u);
        byLogin.put(login, u);
        byToken.put(u.token, u);
        return u;
    }

    private Topic newTopic(String id, String type, User creator, String name) {
        Topic t = new Topic();
        t.topicId = id;
        t.type = type;
        t.name = name;
        t.creatorId = creator.userId;
        t.created = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
        t.members.add(creator.userId);
        topics.put(id, t);
        return t;
    }

    private int followers(User u) {
        int n = 0;
        for (User f : users.values()) if (f.follows.contains(u.userId)) n++;
        return n;
    }

    /** The list offset that a cursor names; none is the start. */
    static int offset(Map<String, String> p) {
        String c = p.getOrDefault("cursor", "");
        return c.matches("\\d+") ? Integer.parseInt(c) : 0;
    }

    private JSONObject login(User u) throws JSONException {
        if (!byToken.containsKey(u.token)) {
            u.token = UUID.randomUUID().toString().replace("-", "");
            byToken.put(u.token, u);
        }
        JSONObject torderio = new JSONObject().put("access_token", u.token).put("userId", u.userId).put("expires_in", "86400")
                .put("fullname", u.fullname).put("avatar", u.avatar).put("subscription", subscription(u).put("publicKey", ""));
        JSONObject ralbetec = new JSONObject().put("access_token", "r" + u.token).put("refresh_token", "rr" + u.token).put("expires_in", 86400)
                .put("token_type", "bearer").put("user_id", Integer.parseInt(u.userId));
        return ok(new JSONObject().put("torderio", torderio).put("ralbetec", ralbetec));
    }

    private JSONObject subscription(User u) throws JSONException {
        return new JSONObject().put("host", brokerHost).put("port", brokerPort).put("encrypt", "none").put("clientId", "sdk-" + u.userId);
    }

    private JSONObject person(User u) throws JSONException {
        return new JSONObject().put("userId", u.userId).put("fullname", u.fullname).put("avatar", u.avatar);
    }

    /** A clan as the caller sees it: joined and role from the caller's membership. */
    private JSONObject clanJson(Topic c, User me) throws JSONException {
        boolean in = c.members.contains(me.userId);
        return new JSONObject().put("clanId", c.topicId).put("name", c.name).put("image", base + "files/topic_" + c.topicId).put("totalMember", c.members.size())
                .put("status", "active").put("memberStatus", in ? "joined" : "none").put("role", c.creatorId.equals(me.userId) ? "admin" : in ? "member" : "guest")
                .put("timestamp", c.created).put("creator", new JSONObject().put("userId", c.creatorId));
    }

    private JSONObject topicJson(Topic t, User me) throws JSONException {
        User creator = users.get(t.creatorId);
        JSONObject last = t.messages.isEmpty() ? null : t.messages.get(t.messages.size() - 1);
        // A one-to-one chat is named, for each caller, after its other member.
        String name = t.name;
        if (t.type.equals("user")) {
            name = me.fullname;
            for (String id : t.members) if (!id.equals(me.userId)) name = users.get(id).fullname;
        }
        return new JSONObject().put("topicId", t.topicId).put("name", name).put("image", base + "files/topic_" + t.topicId).put("type", t.type).put("subType", t.type)
                .put("pathPub", "topics/" + t.topicId).put("pathSub", "topics/" + t.topicId).put("notification", true).put("unread", false)
                .put("options", new JSONObject().put("qos", 1)).put("time", last == null ? t.created : last.optString("timestamp"))
                .put("lastMsg", last == null ? new JSONObject() : new JSONObject().put("fullname", last.getJSONObject("from").optString("fullname")).put("text", last.optString("text")))
                .put("creator", new JSONObject().put("userId", creator.userId).put("avatar", creator.avatar).put("fullname", creator.fullname));
    }

    private JSONArray emojis(String pack) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 1; i <= 4; i++) arr.put(new JSONObject().put("emojiId", pack + "_" + i).put("url", base + "files/sticker_" + pack + "_" + i));
        return arr;
    }

    /** Stand-in language detection: accented Latin letters or French function words mean "fr", else "en". */
    static String detect(String text) {
        String t = " " + text.toLowerCase() + " ";
        return t.matches("(?s).*([àâçéèêëîïôûùœ]| le | la | les | est | et | je | vous | une ).*") ? "fr" : "en";
    }

    static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", true).put("errorCode", 0).put("error_code", 0).put("message", "").put("data", data);
    }

    static JSONObject fail(int code, String message) {
        try {
            return new JSONObject().put("status", false).put("errorCode", code).put("error_code", code).put("message", message).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int headStart = pos + sep.length + 2, headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, sep, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headEnd + 4, next - 2 - (headEnd + 4));
            if (m.find()) {
                if (head.contains("filename=")) files.put(m.group(1), content.toByteArray());
                else fields.put(m.group(1), content.toString(StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
