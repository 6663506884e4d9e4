// Stand-in (not the real services): starts small working replacements of the app's server
// (AppServer: scripts/api.php, scripts/upload_image.php, /images/) and of the push server
// (PushServer: management/includes/sp_api.php and its media) on ports 80 and 443, for every host
// name. stubs/hosts maps the names to this machine; the key comes from the truststore file.
package standin;

import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StandInServers {
    static final Object LOCK = new Object();
    /** Stored pictures by file name (name.jpg and name_small.jpg). */
    static final Map<String, byte[]> IMAGES = new HashMap<>();
    static AppServer app;
    static PushServer push;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Starts both servers once per JVM, whichever class loader calls it. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.started") != null) return;
            System.setProperty("java.awt.headless", "true");
            HttpServer http = null;
            try {
                String data = System.getProperty("standin.data", "stubs/server/data");
                app = new AppServer(read(data + "/app.json"));
                push = new PushServer(read(data + "/push.json"));
                String store = System.getProperty("javax.net.ssl.trustStore", "target/stand-in.p12");
                char[] pass = "standin".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) { ks.load(in, pass); }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                InetAddress lo = InetAddress.getLoopbackAddress();
                http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                for (HttpServer s : new HttpServer[] {http, https}) {
                    s.createContext("/", StandInServers::handle);
                    s.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "stand-in server");
                        t.setDaemon(true);
                        return t;
                    }));
                    s.start();
                }
                System.setProperty("standin.started", "true");
            } catch (Exception e) {
                if (http != null) http.stop(0);
                throw new IllegalStateException("stand-in servers could not start", e);
            }
        }
    }

    static Object read(String file) throws IOException {
        return Json.parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** A reply: status, content type and body. */
    static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        static Reply json(Object o) { return text(200, "application/json", Json.write(o)); }
        static Reply text(int code, String type, String s) {
            return new Reply(code, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
        static Reply notFound() { return text(404, "text/plain", "Not found"); }
    }

    private static void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
            System.out.println("stand-in: " + x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + path);
            synchronized (LOCK) {
                if (path.equals("/scripts/api.php"))
                    r = Reply.json(app.api(param(query == null ? new String(body, StandardCharsets.UTF_8) : query, "args")));
                else if (path.equals("/scripts/upload_image.php"))
                    r = Reply.json(app.upload(x.getRequestHeaders().getFirst("Content-Type"), body));
                else if (path.startsWith("/images/")) r = image(path.substring(8));
                else if (path.equals("/management/includes/sp_api.php")) r = push.api(query);
                else if (path.startsWith("/management/")) r = push.media(path.substring(12));
                else r = Reply.notFound();
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.text(500, "text/plain", "Server error: " + e);
        }
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        x.getResponseBody().write(r.body);
        x.close();
    }

    /** A query or form parameter, URL-decoded; a raw '+' (an unencoded Base64 sign) stays '+'. */
    static String param(String query, String name) {
        if (query == null) return null;
        for (String p : query.split("&")) {
            int e = p.indexOf('=');
            if (e > 0 && p.substring(0, e).equals(name)) {
                try {
                    return URLDecoder.decode(p.substring(e + 1).replace("+", "%2B"), "UTF-8");
                } catch (Exception bad) {
                    return p.substring(e + 1);
                }
            }
        }
        return null;
    }

    private static Reply image(String file) {
        byte[] b = IMAGES.get(file);
        return b == null ? Reply.notFound() : new Reply(200, "image/jpeg", b);
    }

    /** Draws a plain picture from a spec "#rrggbb shape" (circle, square, triangle, diamond, stripes, ring). */
    static BufferedImage picture(String spec, int w, int h) {
        String[] p = spec.split(" ");
        Color c = Color.decode(p[0]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color((c.getRed() + 765) / 4, (c.getGreen() + 765) / 4, (c.getBlue() + 765) / 4));
        g.fillRect(0, 0, w, h);
        g.setColor(c);
        int d = Math.min(w, h) * 3 / 5, x = (w - d) / 2, y = (h - d) / 2;
        switch (p.length > 1 ? p[1] : "square") {
            case "circle": g.fillOval(x, y, d, d); break;
            case "ring": g.setStroke(new BasicStroke(d / 8f)); g.drawOval(x, y, d, d); break;
            case "triangle": g.fillPolygon(new int[] {w / 2, x + d, x}, new int[] {y, y + d, y + d}, 3); break;
            case "diamond": g.fill(AffineTransform.getRotateInstance(Math.PI / 4, w / 2.0, h / 2.0)
                    .createTransformedShape(new Rectangle(x + d / 6, y + d / 6, d * 2 / 3, d * 2 / 3))); break;
            case "stripes": for (int s = 0; s < h; s += h / 6) g.fillRect(0, s, w, h / 12); break;
            default: g.fillRect(x, y, d, d);
        }
        g.dispose();
        return img;
    }

    /** Stores a picture as name.jpg (at most 1024 wide) and name_small.jpg (150 wide). */
    static void store(String name, BufferedImage img) throws IOException {
        IMAGES.put(name + ".jpg", jpeg(img, Math.min(img.getWidth(), 1024)));
        IMAGES.put(name + "_small.jpg", jpeg(img, 150));
    }

    private static byte[] jpeg(BufferedImage img, int w) throws IOException {
        int h = Math.max(1, img.getHeight() * w / img.getWidth());
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", b);
        return b.toByteArray();
    }
}
