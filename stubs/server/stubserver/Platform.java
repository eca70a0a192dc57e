// Stand-in for the platform services (OAuth token, device registration, content authorization, licence
// refresh, Adobe Primetime token, geo lookup), for local runs and tests.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import stubserver.StubServer.Failure;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

/**
 * User tokens come from the app's JS, so any non-empty X-Authorization value is taken as the user's
 * identity; there is no login endpoint.
 */
final class Platform {
    private final StubServer stub;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> clients = new HashMap<>(); // client id -> secret
    /**
     * checkBearer compares the stored expiry with the clock, so an expired token still has an
     * entry here but is refused.
     */
    private final Map<String, Long> tokens = new HashMap<>(); // platform access token -> expiry (ms)
    /**
     * Registering the same UniqueId again keeps its deviceId; register then overwrites that id's
     * entry in devices.
     */
    private final Map<String, String> deviceIds = new HashMap<>(); // UniqueId -> deviceId
    private final Map<String, Device> devices = new HashMap<>(); // deviceId -> registration
    /**
     * refreshLicense accepts a token only together with the content id it was issued for.
     */
    private final Map<String, String> refreshTokens = new HashMap<>(); // licence refresh token -> content id

    private record Device(String secret, long expiresAt) {}

    Platform(StubServer stub) {
        this.stub = stub;
        // Each entry is "id:secret", split at the first colon, so a secret may itself contain
        // colons; "qp-client:qp-secret" maps qp-client to qp-secret, and a bare "a" maps a to an
        // empty secret.
        for (String client : stub.list("clients", "qp-client:qp-secret")) {
            String[] idSecret = client.split(":", 2);
            clients.put(idSecret[0], idSecret.length > 1 ? idSecret[1] : "");
        }
    }

