/*
 * Stand-in for the chat service (REST API and XMPP server) that the bundled com.quickblox client
 * talks to; for the tests and the start example, on this machine only. Not part of the SDK.
 */
package quickblox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * Stands in for the chat service the bundled com.quickblox client talks to: its REST API
 * (sessions, sign-in, sign-up, user lookups, and custom objects through {@link CustomObjects}) on
 * 127.0.0.1, and its XMPP server, an embedded Apache Vysper with MUC ("muc." + domain) and offline
 * storage (stored messages go out with an XEP-0203 delay stamp). In memory only. Applications are
 * provisioned on the first session request with their id and auth key; the signature is not
 * checked. Sign-up (and sign-in) makes sure the XMPP account "<user id>-<application id>@<domain>"
 * exists with the user's password.
 */
public class ChatServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern DATA_PATH = Pattern.compile("/data/([^/]+?)(?:/([^/]+?))?\\.json");

    /** A reply: status and a body serialised as JSON (a null body is sent empty). */
    record Reply(int status, Object body) {
        static Reply error(int status, String message) {
            return new Reply(status, Map.of("errors", List.of(message)));
        }
    }

    static class App {
        final String id;
        final String authKey;
        final Map<String, User> users = new LinkedHashMap<>();
        final CustomObjects data = new CustomObjects();

        App(String id, String authKey) {
            this.id = id;
            this.authKey = authKey;
        }
    }

    static class User {
        int id;
        String password;
        long created;
        /** login, full_name and any other user[...] value sent at sign-up (tag_list: groups). */
        final Map<String, String> attributes = new LinkedHashMap<>();
    }

    static class Session {
        App app;
        User user;
    }

    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastUserId;

    private final String domain;
    private HttpServer http;
    private XMPPServer xmpp;
    private AccountManagement accounts;
    private int xmppPort;

    private ChatServer(String domain) {
        this.domain = domain;
    }

    /**
     * Starts both servers; 0 picks a free port. The domain is the system property
     * quickblox.chat.domain, by default "localhost".
     */
    public static ChatServer start(int restPort, int xmppPort) throws Exception {
        ChatServer server = new ChatServer(System.getProperty("quickblox.chat.domain", "localhost"));
        server.startXmpp(xmppPort);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        server.http.createContext("/", server::exchange);
        server.http.start();
        return server;
    }

    public String getRestUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int getXmppPort() {
        return xmppPort;
    }

    public String getDomain() {
        return domain;
    }

    public void stop() {
        http.stop(0);
        xmpp.stop();
    }

    /** Arguments: REST port (8081), XMPP port (5222). */
    public static void main(String[] args) throws Exception {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Integer.parseInt(args[1]) : 5222);
        System.out.println("Chat stand-in: REST " + server.getRestUrl() + ", XMPP 127.0.0.1:" + server.getXmppPort()
                + ", domain " + server.getDomain());
    }

    private void startXmpp(int port) throws Exception {
        // Vysper requires STARTTLS: a self-signed certificate, made by the JDK's keytool.
        File keystore = File.createTempFile("chat-stand-in", ".jks");
        keystore.delete();
        keystore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", "stand-in", "-keypass", "stand-in",
                "-alias", "xmpp", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + domain)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
        registry.add(new MemoryOfflineStorageProvider() {
            @Override
            protected void storeStanza(Stanza stanza) {
                super.storeStanza(StanzaBuilder.createClone(stanza, true, null).startInnerElement("delay", "urn:xmpp:delay")
                        .addAttribute("from", domain).addAttribute("stamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                        .endInnerElement().build());
            }
        });
        accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
        xmpp = new XMPPServer(domain);
        xmpp.setStorageProviderRegistry(registry);
        xmpp.addEndpoint(new Endpoint(port));
        xmpp.setTLSCertificateInfo(keystore, "stand-in");
        xmpp.start();
        xmpp.addModule(new MUCModule("muc"));
        // Vysper's mina 2.0.2 can lose the first bytes a client sends right after a TLS 1.3
        // handshake; its engines are held to TLS 1.2.
        DefaultServerRuntimeContext context = (DefaultServerRuntimeContext) xmpp.getServerRuntimeContext();
        SSLContext tls = context.getSslContext();
        SSLContext tls12 = new SSLContext(new SSLContextSpi() {
            protected void engineInit(KeyManager[] keys, TrustManager[] trust, SecureRandom random) {
            }

            protected SSLSocketFactory engineGetSocketFactory() {
                return tls.getSocketFactory();
            }

            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return tls.getServerSocketFactory();
            }

            protected SSLEngine engineCreateSSLEngine() {
                return tls12(tls.createSSLEngine());
            }

            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return tls12(tls.createSSLEngine(host, port));
            }

            protected SSLSessionContext engineGetServerSessionContext() {
                return tls.getServerSessionContext();
            }

            protected SSLSessionContext engineGetClientSessionContext() {
                return tls.getClientSessionContext();
            }
        }, tls.getProvider(), tls.getProtocol()) {
        };
        context.setTlsContextFactory(() -> tls12);
    }

    /**
     * Vysper's TCP endpoint, on 127.0.0.1. Vysper writes the first stanza after a stream (re)start
     * as the stream opening (XML declaration, no closing tag) by a flag it sets only after the
     * write returns, so a reply written meanwhile by another thread (e.g. <proceed/> or a bind
     * result) went out unclosed and the client waited for it in vain: here the element decides,
     * and only <stream:stream> is written as an opening.
     */
    private class Endpoint implements org.apache.vysper.xmpp.server.Endpoint {
        private final int port;
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        Endpoint(int port) {
            this.port = port;
        }

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        @Override
        public void start() throws IOException {
            DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
            filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            filters.addLast("streamOpening", new IoFilterAdapter() {
                @Override
                public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
                    if (request.getMessage() instanceof StanzaWriteInfo info) {
                        boolean opening = info.getStanza().getName().equals("stream");
                        if (opening != info.isWriteProlog()) {
                            request = new DefaultWriteRequest(new StanzaWriteInfo(info.getStanza(), opening),
                                    request.getFuture(), request.getDestination());
                        }
                    }
                    next.filterWrite(session, request);
                }
            });
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(context);
            acceptor = new NioSocketAcceptor();
            acceptor.setFilterChainBuilder(filters);
            acceptor.setHandler(handler);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress("127.0.0.1", port));
            xmppPort = acceptor.getLocalAddress().getPort();
        }

        @Override
        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }

    private static SSLEngine tls12(SSLEngine engine) {
        engine.setEnabledProtocols(new String[] {"TLSv1.2"});
        return engine;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, List<String>> params = new LinkedHashMap<>();
            parseForm(query, params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            synchronized (this) {
                reply = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("QB-Token"), params);
            }
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        byte[] bytes = reply.body() == null ? new byte[0] : GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String text, Map<String, List<String>> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    private Reply handle(String method, String path, String token, Map<String, List<String>> params) throws Exception {
        String route = method + " " + path;
        if (route.equals("POST /session.json")) {
            return createSession(first(params, "application_id"), first(params, "auth_key"));
        }
        // Tokens stay valid here until DELETE /session.json; the QuickBlox service instead lets a
        // session token lapse after a time without requests.
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            return Reply.error(401, "Token is required");
        }
        switch (route) {
            case "DELETE /session.json":
                sessions.remove(token);
                return new Reply(200, null);
            case "POST /login.json":
                return signIn(session, first(params, "login"), first(params, "password"));
            case "DELETE /login.json":
                session.user = null;
                return new Reply(200, null);
            case "POST /users.json":
                return signUp(session, params);
            case "GET /users.json":
                return findUsers(session, params);
        }
        Matcher data = DATA_PATH.matcher(path);
        if (data.matches()) {
            Integer userId = session.user == null ? null : session.user.id;
            String groups = session.user == null ? null : session.user.attributes.get("tag_list");
            return session.app.data.handle(method, data.group(1), data.group(2), userId, groups, params);
        }
        return Reply.error(404, "Not found: " + route);
    }

    private Reply createSession(String applicationId, String authKey) {
        if (applicationId == null || authKey == null) {
            return Reply.error(422, "application_id and auth_key are required");
        }
        App app = apps.computeIfAbsent(applicationId, id -> new App(id, authKey));
        if (!app.authKey.equals(authKey)) {
            return Reply.error(401, "Unknown application or wrong auth_key");
        }
        Session session = new Session();
        session.app = app;
        String token = String.format("%040x", new BigInteger(160, random));
        sessions.put(token, session);
        return new Reply(201, Map.of("session", Map.of("token", token, "application_id", applicationId, "user_id", 0)));
    }

    private Reply signIn(Session session, String login, String password) throws Exception {
        User user = login == null ? null : session.app.users.get(login);
        if (user == null || !user.password.equals(password)) {
            return Reply.error(401, "Unauthorized");
        }
        ensureXmppAccount(session.app, user);
        session.user = user;
        return new Reply(202, Map.of("user", json(user)));
    }

    private Reply signUp(Session session, Map<String, List<String>> params) throws Exception {
        String login = first(params, "user[login]");
        String password = first(params, "user[password]");
        if (login == null || password == null) {
            return new Reply(422, Map.of("errors", Map.of("login", List.of("and password are required"))));
        }
        if (session.app.users.containsKey(login)) {
            return new Reply(422, Map.of("errors", Map.of("login", List.of("has already been taken"))));
        }
        User user = new User();
        user.id = ++lastUserId;
        user.password = password;
        user.created = System.currentTimeMillis() / 1000;
        Matcher key = Pattern.compile("user\\[(\\w+)\\]").matcher("");
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            if (key.reset(param.getKey()).matches() && !key.group(1).equals("password")) {
                user.attributes.put(key.group(1), param.getValue().get(0));
            }
        }
        ensureXmppAccount(session.app, user);
        session.app.users.put(login, user);
        return new Reply(201, Map.of("user", json(user)));
    }

    private void ensureXmppAccount(App app, User user) throws Exception {
        EntityImpl jid = EntityImpl.parseUnchecked(user.id + "-" + app.id + "@" + domain);
        if (!accounts.verifyAccountExists(jid)) {
            accounts.addUser(jid, user.password);
        }
    }

    /**
     * filter[] = "<type> <field> in <v1,v2,...>" (all filters must hold), then page / per_page
     * over the matches in id order: {"current_page","per_page","total_entries","items":[{"user":..}]}.
     */
    private Reply findUsers(Session session, Map<String, List<String>> params) {
        List<User> matches = new ArrayList<>();
        users:
        for (User user : session.app.users.values()) {
            for (String filter : params.getOrDefault("filter[]", List.of())) {
                String[] parts = filter.split(" ", 4);
                if (parts.length < 4 || !parts[2].equals("in")) {
                    return Reply.error(422, "Unsupported filter: " + filter);
                }
                String value = parts[1].equals("id") ? String.valueOf(user.id) : user.attributes.get(parts[1]);
                if (!List.of(parts[3].split(",")).contains(value)) {
                    continue users;
                }
            }
            matches.add(user);
        }
        int page = Integer.parseInt(params.getOrDefault("page", List.of("1")).get(0));
        // In this stub per_page is used as given, while the QuickBlox users API caps it at 100.
        int perPage = Integer.parseInt(params.getOrDefault("per_page", List.of("10")).get(0));
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(matches.size(), page * perPage); i++) {
            items.add(Map.of("user", json(matches.get(i))));
        }
        return new Reply(200, Map.of("current_page", page, "per_page", perPage, "total_entries", matches.size(),
                "items", items));
    }

    private static Map<String, Object> json(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.putAll(user.attributes);
        json.put("created_at", user.created);
        json.put("updated_at", user.created);
        return json;
    }
}
