// Stand-in for UltiCloud, the panel's API and agent gateway, on one local port: plain HTTP (the device login,
// see DeviceLogin) and the agent WebSocket at GET /v1/agent (bearer check against the credentials it minted,
// hello -> welcome, ping -> pong, acks for reliable events, player.link.create -> player.link.created, downlink
// frames from its console, a credential it sends in credential.rotate admitted for that server) and, when it is
// given a folder of module jars, the module catalogue (see Catalogue). It prints every frame it receives and keeps
// everything in memory only.
package standin.ulticloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

public final class UltiCloudStandIn {

    static final SecureRandom RANDOM = new SecureRandom();

    private static final String CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /** The welcome's limits, keyed by the agent's CloudLimits names, at UltiCloud's defaults. */
    private static final Object[][] LIMITS = {{"maxFrameBytes", 1048576}, {"outboxMax", 1000},
            {"commandDedupeMax", 1000}, {"commandDedupeTtlSeconds", 86400}, {"logBatchMaxLines", 100},
            {"logBurst", 200}, {"logLineMaxBytes", 4096}, {"logRatePerSec", 50}, {"fileMaxBytes", 524288},
            {"commandOutputMaxBytes", 65536}};

    /** The frame types the gateway acks: the agent keeps them buffered until then. */
    private static final Set<String> RELIABLE = Set.of("player.join", "player.leave");

    /** The ways a player can prove a link, as the contract names them. */
    private static final Set<String> LINK_PROOFS = Set.of("in_game_session", "linked_web_account", "web_registration");

    /** A player link's URL lives ten minutes. */
    private static final long LINK_EXPIRES_MILLIS = 600_000L;

    private final Consumer<String> out;
    /** The HTTP handlers by path prefix; the agent upgrade is answered before them. */
    private final Map<String, Function<IHTTPSession, Response>> routes = new LinkedHashMap<>();
    /** The credentials it minted, by secret. */
    private final Map<String, Minted> credentials = new ConcurrentHashMap<>();
    private final Set<Gateway> sockets = ConcurrentHashMap.newKeySet();
    private final DeviceLogin deviceLogin = new DeviceLogin(this);
    private Server server;

    /** A stand-in that prints its lines to {@code out}. */
    public UltiCloudStandIn(Consumer<String> out) {
        this.out = out;
        routes.put("/v1/device", deviceLogin::serve);
    }

    /** Binds 127.0.0.1 on {@code port} (0 for any free one) and returns the bound port. */
    public int start(int port) throws IOException {
        server = new Server(port);
        // No socket timeout: an agent socket is quiet between heartbeats.
        server.start(0, true);
        return server.getListeningPort();
    }

    /**
     * Serves the module catalogue of the jars in {@code folder}, with {@code frameworkVersion} (null for none)
     * as the newest UltiTools release; call before {@link #start(int)}.
     */
    public void serveCatalogue(File folder, String frameworkVersion) throws IOException {
        routes.put(Catalogue.PATH, new Catalogue(folder, frameworkVersion, this)::serve);
    }

    public void stop() {
        server.stop();
    }

