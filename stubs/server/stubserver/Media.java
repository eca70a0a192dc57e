// Stand-in for what the player, ads and analytics code fetch besides the platform API (media CDN,
// DRM licence server, ad server, Conviva gateway), for local runs and tests. The media files are
// synthetic, generated once by media/make.sh and committed.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubserver.StubServer.Failure;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

/** Files come from stub.mediaDir (default stubs/server/media, relative to the project directory). */
final class Media {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Map<String, String> TYPES = Map.of("mpd", "application/dash+xml", "m3u8", "application/vnd.apple.mpegurl",
            "m4s", "video/mp4", "mp4", "video/mp4", "vtt", "text/vtt", "png", "image/png");
    private final StubServer stub;
    private final Path dir;
    final List<Map<String, Object>> heartbeats = new java.util.concurrent.CopyOnWriteArrayList<>();

    Media(StubServer stub) {
        this.stub = stub;
        dir = Path.of(stub.conf("mediaDir", "stubs/server/media"));
    }

    /** GET media/ID/FILE: one stream (DASH manifest.mpd, HLS master.m3u8) serves every catalogue id and the blackout slate. */
    Reply stream(Request r) {
        String id = r.match().group(1);
        if (!id.equals("blackout") && !stub.list("media", "media-1,media-2").contains(id)) {
            throw new Failure(404, StubServer.E_NOT_FOUND, "Unknown media id " + id);
        }
        try {
            Thread.sleep(stub.num("mediaDelayMs", 0)); // so that a download can be watched while it runs
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return file(r, dir.resolve("stream").resolve(r.match().group(2)));
    }

    /** The token's keyframe info for stream/sprite-1.png: 3x2 tiles of 96x54 px, one a second (the stream is 6 s). */
    static Map<String, Object> keyframe(Request r, String id) {
        Map<String, Object> keyframe = new LinkedHashMap<>();
        keyframe.put("name", r.base() + "/media/" + id + "/sprite-~index~.png");
        keyframe.put("ia", List.of("1"));
        keyframe.put("frequency", 1);
        keyframe.put("width", 96);
        keyframe.put("height", 54);
        keyframe.put("rows", 2);
        keyframe.put("columns", 3);
        return keyframe;
    }

    /** A file of the media directory, whole or the one byte range asked for ("bytes=a-b", "a-" or "-n"). */
    private static Reply file(Request r, Path path) {
        byte[] data;
        try {
            data = Files.readAllBytes(path);
        } catch (IOException e) {
            throw new Failure(404, StubServer.E_NOT_FOUND, "No media file " + path.getFileName());
        }
        String name = path.getFileName().toString(), type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
        Matcher range = RANGE.matcher(String.valueOf(r.header("Range")));
        if (!range.matches() || range.group(1).isEmpty() && range.group(2).isEmpty()) return new Reply(200, new Raw(type, data, null));
        long last = data.length - 1, from, to;
        if (range.group(1).isEmpty()) {
            from = Math.max(0, data.length - Long.parseLong(range.group(2)));
            to = last;
        } else {
            from = Long.parseLong(range.group(1));
            to = range.group(2).isEmpty() ? last : Math.min(Long.parseLong(range.group(2)), last);
        }
        if (from > to) return new Reply(416, new Raw(type, new byte[0], "bytes */" + data.length));
        return new Reply(206, new Raw(type, Arrays.copyOfRange(data, (int) from, (int) to + 1), "bytes " + from + "-" + to + "/" + data.length));
    }

    /**
     * POST drm/license, for an issued platform token only (else 401). Real Widevine or PlayReady
     * licences can't be issued here (no licence keys, no CDM; the stream is clear), so their opaque
     * challenge is echoed back. A ClearKey request ({"kids": [...]}) gets a ClearKey JSON licence,
     * each key being the first 16 bytes of SHA-256 over the key id.
     */
    Reply license(Request r) {
        stub.platform.checkBearer(r);
        Object kids;
        try {
            kids = StubServer.JSON.fromJson(r.body()) instanceof Map<?, ?> json ? json.get("kids") : null;
        } catch (IOException | RuntimeException e) {
            kids = null;
        }
        if (!(kids instanceof List<?> ids)) return new Reply(200, new Raw("application/octet-stream", r.data(), null));
        List<Map<String, String>> keys = new ArrayList<>();
        try {
            for (Object kid : ids) {
                byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(String.valueOf(kid))), 16);
                keys.add(Map.of("kty", "oct", "kid", String.valueOf(kid), "k", Base64.getUrlEncoder().withoutPadding().encodeToString(key)));
            }
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            throw new Failure(400, StubServer.E_BAD_REQUEST, "Bad ClearKey request: " + e.getMessage());
        }
        return new Reply(200, Map.of("keys", keys, "type", "temporary"));
    }

    /** GET ads/vmap.xml: a pre-roll and a mid-roll at 2 s, each one inline VAST ad of ads/ad.mp4 (2 s, skippable after 1 s). */
    Reply vmap(Request r) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n");
        for (String[] ad : new String[][] {{"preroll", "start", "Pre-roll"}, {"midroll-1", "00:00:02.000", "Mid-roll"}}) {
            xml.append("<vmap:AdBreak timeOffset=\"").append(ad[1]).append("\" breakType=\"linear\" breakId=\"").append(ad[0]).append("\">\n")
                    .append("<vmap:AdSource id=\"").append(ad[0]).append("-ads\" allowMultipleAds=\"false\" followRedirects=\"true\"><vmap:VASTAdData>\n")
                    .append("<VAST version=\"3.0\"><Ad id=\"").append(ad[0]).append("-ad\"><InLine><AdSystem>stub-server</AdSystem><AdTitle>")
                    .append(ad[2]).append("</AdTitle><Impression/>\n<Creatives><Creative><Linear skipoffset=\"00:00:01.000\"><Duration>00:00:02.000</Duration>\n")
                    .append("<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"160\" height=\"90\"><![CDATA[")
                    .append(r.base()).append("/ads/ad.mp4]]></MediaFile></MediaFiles>\n")
                    .append("</Linear></Creative></Creatives></InLine></Ad></VAST>\n</vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>\n");
        }
        return new Reply(200, new Raw("application/xml", xml.append("</vmap:VMAP>\n").toString().getBytes(StandardCharsets.UTF_8), null));
    }

    Reply ad(Request r) {
        return file(r, dir.resolve("ad.mp4"));
    }

    /**
     * POST conviva/... or 0/wsg (the Conviva SDK posts its heartbeats over HTTPS to gatewayUrl + "/0/wsg"):
     * keeps each heartbeat (StubServer.convivaHeartbeats), logs one line a heartbeat with the session's
     * metadata and event types, and acknowledges it as the SDK expects (err "ok", seq echoed).
     */
    Reply conviva(Request r) {
        Map<String, Object> hb;
        try {
            hb = r.json();
        } catch (Failure e) {
            hb = Map.of();
        }
        heartbeats.add(hb);
        List<Object> events = new ArrayList<>();
        if (hb.get("evs") instanceof List<?> evs) evs.forEach(ev -> events.add(ev instanceof Map<?, ?> m ? m.get("t") : ev));
        System.out.println("conviva heartbeat: " + r.data().length + " bytes, t=" + hb.get("t") + " cid=" + hb.get("cid") + " sid=" + whole(hb.get("sid"))
                + " seq=" + whole(hb.get("seq")) + " an=" + hb.get("an") + " vid=" + hb.get("vid") + " lv=" + hb.get("lv") + " pn=" + hb.get("pn")
                + " url=" + hb.get("url") + " evs=" + events);
        Map<String, Object> ack = new LinkedHashMap<>();
        ack.put("err", "ok");
        if (hb.get("seq") instanceof Number seq) ack.put("seq", seq.longValue());
        return new Reply(200, ack);
    }

    private static Object whole(Object n) {
        return n instanceof Number number ? (Object) number.longValue() : n;
    }
}
