// Stand-in (not the real service): the app's server. scripts/api.php, args=<Base64 JSON> in a POST
// body (or the query), with every action the app sends, and scripts/upload_image.php; state is kept
// in memory, seeded from data/app.json.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.*;
import javax.imageio.ImageIO;
import static standin.Json.obj;

class AppServer {
    static final long DAY = 86400000L;
    static final String IMAGES = "https://www.app-server.example/images/";

    static class User {
        int id; String email, password, name, first = "", last = "", phone = "", website = "", bio = "", sex = "", birthday = "", image;
        Set<Integer> following = new TreeSet<>();
    }
    static class Post {
        int id, reposts; User poster; String name, caption; long time;
        Map<Integer, Long> likes = new LinkedHashMap<>(); Set<Integer> reports = new HashSet<>();
    }
    static class Comment {
        int id; Post post; User poster; String text; long time; Set<Integer> reports = new HashSet<>();
    }

    final List<User> users = new ArrayList<>();
    final TreeMap<Integer, Post> posts = new TreeMap<>();
    final TreeMap<Integer, Comment> comments = new TreeMap<>();
    final List<Map<String, Object>> backgrounds;
    final Object colors, affirmations;
    /** Mails the server "sent" (confirmations, password reminders). */
    final List<String> outbox = new ArrayList<>();
    int seq;

    @SuppressWarnings("unchecked")
    AppServer(Object seed) throws Exception {
        Map<String, Object> s = (Map<String, Object>) seed;
        long now = System.currentTimeMillis();
        for (Object o : (List<?>) s.get("users")) {
            Map<String, String> m = (Map<String, String>) o;
            User u = register(m.get("email"), m.get("password"), m.get("user_name"), m.get("first_name"), m.get("last_name"), m.get("picture"));
            u.phone = m.get("phone"); u.website = m.get("website"); u.bio = m.get("bio");
            u.sex = m.get("sex"); u.birthday = m.get("birthday");
        }
        for (Object o : (List<?>) s.get("follows")) { List<String> f = (List<String>) o; byName(f.get(0)).following.add(byName(f.get(1)).id); }
        for (Object o : (List<?>) s.get("posts")) {
            Map<String, Object> m = (Map<String, Object>) o;
            for (long k = (Long) m.getOrDefault("copies", 1L); k > 0; k--) {
                String name = "img" + ++seq;
                StandInServers.store(name, StandInServers.picture((String) m.get("picture"), 500, 500));
                post(byName((String) m.get("poster")), name, (String) m.get("caption")).time = now - ((Long) m.get("days_ago")) * DAY;
            }
        }
        for (Object o : (List<?>) s.get("likes")) { List<?> l = (List<?>) o; posts.get(((Long) l.get(1)).intValue()).likes.put(byName((String) l.get(0)).id, now - DAY / 2); }
        for (Object o : (List<?>) s.get("comments")) {
            Map<String, Object> m = (Map<String, Object>) o;
            for (long k = (Long) m.getOrDefault("copies", 1L); k > 0; k--)
                comment(posts.get(((Long) m.get("post")).intValue()), byName((String) m.get("poster")), (String) m.get("text")).time = now - ((Long) m.get("days_ago")) * DAY;
        }
        backgrounds = (List<Map<String, Object>>) s.get("backgrounds");
        for (Map<String, Object> b : backgrounds) StandInServers.store((String) b.get("name"), StandInServers.picture((String) b.get("picture"), 480, 800));
        colors = s.get("colors");
        affirmations = s.get("affirmations");
    }

    User register(String email, String password, String name, String first, String last, String picture) throws Exception {
        User u = new User();
        u.id = users.size() + 1; u.email = email.trim(); u.password = password.trim(); u.name = name;
        u.first = first; u.last = last; u.image = "u" + u.id;
        StandInServers.store(u.image, StandInServers.picture(picture, 500, 500));
        users.add(u);
        return u;
    }

