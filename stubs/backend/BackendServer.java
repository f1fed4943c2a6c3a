/*
 * Stand-in for the SDK's backend API (GetSocial.API). A small in-memory server for the tests and
 * the start example, run on this machine only; it is not part of the SDK.
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's backend: sessions, games (provisioned on first use), users and their
 * provider links, follows, activities and comments, likes, notifications, saves, invites, push
 * registrations and requests, uploaded images. Every answer is computed from earlier requests.
 * Requests carry "guid:secret" credentials in the X-GetSocial-Session, -Game and -User headers
 * (see authorize); errors answer {"error": {"code", "message"}} with the HTTP status as code.
 * Paths are the ones the SDK's operations send, with the JSON shapes their readers expect.
 */
public class BackendServer {

    /** Paths whose answers are inferred from how the SDK's operations read them. */
    static final String[] INFERRED = {
        "POST sessions",
        "DELETE sessions/{S}",                                  // unbinds the user; the session stays
        "PUT users/{U}/providers/{provider}",
        "GET users/{U}",
        "GET users/{U}/followers",                              // ?offset&limit
        "GET users/{U}/following",                              // ?offset&limit
        "GET activities/{A}/likers",                            // ?offset&limit
        "POST users/{U}/followers",
        "DELETE users/{U}/followers",
        "GET games/{G}/users/{U}/friends/{provider}/summary",
        "GET providers/{provider}/users/{id}",
        "POST targets/{T}/activities",
        "GET targets/{T}/activities",                           // ?offset&limit&tags
        "GET activities/{A}",
        "POST activities/{A}/likes",
        "DELETE activities/{A}/likes",
        "GET users/{U}/notifications",                          // ?offset&limit
        "PUT notifications/{N}",
        "GET users/{U}/notifications_summary",
        "GET games/{G}/users/{U}/saves",                        // default slot
        "GET games/{G}/users/{U}/saves/{id}",
        "PUT games/{G}/users/{U}/saves",                        // default slot
        "PUT games/{G}/users/{U}/saves/{id}",
        "POST games/{G}/invites_received",
        "PUT users/{U}/push_registration",
        // GET http://127.0.0.1:PORT/images/{id}.jpg, outside the API base, no credentials
    };

    /** Paths read off the SDK code. */
    static final String[] FROM_CODE = {
        "GET games/{G}/for_session",
        "PUT sessions/{S}/providers/{provider}",
        "GET games/{G}/users/{U}/friends/{provider}",
        "POST uploadavatar",
        "POST uploadActivityImage",
        "POST pushnotifications",
    };

    private static final String API_PATH = "/api/v24/";
    private static final String IMAGES_PATH = "/images/";
    private static final int PAGE = 25;

    private final HttpServer server;
    /**
     * All games, sessions, users, activities, notifications, saves and images live only in these
     * in-memory maps, so everything is lost when the process stops, unlike the GetSocial service,
     * which keeps its data between runs.
     */
    private final Map<String, Game> games = new HashMap<>();
    private final Map<String, Sess> sessions = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    /** provider + "/" + provider user id -> user guid. */
    private final Map<String, String> links = new HashMap<>();
    private final Map<String, Act> acts = new LinkedHashMap<>();
    private final Map<String, Note> notes = new LinkedHashMap<>();
    /** game/user/slot id -> saved string. */
    private final Map<String, String> saves = new HashMap<>();
    private final Map<String, String> imageTypes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<JSONObject> invites = new ArrayList<>();
    private final List<JSONObject> pushes = new ArrayList<>();

    private static final class Game {
        final String guid;
        String secret;
        Game(String guid, String secret) { this.guid = guid; this.secret = secret; }
    }

    private static final class Sess {
        final String guid = id(), secret = id();
        String game, user;
    }

