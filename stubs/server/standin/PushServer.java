// Stand-in (not the real service): the push server. management/includes/sp_api.php?action=... with
// its 12 actions, a rich message's HTML page, and the audio and video its lists point at; state is kept
// in memory, seeded from data/push.json.
package standin;

import java.io.*;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;
import static standin.Json.obj;
import standin.StandInServers.Reply;

public class PushServer {
    /** Registered devices by app_uuid + " " + dev_token, with what they sent. */
    final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    /** Messages, videos and tracks: id, kind, app, title, and body (message) or tone in Hz (track). */
    final List<Map<String, String>> items = new ArrayList<>();
    final List<Map<String, String>> usage = new ArrayList<>(), places = new ArrayList<>();
    int seq;

    @SuppressWarnings("unchecked")
    PushServer(Object seed) {
        Map<String, Object> s = (Map<String, Object>) seed;
        for (String kind : new String[] {"messages", "videos", "tracks"})
            for (Object o : (List<?>) s.get(kind)) {
                Map<String, String> m = new HashMap<>();
                ((Map<String, Object>) o).forEach((k, v) -> m.put(k, v.toString()));
                m.put("id", Integer.toString(++seq));
                m.put("kind", kind);
                m.put("app", (String) s.get("app"));
                items.add(m);
            }
        System.getProperties().put("standin.push", Map.of("devices", devices, "items", items, "usage", usage, "places", places));
    }

    /** For tests, whichever class loader started the servers: the running push server's state by field name. */
    @SuppressWarnings("unchecked")
    public static <T> T state(String field) {
        return (T) ((Map<String, Object>) System.getProperties().get("standin.push")).get(field);
    }

    Reply api(String query) throws Exception {
        query = Objects.toString(query, "").replace("+", "%20"); // the app form-encodes its push parameters: '+' is a space
        Map<String, String> q = new HashMap<>();
        for (String k : new String[] {"action", "app_uuid", "dev_token", "dev_new_token", "mid", "dev_vid", "aud_id", "promo_code"})
            q.put(k, Objects.toString(StandInServers.param(query, k), ""));
        String app = q.get("app_uuid"), device = app + " " + q.get("dev_token"), action = q.get("action");
        switch (action) {
            case "register_device": {
                if (app.isEmpty() || q.get("dev_token").isEmpty()) return Reply.json(obj("Error", "app_uuid and dev_token are needed"));
                Map<String, String> d = new LinkedHashMap<>();
                for (String k : new String[] {"app_version", "dev_model", "dev_name", "dev_os_type", "dev_os_version", "dev_token"})
                    d.put(k, StandInServers.param(query, k));
                devices.put(device, d);
                return Reply.json(obj("Registered", q.get("dev_token")));
            }
            case "update_token": {
                Map<String, String> d = devices.get(device);
                if (d == null) return Reply.json(obj("Error", "Unknown device"));
                if (q.get("dev_new_token").isEmpty()) return Reply.json(obj("Error", "No new token"));
                devices.remove(device);
                d.put("dev_token", q.get("dev_new_token"));
                devices.put(app + " " + q.get("dev_new_token"), d);
                return Reply.json(obj("Registered", q.get("dev_new_token")));
            }
            case "get_promo_device":
                // No promo code is ever valid here: the app's promo gate stays closed.
                return Reply.json(obj("Error", "Promo code " + q.get("promo_code") + " is not recognized"));
            case "add_usage": case "add_geocode": {
                Map<String, String> r = new LinkedHashMap<>();
                r.put("device", device);
                for (String k : action.equals("add_usage") ? new String[] {"start", "end"} : new String[] {"lat", "long", "time"})
                    r.put(k, StandInServers.param(query, k));
                (action.equals("add_usage") ? usage : places).add(r);
                return Reply.json(obj("response", "Success"));
            }
            case "get_rich_message": {
                Map<String, String> m = find(app, "messages", q.get("mid"));
                if (m == null) return Reply.text(404, "text/html", "<html><body><p>This message is gone.</p></body></html>");
                return Reply.text(200, "text/html", "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                        + m.get("title") + "</title></head><body><h2>" + m.get("title") + "</h2>" + m.get("body") + "</body></html>");
            }
            case "get_rich_message_list":
                return Reply.json(obj("MESSAGES", list(app, "messages", m -> obj("MessageID", m.get("id"), "Subject", m.get("title"),
                        "URL", "https://www.service-host.example/management/includes/sp_api.php?action=get_rich_message&app_uuid="
                                + enc(app) + "&dev_token=" + enc(q.get("dev_token")) + "&mid=" + m.get("id")))));
            case "get_video_list":
                return Reply.json(obj("VIDEOS", list(app, "videos", m -> obj("Title", m.get("title"),
                        "VideoURL", "http://www.smartpush.com/management/client_video/" + m.get("id") + "/prog_index.m3u8"))));
            case "get_audio_list":
                return Reply.json(obj("TRACKS", list(app, "tracks", m -> obj("ID", m.get("id"), "Title", m.get("title"),
                        "AudioURL", "http://www.notifyhub.example/management/client_audio/" + m.get("id") + ".wav"))));
            case "delete_message": case "delete_video": case "delete_audio_message": {
                String kind = action.equals("delete_message") ? "messages" : action.equals("delete_video") ? "videos" : "tracks";
                Map<String, String> m = find(app, kind, q.get(kind.equals("messages") ? "mid" : kind.equals("videos") ? "dev_vid" : "aud_id"));
                if (m == null) return Reply.json(obj("Error", "Nothing to delete"));
                items.remove(m);
                return Reply.json(obj("response", "Success"));
            }
        }
        return Reply.json(obj("Error", "Unknown action " + action));
    }

    Map<String, String> find(String app, String kind, String id) {
        return items.stream().filter(m -> m.get("app").equals(app) && m.get("kind").equals(kind) && m.get("id").equals(id)).findFirst().orElse(null);
    }

    List<Object> list(String app, String kind, java.util.function.Function<Map<String, String>, Object> f) {
        return items.stream().filter(m -> m.get("app").equals(app) && m.get("kind").equals(kind)).map(f).collect(Collectors.toList());
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** client_audio/<id>.wav: a one-second tone of the track; client_video/<id>/prog_index.m3u8: its playlist. */
    Reply media(String path) {
        String[] p = path.split("/");
        if (p.length == 2 && p[0].equals("client_audio") && p[1].endsWith(".wav")) {
            Map<String, String> m = items.stream().filter(i -> i.get("kind").equals("tracks") && p[1].equals(i.get("id") + ".wav")).findFirst().orElse(null);
            return m == null ? Reply.notFound() : new Reply(200, "audio/wav", wav(Integer.parseInt(m.get("tone"))));
        }
        if (p.length == 3 && p[0].equals("client_video") && p[2].equals("prog_index.m3u8")
                && items.stream().anyMatch(i -> i.get("kind").equals("videos") && i.get("id").equals(p[1])))
            return Reply.text(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-ENDLIST\n");
        return Reply.notFound();
    }

    static byte[] wav(int hz) {
        int rate = 8000, n = rate;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeBytes("RIFF"); d.writeInt(Integer.reverseBytes(36 + 2 * n)); d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16)); d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(rate)); d.writeInt(Integer.reverseBytes(2 * rate));
            d.writeShort(Short.reverseBytes((short) 2)); d.writeShort(Short.reverseBytes((short) 16));
            d.writeBytes("data"); d.writeInt(Integer.reverseBytes(2 * n));
            for (int k = 0; k < n; k++) d.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * hz * k / rate))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }
}