    /**
     * 32 random bytes in unpadded base64url make 43 characters; the same generator makes access
     * tokens, device secrets, licence refresh tokens and Primetime tokens.
     */
    String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** POST form (OAuth 2 client credentials grant); OAuth error JSON, not the envelope. */
    Reply token(Request r) {
        Map<String, String> form = StubServer.query(r.body());
        // The grant type is checked before the client, so a wrong grant gets 400 even when the
        // credentials are also wrong.
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return oauthError(400, "unsupported_grant_type", "Only client_credentials is supported");
        }
        String secret = clients.get(form.get("client_id"));
        // An unknown client_id gives a null secret; a missing client_secret is refused even when
        // the stored secret is empty, since "".equals(null) is false.
        if (secret == null || !secret.equals(form.get("client_secret"))) {
            return oauthError(401, "invalid_client", "Unknown client_id or wrong client_secret");
        }
        // The TTL is in seconds: the default 3600 stores an expiry of now plus 3,600,000 ms, while
        // expires_in reports 3600.
        long ttl = stub.num("tokenTtl", 3600);
        String token = randomToken();
        tokens.put(token, System.currentTimeMillis() + ttl * 1000);
        return new Reply(200, Map.of("access_token", token, "expires_in", ttl, "token_type", "Bearer",
                "scope", form.getOrDefault("scope", "offline openid")));
    }

    private static Reply oauthError(int status, String error, String description) {
        return new Reply(status, Map.of("error", error, "error_description", description));
    }

    /** Requires `Authorization: Bearer <issued, unexpired token>`. */
    void checkBearer(Request r) {
        String header = r.header("Authorization");
        // "Bearer " is 7 characters, so substring(7) is the token itself; a missing header or
        // another scheme leads to a null expiry and 401.
        Long expiry = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new Failure(401, StubServer.E_TOKEN, "Missing, unknown or expired platform access token");
        }
    }

    /** Checks the platform token and returns the user (the X-Authorization value). */
    String user(Request r) {
        checkBearer(r);
        String user = r.header("X-Authorization");
        // A 403 rather than a 401 here, since the platform token has already passed checkBearer.
        if (user == null || user.isEmpty()) throw new Failure(403, StubServer.E_DENIED, "Missing X-Authorization user token");
        return user;
    }

    Reply register(Request r) {
        checkBearer(r);
        // A fresh secret replaces the stored one even for a known device, so a JWS signed with the
        // earlier secret then fails checkDevice.
        String deviceId = deviceIds.computeIfAbsent(Request.str(r.json(), "UniqueId"), k -> UUID.randomUUID().toString());
        long ttl = stub.num("deviceTtl", 86400);
        String secret = randomToken();
        devices.put(deviceId, new Device(secret, System.currentTimeMillis() + ttl * 1000));
        // The expiry field is the TTL in seconds, not an absolute time.
        return StubServer.ok(Map.of("secret", secret, "expiry", ttl, "deviceId", deviceId));
    }

    /**
     * Verifies X-Device-Id: an HS256 JWS (base64url, no padding) over "header.payload" keyed with
     * the registration secret (its UTF-8 bytes or its base64url-decoded bytes), claim deviceId of a
     * registered device, exp in epoch seconds (JWT NumericDate).
     */
    private void checkDevice(Request r) {
        String jws = r.header("X-Device-Id");
        // The -1 limit keeps trailing empty parts, so "a.b." yields three parts with an empty
        // signature instead of two; a missing header yields none and fails as "not a JWS".
        String[] parts = jws == null ? new String[0] : jws.split("\\.", -1);
        try {
            if (parts.length != 3) throw new IllegalArgumentException("not a JWS");
            Base64.Decoder b64 = Base64.getUrlDecoder();
            // Bad base64, bad JSON or a non-object payload throws here, and the catch below turns
            // it into the 403.
            Map<?, ?> header = (Map<?, ?>) StubServer.JSON.fromJson(new String(b64.decode(parts[0]), StandardCharsets.UTF_8));
            Map<?, ?> claims = (Map<?, ?>) StubServer.JSON.fromJson(new String(b64.decode(parts[1]), StandardCharsets.UTF_8));
            // A missing deviceId claim becomes the string "null", which matches no registered
            // device.
            Device device = devices.get(String.valueOf(claims.get("deviceId")));
            long now = System.currentTimeMillis();
            if (!"HS256".equals(header.get("alg"))) throw new IllegalArgumentException("alg must be HS256");
            if (device == null || device.expiresAt < now) throw new IllegalArgumentException("device not registered or registration expired");
            byte[] signed = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8), signature = b64.decode(parts[2]);
            // Both key forms are tried because a client may sign with the secret's text or with
            // its decoded bytes; randomToken secrets always decode as base64url.
            // MessageDigest.isEqual compares in time independent of where the bytes differ.
            if (!MessageDigest.isEqual(signature, hmac(device.secret.getBytes(StandardCharsets.UTF_8), signed))
                    && !MessageDigest.isEqual(signature, hmac(b64.decode(device.secret), signed))) {
                throw new IllegalArgumentException("bad signature");
            }
            // exp is in seconds and now in milliseconds, hence the factor 1000; a missing or
            // non-numeric exp is rejected.
            if (!(claims.get("exp") instanceof Number exp) || exp.longValue() * 1000 < now) throw new IllegalArgumentException("expired");
        } catch (Exception e) {
            // Every failure in the check, whatever its type, becomes a 403 carrying the
            // exception's message.
            throw new Failure(403, StubServer.E_DENIED, "X-Device-Id rejected: " + e.getMessage());
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * Only an exact match counts: "HLS" or a number falls back to the default, e.g. "dash" for the
     * format.
     */
    private static String pick(Object value, List<String> allowed, String def) {
        return value instanceof String s && allowed.contains(s) ? s : def;
    }

    /** ContentAuthorizationToken for a catalogue media id, with URLs on this server. */
    Reply authorize(Request r) {
        String user = user(r);
        checkDevice(r);
        Map<String, Object> body = r.json();
        String id = Request.str(body, "contentId");
        if (!stub.list("media", "media-1,media-2").contains(id)) {
            throw new Failure(404, StubServer.E_NOT_FOUND, "Unknown media id " + id);
        }
        // After pick, format is always one of the four values handled by mediaUrl.
        String format = pick(body.get("mediaFormat"), List.of("dash", "hls", "ss", "mp4"), "dash");
        String drm = pick(body.get("drm"), List.of("widevine", "playready", "none"), "none");
        // With no valid playbackMode the mode stays null, and the LinkedHashMap below keeps that
        // null as livePlaybackMode.
        String mode = pick(body.get("playbackMode"), List.of("live", "restart", "catchup"), null);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("contentId", id);
        token.put("contentUrl", mediaUrl(r, id, format));
        // Without DRM the licence URL is an empty string, not absent.
        token.put("licenseUrl", drm.equals("none") ? "" : r.base() + "/drm/license");
        token.put("mediaFormat", format);
        token.put("drm", drm);
        String refreshToken = randomToken();
        // Each authorization issues a new refresh token for the content; tokens issued earlier
        // still stay in the map.
        refreshTokens.put(refreshToken, id);
        token.put("licenseRefreshToken", refreshToken);
        token.put("streamId", UUID.randomUUID().toString());
        token.put("keyframe", Media.keyframe(r, id));
        token.put("livePlaybackMode", mode);
        token.put("liveStartTime", body.get("startTime"));
        token.put("liveEndTime", body.get("endTime"));
        // Only ids listed in heartbeatMedia, media-2 by default, get the heartbeat fields.
        boolean heartbeat = stub.list("heartbeatMedia", "media-2").contains(id);
        token.put("heartbeatFlag", heartbeat);
        if (heartbeat) {
            token.put("heartbeatToken", stub.users.heartbeatToken(user, id, (String) body.get("startTime"), (String) body.get("endTime"), mode));
            token.put("heartbeatFreq", stub.num("heartbeatFreqMs", 30000));
        }
        stub.users.putBlackout(r, id, token);
        return StubServer.ok(token);
    }

    static String mediaUrl(Request r, String id, String format) {
        // For example, "hls" for media-1 gives base + "/media/media-1/master.m3u8", a path that
        // Media.stream serves from its stream directory.
        String file = switch (format) {
            case "hls" -> "master.m3u8";
            case "ss" -> "Manifest";
            case "mp4" -> "video.mp4";
            default -> "manifest.mpd";
        };
        return r.base() + "/media/" + id + "/" + file;
    }

    /** LicenseRefreshResponse for a refresh token issued with this content's authorization. */
    Reply refreshLicense(Request r) {
        user(r);
        checkDevice(r);
        Map<String, Object> body = r.json();
        // A missing licenseRefreshToken looks up null, which HashMap answers with null, so it gets
        // the 403. The token is not removed here, so it can be used again.
        String id = refreshTokens.get(body.get("licenseRefreshToken"));
        if (id == null || !id.equals(body.get("contentId"))) {
            throw new Failure(403, StubServer.E_DENIED, "Unknown licence refresh token for this content");
        }
        return StubServer.ok(Map.of("licenseUrl", r.base() + "/drm/license"));
    }

    /** AdobePrimetimeAuthResponse for an AdobePrimetimeAuthRequest{deviceId, deviceInfo}. */
    Reply primetimeToken(Request r) {
        // Only the user check applies here; no X-Device-Id is needed. The two Request.str results
        // are discarded.
        user(r);
        Map<String, Object> body = r.json();
        Request.str(body, "deviceId");
        Request.str(body, "deviceInfo");
        return StubServer.ok(Map.of("token", randomToken()));
    }

    /** GeoLocation of a loopback caller: the configured country and this machine's time zone. */
    Reply geoLocation(Request r) {
        user(r);
        String country = stub.conf("country", "PH");
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("country", country);
        // An empty language with the country code gives the English country name, e.g. "PH" gives
        // "Philippines".
        location.put("countryName", new Locale("", country).getDisplayCountry(Locale.ENGLISH));
        // The time zone is the JVM's default, not one derived from the country.
        location.put("timeZone", TimeZone.getDefault().getID());
        location.put("isp", "loopback");
        location.put("mobile", false);
        location.put("proxy", false);
        location.put("hosting", false);
        return StubServer.ok(location);
    }
}