    private static final class User {
        final String guid = id(), salt = id(), password = id();
        String displayName, avatar = "", analyticsUserId, pushRegistration;
        final Map<String, String> providerIds = new HashMap<>();
        final Map<String, JSONObject> info = new HashMap<>();
        final LinkedHashSet<String> followers = new LinkedHashSet<>(), following = new LinkedHashSet<>();
        /** Games this user authenticated in (friends are looked up per game). */
        final LinkedHashSet<String> games = new LinkedHashSet<>();
    }

    /** An activity; a comment is an activity whose target is another activity (its parent). */
    private static final class Act {
        final String guid = id();
        String game, target, parent, owner, text, tags;
        long date;
        JSONArray imageList;
        final LinkedHashSet<String> likers = new LinkedHashSet<>();
    }

    private static final class Note {
        final String guid = id();
        String recipient, type, origin, subject, status = "0";
        long date;
    }

    /** One request: its route arguments, body, query and credentials. */
    private static final class Call {
        String method;
        String[] args;
        JSONObject body;
        Map<String, String> query;
        Sess session;
        Game game;
        User user;
        int status = 200;
    }

    private static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    private BackendServer(int port) throws IOException {
        // Binds only to the loopback address, so only clients on this machine can reach it, unlike
        // the hosted GetSocial API, which the SDK reaches over the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_PATH, this::handleApi);
        server.createContext(IMAGES_PATH, this::handleImage);
        server.start();
    }

    /** Starts a server on the port (0 = a free port). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the SDK is pointed at (system property getsocial.api). */
    public String getApiUrl() {
        return base() + API_PATH.substring(1);
    }

    public void stop() {
        server.stop(0);
    }