    Post post(User poster, String name, String caption) {
        Post p = new Post();
        p.id = posts.isEmpty() ? 1 : posts.lastKey() + 1; p.poster = poster; p.name = name; p.caption = caption;
        p.time = System.currentTimeMillis();
        posts.put(p.id, p);
        return p;
    }

    Comment comment(Post post, User poster, String text) {
        Comment c = new Comment();
        c.id = comments.isEmpty() ? 1 : comments.lastKey() + 1; c.post = post; c.poster = poster; c.text = text;
        c.time = System.currentTimeMillis();
        comments.put(c.id, c);
        return c;
    }

    User byName(String name) { return users.stream().filter(u -> u.name.equals(name)).findFirst().orElse(null); }

    User byEmail(String email) { return users.stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null); }

    /** The account with this email and password (the app may send them untrimmed), or null. */
    User auth(String email, String password) {
        User u = email == null || password == null ? null : byEmail(email);
        return u != null && u.password.equals(password.trim()) ? u : null;
    }

    static Map<String, Object> error(String text) { return obj("error", text); }

    static Map<String, Object> success() { return obj("response", "Success"); }

    static int num(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
    }

    /** Answers one api.php request; args is the Base64 of the request's JSON object. */
    @SuppressWarnings("unchecked")
    Object api(String args) throws Exception {
        if (args == null) return error("No request");
        Map<String, Object> q = (Map<String, Object>) Json.parse(new String(Base64.getDecoder().decode(args.replace(' ', '+')), StandardCharsets.UTF_8));
        Function<String, String> a = k -> q.get(k) == null ? null : q.get(k).toString();
        String action = a.apply("action");
        User me = auth(a.apply("email"), a.apply("password"));
        if (action == null) return me == null ? error("Incorrect email or password") : obj("userdata", obj("user_name", me.name, "primary_image", me.image));
        switch (action) {
            case "acct_register": return register(a);
            case "forgot_pwd": return forgot(a.apply("account_info"));
            case "acct_edit": return edit(a);
            case "get_affirmations": return obj("affirmations", affirmations);
            case "get_colors": return obj("colors", colors);
            case "get_base":
                if (!"backgrounds".equals(a.apply("type"))) return error("Unknown type");
                return obj("images", backgrounds.stream().limit(num(a.apply("end_img"), Integer.MAX_VALUE))
                        .map(b -> IMAGES + b.get("name") + ".jpg").collect(Collectors.toList()));
            case "get_imglist":
            {
                int start = num(a.apply("image_start"), 0);
                return obj("data", page(recent().filter(p -> start == 0 || p.id < start), a.apply("image_end")));
            }
            case "get_popular_imglist": {
                int start = num(a.apply("image_start"), 0), last = num(a.apply("last_popularity_score"), Integer.MAX_VALUE);
                Stream<Post> s = recent().sorted(Comparator.comparingInt(this::popularity).reversed())
                        .filter(p -> start == 0 || popularity(p) < last || popularity(p) == last && p.id < start);
                return obj("data", page(s, a.apply("image_end")));
            }
            case "get_user_images": {
                User u = byName(a.apply("poster_id"));
                if (u == null) return error("No such user");
                int start = num(a.apply("image_start"), 0);
                return obj("data", page(recent().filter(p -> p.poster == u && (start == 0 || p.id < start)), a.apply("image_end")));
            }
            case "get_acct": {
                User u = byName(a.apply("acct_id"));
                if (u == null) return error("No such user");
                return obj("userdata", obj("user_name", u.name, "first_name", u.first, "last_name", u.last, "user_bio", u.bio,
                        "primary_image", u.image, "is_following", me != null && me.following.contains(u.id)));
            }
            case "get_followers": case "get_following": {
                User u = byName(a.apply("follower_id"));
                if (u == null) return error("No such user");
                int start = num(a.apply("user_start"), 0);
                return obj("followers", users.stream()
                        .filter(f -> action.equals("get_followers") ? f.following.contains(u.id) : u.following.contains(f.id))
                        .filter(f -> f.id > start).limit(num(a.apply("user_count"), 10))
                        .map(f -> obj("user_id", f.id, "user_name", f.name, "primary_image", f.image)).collect(Collectors.toList()));
            }
            case "get_img": {
                Post p = posts.get(num(a.apply("image_id"), 0));
                if (p == null) return error("No such image");
                Map<String, Object> d = item(p);
                d.put("image_like_count", p.likes.size());
                d.put("image_comment_count", commentsOf(p).size());
                d.put("is_liked", me != null && p.likes.containsKey(me.id) ? 1 : 0);
                return obj("image_data", d);
            }
            case "get_comments": {
                Post p = posts.get(num(a.apply("image_id"), 0));
                if (p == null) return error("No such image");
                int start = num(a.apply("comment_start"), Integer.MAX_VALUE);
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                List<Comment> l = commentsOf(p);
                Collections.reverse(l);
                return obj("comment_data", l.stream().filter(c -> c.id < start).limit(20)
                        .map(c -> obj("comment_id", c.id, "comment_text", c.text, "comment_poster_id", c.poster.name,
                                "comment_date", utc.format(new Date(c.time)), "poster_primary_image", c.poster.image))
                        .collect(Collectors.toList()));
            }
            case "get_leader_board": return leaders(num(a.apply("days_past"), 30), a.apply("sort_by"));
        }
        if (me == null) return error(q.containsKey("email") ? "Incorrect email or password" : "Please log in");
        switch (action) {
            case "get_user":
                Map<String, Object> d = obj("user_id", me.id, "user_name", me.name, "email", me.email, "first_name", me.first,
                        "last_name", me.last, "phone", me.phone, "user_website", me.website, "user_bio", me.bio, "primary_image", me.image);
                if (!me.sex.isEmpty()) d.put("user_sex", me.sex);
                if (!me.birthday.isEmpty()) d.put("user_birthday", me.birthday);
                return obj("userdata", d);
            case "follow_user": case "unfollow_user": {
                User u = byName(a.apply("user_id"));
                if (u == null || u == me) return error("No such user to follow");
                if (action.equals("follow_user")) me.following.add(u.id); else me.following.remove(u.id);
                return obj("response", "Success", "is_following", me.following.contains(u.id));
            }
            case "image_search": return search(a.apply("query"), num(a.apply("start"), 0));
        }
        Post p = posts.get(num(a.apply(q.containsKey("img_id") ? "img_id" : "image_id"), 0));
        Comment c = comments.get(num(a.apply("comment_id"), 0));
        switch (action) {
            case "del_comment":
                if (c == null) return error("No such comment");
                if (c.poster != me && c.post.poster != me) return error("Not your comment");
                comments.remove(c.id);
                return success();
            case "report_comment":
                if (c == null) return error("No such comment");
                c.reports.add(me.id);
                return success();
        }
        if (p == null) return error(action.matches("add_like|delete_like|report_image|delete_image|repost_image|add_comment") ? "No such image" : "Unknown action " + action);
        switch (action) {
            case "add_like": case "delete_like":
                if (action.equals("add_like")) p.likes.put(me.id, System.currentTimeMillis()); else p.likes.remove(me.id);
                return obj("is_liked", p.likes.containsKey(me.id) ? 1 : 0, "image_like_count", p.likes.size());
            case "report_image":
                p.reports.add(me.id);
                return success();
            case "delete_image":
                if (p.poster != me) return error("Not your image");
                posts.remove(p.id);
                comments.values().removeIf(k -> k.post == p);
                if (posts.values().stream().noneMatch(k -> k.name.equals(p.name)) && users.stream().noneMatch(u -> u.image.equals(p.name))) {
                    StandInServers.IMAGES.remove(p.name + ".jpg");
                    StandInServers.IMAGES.remove(p.name + "_small.jpg");
                }
                return success();
            case "repost_image":
                p.reposts++;
                return obj("response", "Success", "image_id", post(me, p.name, p.caption).id);
            case "add_comment":
                String text = a.apply("comment_data");
                if (text == null || text.trim().isEmpty()) return error("Empty comment");
                return obj("comment_id", comment(p, me, text).id);
        }
        return error("Unknown action " + action);
    }

    int popularity(Post p) { return 2 * p.likes.size() + commentsOf(p).size() + 3 * p.reposts; }

    List<Comment> commentsOf(Post p) {
        return comments.values().stream().filter(c -> c.post == p).collect(Collectors.toList());
    }

    Map<String, Object> item(Post p) {
        return obj("image_id", p.id, "image_name", p.name, "image_poster_id", p.poster.name, "image_caption", p.caption, "popularity_score", popularity(p));
    }

    /** Posts, newest first; the app pages with the last image_id it holds ("0" first). */
    Stream<Post> recent() { return posts.descendingMap().values().stream(); }

    List<Object> page(Stream<Post> s, String count) {
        return s.limit(num(count, 48)).map(this::item).collect(Collectors.toList());
    }

    Object register(Function<String, String> a) throws Exception {
        String email = a.apply("email"), pass = a.apply("password"), name = a.apply("user_name");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return obj("errors", "Please enter a valid email address");
        if (pass == null || pass.trim().length() < 6) return obj("errors", "The password needs at least 6 characters");
        if (name == null || name.trim().length() < 3) return obj("errors", "The user name needs at least 3 characters");
        if (byEmail(email) != null) return obj("errors", "An account with this email already exists");
        if (byName(name.trim()) != null) return obj("errors", "This user name is taken");
        String[] colours = {"#cc3333", "#3366cc", "#33aa55", "#aa44aa", "#dd8800"};
        User u = register(email, pass, name.trim(), Objects.toString(a.apply("first_name"), ""), Objects.toString(a.apply("last_name"), ""),
                colours[users.size() % colours.length] + " circle");
        mail(u, "welcome, " + u.name + ", your account is ready.");
        return success();
    }

    Object forgot(String who) {
        if (who == null || who.trim().isEmpty()) return error("Enter your email or user name");
        User u = byEmail(who) != null ? byEmail(who) : byName(who.trim());
        if (u == null) return error("No account found for " + who.trim());
        mail(u, "your password is " + u.password);
        return success();
    }

    /**
     * Nothing is sent: the text is only added to outbox and printed to standard output.
     */
    void mail(User to, String text) {
        outbox.add("To " + to.email + ": " + text);
        System.out.println("stand-in mail: " + outbox.get(outbox.size() - 1));
    }

    Object edit(Function<String, String> a) {
        User me = auth(a.apply("current_email"), a.apply("current_password"));
        if (me == null) return error("Incorrect email or password");
        String name = a.apply("user_name"), email = a.apply("email"), pass = a.apply("password"), sex = a.apply("sex"), image = a.apply("user_primary_image");
        User other = name == null ? null : byName(name.trim());
        if (other != null && other != me) return obj("errors", "This user name is taken");
        if (name != null && name.trim().length() < 3) return obj("errors", "The user name needs at least 3 characters");
        other = email == null ? null : byEmail(email);
        if (other != null && other != me) return obj("errors", "An account with this email already exists");
        if (email != null && !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return obj("errors", "Please enter a valid email address");
        if (pass != null && pass.trim().length() < 6) return obj("errors", "The password needs at least 6 characters");
        if (sex != null && !sex.matches("[01]")) return obj("errors", "Unknown sex");
        if (image != null && !StandInServers.IMAGES.containsKey(image + ".jpg")) return error("No such image");
        if (name != null) me.name = name.trim();
        if (email != null) me.email = email.trim();
        if (pass != null) me.password = pass.trim();
        if (sex != null) me.sex = sex;
        if (image != null) me.image = image;
        me.first = Objects.toString(a.apply("first_name"), me.first);
        me.last = Objects.toString(a.apply("last_name"), me.last);
        me.phone = Objects.toString(a.apply("phone"), me.phone);
        me.website = Objects.toString(a.apply("website"), me.website);
        me.bio = Objects.toString(a.apply("bio"), me.bio);
        me.birthday = Objects.toString(a.apply("birthday"), me.birthday);
        return success();
    }

    /** Per user: posts made, likes and comments received on them in the last days, and points from those. */
    Object leaders(int days, String sortBy) {
        long since = System.currentTimeMillis() - days * DAY;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (User u : users) {
            int images = (int) posts.values().stream().filter(p -> p.poster == u && p.time >= since).count();
            int likes = (int) posts.values().stream().filter(p -> p.poster == u).flatMap(p -> p.likes.values().stream()).filter(t -> t >= since).count();
            int talk = (int) comments.values().stream().filter(c -> c.post.poster == u && c.time >= since).count();
            int points = 5 * images + 2 * likes + talk;
            if (points > 0) rows.add(obj("user_name", u.name, "primary_image_name", u.image, "like_total", likes,
                    "comment_total", talk, "image_total", images, "leader_points", points));
        }
        String key = sortBy != null && sortBy.endsWith("_total") ? sortBy : "leader_points";
        rows.sort((x, y) -> (Integer) y.get(key) - (Integer) x.get(key));
        return obj("data", rows);
    }

    /** Stored pictures (posts by caption and poster, backgrounds by title) holding every word of the query. */
    Object search(String query, int start) {
        if (query == null || words(query).isEmpty()) return error("Nothing to search for");
        Map<String, String> texts = new LinkedHashMap<>();
        for (Post p : (Iterable<Post>) recent()::iterator) texts.putIfAbsent(p.name, p.caption + " " + p.poster.name);
        for (Map<String, Object> b : backgrounds) texts.put((String) b.get("name"), (String) b.get("title"));
        Set<String> words = words(query);
        List<Object> hits = texts.entrySet().stream()
                .filter(e -> words(e.getValue()).containsAll(words))
                .map(e -> obj("thumbnailurl", IMAGES + e.getKey() + "_small.jpg", "clickurl", IMAGES + e.getKey() + ".jpg"))
                .collect(Collectors.toList());
        List<Object> page = hits.stream().skip(start).limit(35).collect(Collectors.toList());
        return obj("bossresponse", obj("responsecode", "200", "images",
                obj("start", start, "count", page.size(), "totalresults", hits.size(), "results", page)));
    }

    static Set<String> words(String s) {
        return Arrays.stream(s.toLowerCase().split("\\W+")).filter(w -> !w.isEmpty()).collect(Collectors.toSet());
    }

    /** upload_image.php: a multipart body with user_email, user_password, image_caption or profile_pic, and UploadFile. */
    Object upload(String type, byte[] body) throws Exception {
        Matcher bm = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (bm == null || !bm.find()) return error("Not a multipart upload");
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (n.find()) parts.put(n.group(1), part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()));
        }
        Function<String, String> text = k -> parts.get(k) == null ? null : new String(parts.get(k).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        User me = auth(text.apply("user_email"), text.apply("user_password"));
        if (me == null) return error("Incorrect email or password");
        BufferedImage img = parts.get("UploadFile") == null ? null
                : ImageIO.read(new ByteArrayInputStream(parts.get("UploadFile").getBytes(StandardCharsets.ISO_8859_1)));
        if (img == null) return error("No picture was received");
        String name = "img" + ++seq;
        StandInServers.store(name, img);
        if ("1".equals(text.apply("profile_pic"))) return obj("response", "Success", "IMID", name);
        String caption = text.apply("image_caption");
        return obj("response", "Success", "IMID", post(me, name, caption == null ? "" : caption.trim()).id, "image_name", name);
    }
}
