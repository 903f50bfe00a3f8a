// Stand-in for UltiCloud's device login: POST /v1/device/authorize hands out a device code and a user code,
// POST /v1/device/token answers authorization_pending until the code is approved or denied on the stand-in's
// console (which stands in for the confirmation page, GET /v1/device), then the minted credential once.
package standin.ulticloud;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoWSD;

/**
 * Keeps each login in a concurrent map keyed by its random device code. authorize stores the login
 * with a random eight-letter user code and a ten-minute deadline. decide sets the approval from
 * the console, matching an undecided login by user code without regard to case. token polls read
 * that flag and drop the entry once it has expired or been decided, so a denial or a minted
 * credential is returned only once.
 */
final class DeviceLogin {

    /** A device code lives ten minutes. */
    private static final long EXPIRES_MILLIS = 600_000L;

    /** User codes use consonants only, so they spell no words and read unambiguously. */
    private static final String USER_CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ";

    private final UltiCloudStandIn cloud;
    private final Map<String, Login> byDeviceCode = new ConcurrentHashMap<>();

    DeviceLogin(UltiCloudStandIn cloud) {
        this.cloud = cloud;
    }

    Response serve(IHTTPSession session) {
        String path = session.getUri();
        if (path.equals("/v1/device") && session.getMethod() == Method.GET) {
            return NanoWSD.newFixedLengthResponse(Status.OK, "text/plain",
                    "UltiCloud stand-in: confirm the code on the stand-in's console with approve <userCode>"
                            + " (or refuse it with deny <userCode>).\n");
        }
        if (session.getMethod() != Method.POST) {
            return UltiCloudStandIn.error(Status.METHOD_NOT_ALLOWED, "method_not_allowed", "Use POST.");
        }
        JsonObject body = UltiCloudStandIn.readJson(session);
        if (body == null) {
            return UltiCloudStandIn.error(Status.BAD_REQUEST, "invalid_request", "The body is not a JSON object.");
        }
        switch (path) {
            case "/v1/device/authorize":
                return authorize(body, "http://" + session.getHeaders().get("host") + "/v1/device");
            case "/v1/device/token":
                return token(UltiCloudStandIn.string(body, "deviceCode"));
            default:
                return UltiCloudStandIn.error(Status.NOT_FOUND, "not_found", "No such endpoint: " + path);
        }
    }

    /** The console's decision on a pending login. */
    void decide(String userCode, boolean approve) {
        for (Login login : byDeviceCode.values()) {
            if (login.userCode.equalsIgnoreCase(userCode) && login.approved == null) {
                login.approved = approve;
                cloud.print((approve ? "approved " : "denied ") + login.userCode
                        + "; the server hears it at its next poll");
                return;
            }
        }
        cloud.print("no pending login has the code " + userCode);
    }

    private Response authorize(JsonObject body, String verificationUri) {
        // The number 2 prints as 2; a string "2" or anything else does not.
        if (!"server".equals(UltiCloudStandIn.string(body, "clientKind"))
                || !"2".equals(String.valueOf(body.get("protocol")))) {
            return UltiCloudStandIn.error(Status.BAD_REQUEST, "invalid_request",
                    "Only servers speaking protocol 2 can link.");
        }
        byte[] secret = new byte[32];
        UltiCloudStandIn.RANDOM.nextBytes(secret);
        StringBuilder userCode = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            userCode.append(i == 4 ? "-" : "")
                    .append(USER_CODE_LETTERS.charAt(UltiCloudStandIn.RANDOM.nextInt(USER_CODE_LETTERS.length())));
        }
        String name = UltiCloudStandIn.string(body, "suggestedName");
        Login login = new Login(userCode.toString(), name == null ? "Minecraft server" : name,
                System.currentTimeMillis() + EXPIRES_MILLIS);
        String deviceCode = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        byDeviceCode.put(deviceCode, login);
        cloud.print("device login " + login.userCode + " is waiting: approve " + login.userCode
                + " or deny " + login.userCode);
        JsonObject data = new JsonObject();
        data.addProperty("deviceCode", deviceCode);
        data.addProperty("userCode", login.userCode);
        data.addProperty("verificationUri", verificationUri);
        data.addProperty("verificationUriComplete",
                verificationUri + "?code=" + login.userCode.toLowerCase(Locale.ROOT));
        return UltiCloudStandIn.json(Status.OK, wrap(data));
    }

    private Response token(String deviceCode) {
        Login login = deviceCode == null ? null : byDeviceCode.get(deviceCode);
        if (login == null) {
            return UltiCloudStandIn.error(Status.BAD_REQUEST, "invalid_grant", "Unknown device code.");
        }
        if (System.currentTimeMillis() > login.expiresAt) {
            byDeviceCode.remove(deviceCode);
            return UltiCloudStandIn.error(Status.BAD_REQUEST, "expired_token", "The device code expired.");
        }
        if (login.approved == null) {
            return UltiCloudStandIn.error(Status.BAD_REQUEST, "authorization_pending", "Not confirmed yet.");
        }
        // A decided code answers once.
        byDeviceCode.remove(deviceCode);
        if (!login.approved) {
            return UltiCloudStandIn.error(Status.BAD_REQUEST, "access_denied", "The login was denied.");
        }
        UltiCloudStandIn.Minted minted = cloud.mint(login.serverName);
        JsonObject data = new JsonObject();
        data.addProperty("credential", minted.credential);
        data.addProperty("credentialId", minted.credentialId);
        data.addProperty("serverId", minted.serverId);
        // The stand-in has one account.
        data.addProperty("userId", 1);
        data.addProperty("serverName", minted.serverName);
        return UltiCloudStandIn.json(Status.OK, wrap(data));
    }

    private static JsonObject wrap(JsonObject data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    /** One pending device login. */
    private static final class Login {
        final String userCode;
        final String serverName;
        final long expiresAt;
        /** Null until the console decides. */
        volatile Boolean approved;

        Login(String userCode, String serverName, long expiresAt) {
            this.userCode = userCode;
            this.serverName = serverName;
            this.expiresAt = expiresAt;
        }
    }
}