    /** Port as the first argument, 8080 by default. */
    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + server.getApiUrl());
        Thread.currentThread().join();
    }

    private String base() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange ex) throws IOException {
        int status;
        JSONObject out;
        try {
            Call c = new Call();
            c.method = ex.getRequestMethod();
            c.query = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            try {
                c.body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new ApiError(400, "body is not a JSON object");
            }
            String path = ex.getRequestURI().getRawPath().substring(API_PATH.length());
            synchronized (this) {
                String route = route(c, path);
                authorize(c, route, ex.getRequestHeaders());
                out = serve(route, c);
            }
            status = c.status;
        } catch (ApiError e) {
            status = e.status;
            out = obj("error", obj("code", e.status, "message", e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            out = obj("error", obj("code", 500, "message", String.valueOf(e)));
        }
        send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET /images/{id}.jpg: the bytes of an uploaded image. */
    private void handleImage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(IMAGES_PATH.length());
        String id = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
        byte[] bytes;
        String type;
        synchronized (this) {
            bytes = images.get(id);
            type = imageTypes.get(id);
        }
        if (bytes == null || !"GET".equals(ex.getRequestMethod())) {
            byte[] err = obj("error", obj("code", 404, "message", "no such image")).toString().getBytes(StandardCharsets.UTF_8);
            send(ex, 404, "application/json; charset=utf-8", err);
        } else {
            send(ex, 200, type, bytes);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Finds the route of the request and puts the decoded path arguments into the call. */
    private static String route(Call c, String path) {
        String[] segs = path.split("/");
        boolean otherMethod = false;
        for (String[] table : new String[][] {FROM_CODE, INFERRED}) {
            for (String route : table) {
                String[] pattern = route.substring(route.indexOf(' ') + 1).split("/");
                if (pattern.length != segs.length) continue;
                List<String> args = new ArrayList<>();
                boolean same = true;
                for (int i = 0; i < pattern.length && same; i++) {
                    if (pattern[i].startsWith("{")) args.add(URLDecoder.decode(segs[i], StandardCharsets.UTF_8));
                    else same = pattern[i].equals(segs[i]);
                }
                if (!same) continue;
                if (!route.startsWith(c.method + " ")) { otherMethod = true; continue; }
                c.args = args.toArray(new String[0]);
                return route;
            }
        }
        throw new ApiError(otherMethod ? 405 : 404, "no such endpoint: " + c.method + " " + path);
    }

    /**
     * Session (401 unless POST sessions), game (provisioned on first use, 403 on a wrong secret;
     * binds the session) and user (the one bound by PUT sessions/{S}/providers/{provider}; a User
     * header that does not match it is 403, as the session itself stays valid, except on those two
     * routes, which start and bind anew).
     */
    private void authorize(Call c, String route, Headers h) {
        String[] session = pair(h.getFirst("X-GetSocial-Session"));
        String[] game = pair(h.getFirst("X-GetSocial-Game"));
        String[] user = pair(h.getFirst("X-GetSocial-User"));
        if (!route.equals("POST sessions")) {
            c.session = session == null ? null : sessions.get(session[0]);
            if (c.session == null || !c.session.secret.equals(session[1])) throw new ApiError(401, "invalid session");
        }
        if (game != null) {
            c.game = provision(game[0], game[1]);
            if (c.session != null) c.session.game = c.game.guid;
        } else if (c.session != null && c.session.game != null) {
            c.game = games.get(c.session.game);
        }
        if (c.session != null && c.session.user != null) c.user = users.get(c.session.user);
        if (user != null && c.session != null && !route.equals("PUT sessions/{S}/providers/{provider}")
                && (c.user == null || !c.user.guid.equals(user[0]) || !sha1(c.user.salt + c.user.password).equals(user[1]))) {
            throw new ApiError(403, "invalid user credentials");
        }
    }

    private Game provision(String guid, String secret) {
        Game g = games.get(guid);
        if (g == null) games.put(guid, g = new Game(guid, secret));
        else if (g.secret == null) g.secret = secret;
        else if (secret != null && !g.secret.equals(secret)) throw new ApiError(403, "wrong game secret");
        return g;
    }

    // ---- endpoints ----

    private JSONObject serve(String route, Call c) {
        String[] a = c.args;
        switch (route) {
            case "POST sessions": {
                Sess s = new Sess();
                if (c.game != null) s.game = c.game.guid;
                sessions.put(s.guid, s);
                c.status = 201;
                return res("sessions/" + s.guid, obj("guid", s.guid, "secret", s.secret));
            }
            case "DELETE sessions/{S}":
                ownSession(c, a[0]).user = null;
                return res("sessions/" + a[0], obj("guid", a[0]));
            case "GET games/{G}/for_session": {
                Game g = provision(a[0], c.game != null && c.game.guid.equals(a[0]) ? c.game.secret : null);
                c.session.game = g.guid;
                return gameInfo(g);
            }
            case "PUT sessions/{S}/providers/{provider}":
                return authenticate(c, ownSession(c, a[0]), a[1]);
            case "PUT users/{U}/providers/{provider}": {
                User me = me(c, a[0]);
                JSONObject info = c.body.optJSONObject("info");
                if (info == null) throw new ApiError(400, "info missing");
                link(me, a[1], info);
                return entity(me, me, false);
            }
            case "GET users/{U}":
                return entity(user(a[0]), c.user, false);
            case "GET users/{U}/followers":
                return entities(user(a[0]).followers, c);
            case "GET users/{U}/following":
                return entities(user(a[0]).following, c);
            case "GET activities/{A}/likers":
                return entities(act(a[0]).likers, c);
            case "POST users/{U}/followers": {
                User me = me(c, null), u = user(a[0]);
                if (u == me) throw new ApiError(400, "cannot follow oneself");
                if (u.followers.add(me.guid)) {
                    me.following.add(u.guid);
                    notify(u.guid, "follow", me, me.guid);
                }
                return entity(u, me, false);
            }
            case "DELETE users/{U}/followers": {
                User me = me(c, null), u = user(a[0]);
                u.followers.remove(me.guid);
                me.following.remove(u.guid);
                return entity(u, me, false);
            }
            case "GET games/{G}/users/{U}/friends/{provider}": {
                List<JSONObject> list = new ArrayList<>();
                for (User f : friends(a[0], a[1], a[2])) {
                    String pid = f.providerIds.get(a[2]);
                    list.add(res("users/" + a[1] + "/friends/" + a[2] + "/" + pid,
                            obj("provider", a[2], "userProviderId", pid, "displayName", f.displayName, "avatar", f.avatar)));
                }
                return obj("data", new JSONArray(list));
            }
            case "GET games/{G}/users/{U}/friends/{provider}/summary":
                return obj("data", obj("count", friends(a[0], a[1], a[2]).size()));
            case "GET providers/{provider}/users/{id}":
                return obj("data", obj("guid", links.get(a[0] + "/" + a[1])));
            case "POST uploadavatar": {
                String url = storeImage(c);
                if (c.user != null) c.user.avatar = url;
                return obj("data", obj("imageURL", url));
            }
            case "POST uploadActivityImage":
                return obj("data", obj("imageURL", storeImage(c)));
            case "POST targets/{T}/activities":
                return post(c, a[0]);
            case "GET targets/{T}/activities": {
                String game = game(c).guid;
                List<String> tags = tags(c.query.get("tags"));
                List<Act> found = new ArrayList<>();
                for (Act act : acts.values()) {
                    if (act.game.equals(game) && act.target.equals(a[0])
                            && (tags.isEmpty() || !Collections.disjoint(tags, tags(act.tags)))) found.add(act);
                }
                Collections.reverse(found);
                List<JSONObject> list = new ArrayList<>();
                for (Act act : page(found, c)) list.add(activity(act, c.user));
                return obj("data", new JSONArray(list));
            }
            case "GET activities/{A}":
                return activity(act(a[0]), c.user);
            case "POST activities/{A}/likes": {
                User me = me(c, null);
                Act act = act(a[0]);
                if (act.likers.add(me.guid)) {
                    if (act.parent == null) notify(act.owner, "like", me, act.guid);
                    else notify(act.owner, "like_comment", me, act.parent);
                }
                return activity(act, me);
            }
            case "DELETE activities/{A}/likes": {
                User me = me(c, null);
                Act act = act(a[0]);
                act.likers.remove(me.guid);
                return activity(act, me);
            }
            case "GET users/{U}/notifications": {
                String u = user(a[0]).guid;
                List<Note> found = new ArrayList<>();
                for (Note n : notes.values()) if (n.recipient.equals(u)) found.add(n);
                Collections.reverse(found);
                List<JSONObject> list = new ArrayList<>();
                for (Note n : page(found, c)) list.add(note(n, c.user));
                return obj("data", new JSONArray(list));
            }
            case "PUT notifications/{N}": {
                Note n = notes.get(a[0]);
                if (n == null) throw new ApiError(404, "no such notification");
                n.status = c.body.optString("status", n.status);
                return note(n, c.user);
            }
            case "GET users/{U}/notifications_summary": {
                String u = user(a[0]).guid;
                int unread = 0;
                for (Note n : notes.values()) if (n.recipient.equals(u) && !"1".equals(n.status)) unread++;
                return obj("data", obj("numberOfUnreadNotifications", unread));
            }
            case "GET games/{G}/users/{U}/saves":
            case "GET games/{G}/users/{U}/saves/{id}": {
                String data = saves.get(a[0] + "/" + a[1] + "/" + (a.length > 2 ? a[2] : ""));
                if (data == null) throw new ApiError(404, "no save");
                return obj("data", data);
            }
            case "PUT games/{G}/users/{U}/saves":
            case "PUT games/{G}/users/{U}/saves/{id}": {
                if (!c.body.has("data")) throw new ApiError(400, "data missing");
                String data = c.body.optString("data");
                saves.put(a[0] + "/" + a[1] + "/" + (a.length > 2 ? a[2] : ""), data);
                return obj("data", data);
            }
            case "POST games/{G}/invites_received": {
                JSONArray ids = c.body.optJSONArray("inviteIds");
                JSONObject invite = obj("provider", c.body.optString("provider"), "inviteIds", ids == null ? new JSONArray() : ids);
                invites.add(obj("game", a[0], "user", c.user == null ? null : c.user.guid, "invite", invite));
                c.status = 201;
                return obj("data", invite);
            }
            case "PUT users/{U}/push_registration": {
                User me = me(c, a[0]);
                me.pushRegistration = c.body.optString("registrationId");
                return obj("data", obj("platform", c.body.optString("platform"), "registrationId", me.pushRegistration));
            }
            case "POST pushnotifications": {
                JSONArray to = c.body.optJSONArray("guid_users");
                int devices = 0;
                for (int i = 0; to != null && i < to.length(); i++) {
                    User u = users.get(to.optString(i));
                    if (u != null && u.pushRegistration != null && !u.pushRegistration.isEmpty()) devices++;
                }
                pushes.add(c.body);
                c.status = 201;
                return obj("data", obj("devices", devices));
            }
            default:
                throw new ApiError(404, "no such endpoint: " + route);
        }
    }

    /** PUT sessions/{S}/providers/{provider}: finds or creates the user linked to (provider, provider user id) and binds the session. */
    private JSONObject authenticate(Call c, Sess s, String provider) {
        JSONObject info = c.body.optJSONObject("info");
        if (info == null) throw new ApiError(400, "info missing");
        String pid = providerUserId(info);
        if (pid == null) throw new ApiError(400, "info has no provider user id");
        String guid = links.get(provider + "/" + pid);
        User u = guid == null ? null : users.get(guid);
        if (u == null) {
            u = new User();
            users.put(u.guid, u);
        }
        link(u, provider, info);
        if (c.body.has("analyticsUserId")) u.analyticsUserId = c.body.optString("analyticsUserId");
        if (c.game != null) u.games.add(c.game.guid);
        s.user = u.guid;
        return entity(u, u, true);
    }

    /** Stores a provider's info for the user; its user id links the provider account to him. */
    private void link(User u, String provider, JSONObject info) {
        String pid = providerUserId(info);
        String old = u.providerIds.get(provider);
        if (old != null) links.remove(provider + "/" + old);
        if (pid != null) {
            u.providerIds.put(provider, pid);
            links.put(provider + "/" + pid, u.guid);
        }
        u.info.put(provider, info);
        String name = info.optString("displayName", info.optString("name", ""));
        if (!name.isEmpty()) u.displayName = name;
        else if (u.displayName == null) u.displayName = pid == null ? u.guid : pid;
        if (!info.optString("avatar").isEmpty()) u.avatar = info.optString("avatar");
    }

    private static String providerUserId(JSONObject info) {
        for (String key : new String[] {"external_user_id", "userId", "id"}) {
            if (info.has(key) && !info.isNull(key)) return info.optString(key);
        }
        return null;
    }

    /** POST targets/{T}/activities: a post to a feed or group, or a comment when the target is an activity. */
    private JSONObject post(Call c, String target) {
        User me = me(c, null);
        Act act = new Act();
        act.game = game(c).guid;
        act.target = target;
        act.parent = acts.containsKey(target) ? target : null;
        act.owner = me.guid;
        act.text = c.body.optString("comment");
        act.tags = c.body.optString("tags");
        JSONArray images = c.body.optJSONArray("imageList");
        act.imageList = images == null ? new JSONArray() : images;
        act.date = System.currentTimeMillis() / 1000;
        acts.put(act.guid, act);
        if (act.parent != null) notify(acts.get(act.parent).owner, "comment", me, act.parent);
        c.status = 201;
        return activity(act, me);
    }

    /** Other users of the game who are linked on the provider. */
    private List<User> friends(String game, String user, String provider) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (!u.guid.equals(user) && u.games.contains(game) && u.providerIds.containsKey(provider)) list.add(u);
        }
        return list;
    }

    private String storeImage(Call c) {
        String url = c.body.optString("base64Image");
        int comma = url.indexOf(";base64,");
        if (!url.startsWith("data:") || comma < 0) throw new ApiError(400, "base64Image is not a base64 data URL");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(url.substring(comma + 8));
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "base64Image is not valid base64");
        }
        String id = id();
        images.put(id, bytes);
        imageTypes.put(id, url.substring(5, comma));
        c.status = 201;
        return base() + IMAGES_PATH.substring(1) + id + ".jpg";
    }

    private void notify(String recipient, String type, User actor, String subject) {
        if (recipient == null || recipient.equals(actor.guid)) return;
        Note n = new Note();
        n.recipient = recipient;
        n.type = type;
        n.origin = actor.guid;
        n.subject = subject;
        n.date = System.currentTimeMillis() / 1000;
        notes.put(n.guid, n);
    }

    // ---- lookups ----

    private Sess ownSession(Call c, String guid) {
        if (!c.session.guid.equals(guid)) throw new ApiError(403, "not the session of this request");
        return c.session;
    }

    /** The signed-in user; when guid is given, it must be his. */
    private static User me(Call c, String guid) {
        if (c.user == null) throw new ApiError(403, "no user signed in");
        if (guid != null && !guid.equals(c.user.guid)) throw new ApiError(403, "not the signed-in user");
        return c.user;
    }

    private static Game game(Call c) {
        if (c.game == null) throw new ApiError(403, "no game for this session");
        return c.game;
    }

    private User user(String guid) {
        User u = users.get(guid);
        if (u == null) throw new ApiError(404, "no such user");
        return u;
    }

    private Act act(String guid) {
        Act act = acts.get(guid);
        if (act == null) throw new ApiError(404, "no such activity");
        return act;
    }

    // ---- resources ----

    private JSONObject gameInfo(Game g) {
        String G = g.guid, name = "Game " + G.substring(0, Math.min(8, G.length())), dev = sha1("developer" + G).substring(0, 20);
        List<JSONObject> providers = new ArrayList<>();
        String[][] kinds = {{"email", "Email", "by email"}, {"sms", "SMS", "by text message"}};
        for (int i = 0; i < kinds.length; i++) {
            providers.add(res("games/" + G + "/invite_providers/" + kinds[i][0], obj("provider", kinds[i][0],
                    "title", obj("en", kinds[i][1]), "description", obj("en", "Invite friends " + kinds[i][2]),
                    "imageUrl", "", "displayOrder", i + 1, "inviteSubject", "", "inviteText", "", "inviteImageUrl", "",
                    "properties", null)));
        }
        return res("games/" + G + "/for_session", obj(
                "game", res("games/" + G + "/basic", obj("guid", G, "displayName", name, "avatar", "", "inviteImage", "",
                        "inviteSubject", obj("en", "Play [APP_NAME] with me"),
                        "inviteText", obj("en", "[USER_NAME] invites you to play [APP_NAME]: [APP_INVITE_URL]"),
                        "inviteUrl", base() + "invites/games/" + G, "sdkDisabled", false, "properties", new JSONObject())),
                "developer", obj("data", res("developers/" + dev + "/basic", obj("guid", dev, "displayName", "Developer of " + name,
                        "avatar", "", "properties", new JSONObject()))),
                "pushNotificationsSummary", res("games/" + G + "/push_notifications_summary",
                        obj("enabled", true, "senderId", String.valueOf(number("sender" + G)))),
                "inviteProviders", obj("data", new JSONArray(providers)),
                "chatSummary", res("games/" + G + "/chat_summary", obj("quickBloxAppId", String.valueOf(number("chat" + G)),
                        "quickBloxAppAuthKey", sha1("key" + G).substring(0, 16),
                        "quickBloxAppSecret", sha1("secret" + G).substring(0, 16), "quickBloxFilter", ""))));
    }

    /** A user as the caller sees him; PUT sessions/{S}/providers/{provider} adds salt and password to the basic data. */
    private JSONObject entity(User u, User caller, boolean secrets) {
        String uri = "users/" + u.guid;
        JSONObject basic = obj("guid", u.guid, "displayName", u.displayName, "avatar", u.avatar,
                "inviteUrl", base() + "invites/users/" + u.guid, "properties", new JSONObject(),
                "numberOfFollowers", u.followers.size(), "numberOfFollowing", u.following.size());
        if (secrets) {
            put(basic, "salt", u.salt);
            put(basic, "password", u.password);
        }
        return res(uri, obj("user", res(uri + "/basic", basic), "relationshipStatus",
                res(uri + "/relationship_status", obj("following", caller != null && u.followers.contains(caller.guid)))));
    }

    private JSONObject entities(LinkedHashSet<String> guids, Call c) {
        List<User> found = new ArrayList<>();
        for (String g : guids) found.add(users.get(g));
        Collections.reverse(found);
        List<JSONObject> list = new ArrayList<>();
        for (User u : page(found, c)) list.add(entity(u, c.user, false));
        return obj("data", new JSONArray(list));
    }

    private static JSONObject basicForLists(User u) {
        return res("users/" + u.guid + "/basic_for_lists", obj("guid", u.guid, "displayName", u.displayName, "avatar", u.avatar));
    }

    private static JSONObject forLists(User u) {
        return res("users/" + u.guid + "/for_lists", obj("user", basicForLists(u)));
    }

    /** An activity as the caller sees it; comments carry no commentsSummary. */
    private JSONObject activity(Act act, User caller) {
        String uri = "activities/" + act.guid;
        int comments = 0;
        for (Act other : acts.values()) if (act.guid.equals(other.parent)) comments++;
        JSONObject data = obj(
                "activity", res(uri + "/basic", obj("guid", act.guid, "text", act.text, "date", act.date,
                        "imageList", act.imageList, "tags", act.tags)),
                "owner", basicForLists(users.get(act.owner)),
                "likesSummary", res(uri + "/likes_summary", obj("numberOfLikes", act.likers.size())),
                "likeStatus", res(uri + "/like_status", obj("liked", caller != null && act.likers.contains(caller.guid))));
        if (act.parent == null) put(data, "commentsSummary", res(uri + "/comments_summary", obj("numberOfComments", comments)));
        return res(uri, data);
    }

    private JSONObject note(Note n, User caller) {
        return res("notifications/" + n.guid, obj(
                "notification", res("notifications/" + n.guid + "/basic",
                        obj("guid", n.guid, "type", n.type, "status", n.status, "created_date", n.date)),
                "origin", forLists(users.get(n.origin)),
                "subject", "follow".equals(n.type) ? forLists(users.get(n.subject)) : activity(acts.get(n.subject), caller)));
    }

    // ---- helpers ----

    private static <T> List<T> page(List<T> list, Call c) {
        int offset = Math.max(0, intParam(c, "offset", 0)), limit = Math.max(0, intParam(c, "limit", PAGE));
        return list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size()));
    }

    private static int intParam(Call c, String name, int fallback) {
        try {
            return c.query.containsKey(name) ? Integer.parseInt(c.query.get(name)) : fallback;
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " is not a number");
        }
    }

    private static List<String> tags(String tags) {
        List<String> list = new ArrayList<>();
        if (tags != null) for (String t : tags.split(",")) if (!t.trim().isEmpty()) list.add(t.trim());
        return list;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) map.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** "guid:secret" -> {guid, secret}; null when the header is absent. */
    private static String[] pair(String header) {
        if (header == null) return null;
        int colon = header.indexOf(':');
        return colon < 0 ? new String[] {header, ""} : new String[] {header.substring(0, colon), header.substring(colon + 1)};
    }

    private static JSONObject res(String uri, JSONObject data) {
        return obj("uri", uri, "data", data);
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String id() {
        char[] chars = new char[20];
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < chars.length; i++) chars[i] = alphabet.charAt(ThreadLocalRandom.current().nextInt(alphabet.length()));
        return new String(chars);
    }

    /** A positive six-digit number derived from the text. */
    private static int number(String text) {
        return 100000 + (int) (Long.parseLong(sha1(text).substring(0, 8), 16) % 900000);
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
