// Stand-in for the per-user platform services (bookmarks, favourites, stream concurrency, heartbeat),
// for local runs and tests.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stubserver.StubServer.Failure;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

/** Records are kept per user (the X-Authorization value) and kind ("bookmark" or "favorite"). */
final class UserData {
    private final StubServer stub;
    private final Map<String, Map<String, Map<String, Object>>> records = new HashMap<>(); // kind|user -> itemId -> record
    private final Map<String, Map<String, Long>> streams = new HashMap<>(); // user -> deviceId -> last seen (ms)
    private final Map<String, Heartbeat> heartbeats = new HashMap<>(); // heartbeat token -> session
    private final Map<String, String> blackouts = new HashMap<>(); // media id -> blackout action

    private record Heartbeat(String user, String itemId, String liveStart, String liveEnd, String mode, long expiresAt) {}

    UserData(StubServer stub) {
        this.stub = stub;
        for (String entry : stub.list("blackout", "")) {
            String[] idAction = entry.split(":", 2);
            setBlackout(idAction[0], idAction[1]);
        }
    }

    void setBlackout(String mediaId, String action) {
        if (action == null) blackouts.remove(mediaId);
        else blackouts.put(mediaId, BlackoutAction.valueOf(action).name());
    }

    private enum BlackoutAction { ALLOW, DENY, ALLOW_WITH_UPGRADE }

    /** Adds blackoutAction/blackoutUrl when one is configured for the media id. */
    void putBlackout(Request r, String mediaId, Map<String, Object> target) {
        String action = blackouts.get(mediaId);
        if (action != null) {
            target.put("blackoutAction", action);
            target.put("blackoutUrl", Platform.mediaUrl(r, "blackout", "dash"));
        }
    }

    // ---- bookmarks and favourites ----

    private Map<String, Map<String, Object>> recordsOf(Request r) {
        String user = stub.platform.user(r);
        return records.computeIfAbsent(r.match().group(1) + "|" + user, k -> new LinkedHashMap<>());
    }

    private static Failure notFound(String what) {
        return new Failure(404, StubServer.E_NOT_FOUND, "Not found: " + what);
    }

    Reply lookup(Request r) {
        Map<String, Object> record = recordsOf(r).get(r.match().group(2));
        if (record == null) throw notFound(r.match().group(2));
        return StubServer.ok(record);
    }

    /**
     * pageNumber from 1, pageSize (default all), sort field (itemId, offset, ut; default ut), order
     * asc|desc (default desc). Bookmarks send sort=field&order=direction, favourites the reverse:
     * whichever value is asc/desc is taken as the direction.
     */
    Reply list(Request r) {
        List<Map<String, Object>> all = new ArrayList<>(recordsOf(r).values());
        String sort = r.query().get("sort"), order = r.query().get("order");
        if ("asc".equalsIgnoreCase(sort) || "desc".equalsIgnoreCase(sort)) {
            String swap = sort;
            sort = order;
            order = swap;
        }
        String field = sort == null ? "ut" : sort;
        int direction = "asc".equalsIgnoreCase(order) ? 1 : -1;
        all.sort((a, b) -> direction * compare(a.get(field), b.get(field)));
        int size = intParam(r, "pageSize", Math.max(all.size(), 1)), page = intParam(r, "pageNumber", 1);
        int from = Math.min(all.size(), (page - 1) * size);
        return StubServer.ok(all.subList(from, Math.min(all.size(), from + size)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : ((Comparable) a).compareTo(b);
    }

    private static int intParam(Request r, String name, int def) {
        try {
            int value = Integer.parseInt(r.query().getOrDefault(name, String.valueOf(def)));
            if (value > 0) return value;
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw new Failure(400, StubServer.E_BAD_REQUEST, name + " must be a positive number");
    }

    Reply count(Request r) {
        return StubServer.ok(Map.of("count", recordsOf(r).size()));
    }

    /** Bookmark body {itemId, offset, seasonId, episodeId}, favourite body {itemId}; ut = now. */
    Reply create(Request r) {
        Map<String, Map<String, Object>> mine = recordsOf(r);
        Map<String, Object> body = r.json(), record = new LinkedHashMap<>();
        String id = Request.str(body, "itemId");
        record.put("itemId", id);
        if (r.match().group(1).equals("bookmark")) {
            record.put("offset", body.get("offset") instanceof Number offset ? offset.longValue() : -1L);
            record.put("seasonId", body.get("seasonId"));
            record.put("episodeId", body.get("episodeId"));
        }
        record.put("ut", System.currentTimeMillis());
        mine.put(id, record);
        return StubServer.ok(null);
    }

    Reply delete(Request r) {
        if (recordsOf(r).remove(r.match().group(2)) == null) throw notFound(r.match().group(2));
        return StubServer.ok(null);
    }

    // ---- stream concurrency and heartbeat ----

    /** The user's streams seen within stub.streamTtl seconds (older ones are dropped). */
    private Map<String, Long> activeStreams(String user) {
        Map<String, Long> mine = streams.computeIfAbsent(user, k -> new HashMap<>());
        long oldest = System.currentTimeMillis() - stub.num("streamTtl", 120) * 1000;
        mine.values().removeIf(seen -> seen < oldest);
        return mine;
    }

    /** PUT {deviceId}: starts or keeps alive the device's stream, up to stub.streamLimit per user. */
    Reply createStream(Request r) {
        Map<String, Long> mine = activeStreams(stub.platform.user(r));
        String deviceId = Request.str(r.json(), "deviceId");
        if (!mine.containsKey(deviceId) && mine.size() >= stub.num("streamLimit", 1)) {
            throw new Failure(409, StubServer.E_LIMIT, "Maximum number of concurrent streams reached");
        }
        mine.put(deviceId, System.currentTimeMillis());
        return StubServer.ok(null);
    }

    Reply deleteStream(Request r) {
        if (activeStreams(stub.platform.user(r)).remove(r.match().group(1)) == null) {
            throw notFound("stream of device " + r.match().group(1));
        }
        return StubServer.ok(null);
    }

    String heartbeatToken(String user, String itemId, String liveStart, String liveEnd, String mode) {
        String token = stub.platform.randomToken();
        long expiresAt = System.currentTimeMillis() + stub.num("heartbeatTtl", 300) * 1000;
        heartbeats.put(token, new Heartbeat(user, itemId, liveStart, liveEnd, mode, expiresAt));
        return token;
    }

    /**
     * POST {deviceId, itemId, offset?} with X-Heartbeat: the token must be the latest one issued for
     * this user and item; it is replaced by a new one. Keeps the device's stream alive.
     */
    Reply heartbeat(Request r) {
        String user = stub.platform.user(r);
        Map<String, Object> body = r.json();
        String deviceId = Request.str(body, "deviceId"), itemId = Request.str(body, "itemId");
        String token = String.valueOf(r.header("X-Heartbeat"));
        Heartbeat session = heartbeats.get(token);
        if (session == null || session.expiresAt < System.currentTimeMillis() || !session.user.equals(user) || !session.itemId.equals(itemId)) {
            throw new Failure(403, StubServer.E_DENIED, "Unknown or expired heartbeat token");
        }
        heartbeats.remove(token);
        activeStreams(user).computeIfPresent(deviceId, (k, seen) -> System.currentTimeMillis());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("heartbeatToken", heartbeatToken(user, itemId, session.liveStart, session.liveEnd, session.mode));
        putBlackout(r, itemId, data);
        data.put("liveStartTime", session.liveStart);
        data.put("liveEndTime", session.liveEnd);
        data.put("livePlaybackMode", session.mode);
        return StubServer.ok(data);
    }
}