    /**
     * Runs one console line: {@code approve|deny <userCode>} or {@code send <type> [<replyTo>] <json-payload>}, the
     * replyTo being the ULID of the frame answered.
     */
    public void console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "":
                return;
            case "approve":
            case "deny":
                if (words.length == 2) {
                    deviceLogin.decide(words[1], words[0].equals("approve"));
                    return;
                }
                break;
            case "send":
                String[] reply = line.trim().split("\\s+", 4);
                if (reply.length == 4 && reply[2].matches("[0-9A-HJKMNP-TV-Z]{26}")) {
                    sendDownlink(reply[1], reply[2], reply[3]);
                    return;
                }
                if (words.length == 3) {
                    sendDownlink(words[1], null, words[2]);
                    return;
                }
                break;
            default:
                break;
        }
        print("Usage: approve <userCode> | deny <userCode> | send <type> [<replyTo>] <json-payload>");
    }

    /**
     * Serves until its input ends: {@code [port] [--catalogue <folder>] [--framework <version>]}, port 0 or none
     * for any free port, the catalogue of the jars in the folder with the UltiTools release named by
     * {@code --framework}.
     */
    public static void main(String[] args) throws IOException {
        UltiCloudStandIn standIn = new UltiCloudStandIn(System.out::println);
        int port = 0;
        File catalogue = null;
        String framework = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--catalogue") && i + 1 < args.length) {
                catalogue = new File(args[++i]);
            } else if (args[i].equals("--framework") && i + 1 < args.length) {
                framework = args[++i];
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        if (catalogue != null) {
            standIn.serveCatalogue(catalogue, framework);
        }
        port = standIn.start(port);
        standIn.print("UltiCloud stand-in listening on http://127.0.0.1:" + port
                + " (set ulticloud.api-url in plugins/UltiTools/config.yml to it)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            standIn.console(line);
        }
        standIn.stop();
    }

    void print(String line) {
        out.accept(line);
    }

    /** Mints a credential for a newly linked server: a ucs_ secret with a ULID credentialId and serverId. */
    Minted mint(String serverName) {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        Minted minted = new Minted("ucs_" + Base64.getUrlEncoder().withoutPadding().encodeToString(secret),
                ulid(), ulid(), serverName);
        credentials.put(minted.credential, minted);
        print("minted credential " + minted.credentialId + " for server " + minted.serverId
                + " (" + serverName + ")");
        return minted;
    }

    static String ulid() {
        char[] text = new char[26];
        long time = System.currentTimeMillis();
        for (int i = 9; i >= 0; i--) {
            text[i] = CROCKFORD.charAt((int) (time & 31));
            time >>>= 5;
        }
        for (int i = 10; i < 26; i++) {
            text[i] = CROCKFORD.charAt(RANDOM.nextInt(32));
        }
        return new String(text);
    }

    static Response json(Status status, JsonObject body) {
        return NanoWSD.newFixedLengthResponse(status, "application/json", body.toString());
    }

    /** The API's error shape: {@code {"error":{"code","message"}}}. */
    static Response error(Status status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return json(status, body);
    }

    /** The request body as a JSON object, or null when it is missing or not one. */
    static JsonObject readJson(IHTTPSession session) {
        try {
            byte[] body = session.getInputStream().readNBytes(
                    Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0")));
            JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    private Minted bearer(IHTTPSession session) {
        String authorization = session.getHeaders().get("authorization");
        return authorization == null || !authorization.startsWith("Bearer ") ? null
                : credentials.get(authorization.substring("Bearer ".length()));
    }

    private void sendDownlink(String type, String replyTo, String payloadText) {
        JsonElement payload;
        try {
            payload = JsonParser.parseString(payloadText);
        } catch (RuntimeException e) {
            payload = null;
        }
        if (payload == null || !payload.isJsonObject()) {
            print("the payload is not a JSON object: " + payloadText);
            return;
        }
        if (sockets.isEmpty()) {
            print("no agent is connected");
        }
        String rotated = string(payload.getAsJsonObject(), "credential");
        for (Gateway socket : sockets) {
            if (type.equals("credential.rotate") && rotated != null) {
                // The rotated credential gets in for the same server from now on; the old one stays valid too.
                credentials.put(rotated, new Minted(rotated, string(payload.getAsJsonObject(), "credentialId"),
                        socket.minted.serverId, socket.minted.serverName));
            }
            socket.frame(type, replyTo, payload.getAsJsonObject());
        }
    }

    /** One credential it minted, with the server it is bound to. */
    static final class Minted {
        final String credential;
        final String credentialId;
        final String serverId;
        final String serverName;

        Minted(String credential, String credentialId, String serverId, String serverName) {
            this.credential = credential;
            this.credentialId = credentialId;
            this.serverId = serverId;
            this.serverName = serverName;
        }
    }

    private final class Server extends NanoWSD {

        Server(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String path = session.getUri();
            if (path.equals("/v1/agent")) {
                // The bearer is checked before the upgrade, so a refused credential gets a plain 401.
                return bearer(session) == null
                        ? error(Status.UNAUTHORIZED, "invalid_credential", "The credential is not valid.")
                        : super.serve(session);
            }
            for (Map.Entry<String, Function<IHTTPSession, Response>> route : routes.entrySet()) {
                if (path.equals(route.getKey()) || path.startsWith(route.getKey() + "/")) {
                    return route.getValue().apply(session);
                }
            }
            return error(Status.NOT_FOUND, "not_found", "No such endpoint: " + path);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession session) {
            return new Gateway(session, bearer(session));
        }
    }

    /** One agent connection, bound to the server of the credential it presented. */
    private final class Gateway extends NanoWSD.WebSocket {

        private final Minted minted;
        /** The address the agent reached the gateway at, which the link URLs name. */
        private final String host;
        private boolean welcomed;
        private volatile String closedBy;

        Gateway(IHTTPSession session, Minted minted) {
            super(session);
            this.minted = minted;
            this.host = session.getHeaders().get("host");
        }

        @Override
        protected void onOpen() {
            sockets.add(this);
            print("agent connected: server " + minted.serverId + " with credential " + minted.credentialId);
        }

        @Override
        protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
            sockets.remove(this);
            print("agent disconnected: " + (closedBy != null ? closedBy : code + " " + reason));
        }

        /** Notes the close the agent sent, which nanohttpd does not hand on to onClose. */
        @Override
        protected void debugFrameReceived(NanoWSD.WebSocketFrame frame) {
            if (frame instanceof NanoWSD.WebSocketFrame.CloseFrame) {
                NanoWSD.WebSocketFrame.CloseFrame close = (NanoWSD.WebSocketFrame.CloseFrame) frame;
                closedBy = close.getCloseCode() + " " + close.getCloseReason();
            }
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame message) {
            String text = message.getTextPayload();
            print("<- " + text);
            if ("ping".equals(text)) {
                sendText("pong");
                return;
            }
            JsonObject frame;
            try {
                frame = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            String type = string(frame, "type");
            String id = string(frame, "id");
            if ("hello".equals(type) && !welcomed) {
                welcomed = true;
                frame("welcome", id, welcome(frame.getAsJsonObject("payload")));
            } else if (RELIABLE.contains(type) && id != null) {
                JsonArray ids = new JsonArray();
                ids.add(id);
                JsonObject ack = new JsonObject();
                ack.add("ids", ids);
                frame("ack", null, ack);
            } else if ("player.link.create".equals(type) && id != null) {
                frame("player.link.created", id, linkCreated(frame.getAsJsonObject("payload")));
            }
        }

        /** A link URL for the player, accepting the offered proofs the contract knows. */
        private JsonObject linkCreated(JsonObject create) {
            JsonArray accepted = new JsonArray();
            JsonElement offered = create == null ? null : create.get("offeredProofs");
            if (offered != null && offered.isJsonArray()) {
                for (JsonElement proof : offered.getAsJsonArray()) {
                    if (proof.isJsonPrimitive() && LINK_PROOFS.contains(proof.getAsString())) {
                        accepted.add(proof);
                    }
                }
            }
            JsonObject answer = new JsonObject();
            if (accepted.isEmpty()) {
                answer.addProperty("status", "error");
                answer.addProperty("code", "link_not_permitted");
                answer.addProperty("message", "None of the offered proofs is one UltiCloud accepts.");
                return answer;
            }
            byte[] token = new byte[24];
            RANDOM.nextBytes(token);
            JsonObject data = new JsonObject();
            data.addProperty("url", "https://" + host + "/link#ucl_"
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(token));
            data.addProperty("expiresAt", System.currentTimeMillis() + LINK_EXPIRES_MILLIS);
            data.add("acceptedProofs", accepted);
            answer.addProperty("status", "ok");
            answer.add("data", data);
            return answer;
        }

        /** Accepts every capability the hello declared, and sets the limits and the gateway's clock. */
        private JsonObject welcome(JsonObject hello) {
            JsonObject limits = new JsonObject();
            for (Object[] limit : LIMITS) {
                limits.addProperty((String) limit[0], (Integer) limit[1]);
            }
            JsonElement declared = hello == null ? null : hello.get("capabilities");
            JsonObject welcome = new JsonObject();
            welcome.addProperty("protocol", 2);
            welcome.addProperty("serverId", minted.serverId);
            welcome.add("accepted", declared != null && declared.isJsonArray() ? declared : new JsonArray());
            welcome.add("limits", limits);
            welcome.addProperty("serverTime", System.currentTimeMillis());
            return welcome;
        }

        /** Sends one protocol-2 frame with a fresh ULID id and the current time. */
        void frame(String type, String replyTo, JsonObject payload) {
            JsonObject frame = new JsonObject();
            frame.addProperty("v", 2);
            frame.addProperty("id", ulid());
            frame.addProperty("type", type);
            frame.addProperty("ts", System.currentTimeMillis());
            if (replyTo != null) {
                frame.addProperty("replyTo", replyTo);
            }
            frame.add("payload", payload);
            sendText(frame.toString());
        }

        private void sendText(String text) {
            try {
                send(text);
                print("-> " + text);
            } catch (IOException e) {
                print("could not send to the agent: " + e);
            }
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
            // The agent's heartbeat is the ping text frame; control-frame pongs carry nothing.
        }

        @Override
        protected void onException(IOException exception) {
            print("agent socket error: " + exception);
        }
    }
}
