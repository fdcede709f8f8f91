/*
 * Replacement for the app's own API server, which cannot be had. It serves every endpoint the app
 * calls, on localhost at the port the app's resource strings name, from the data files under
 * stubs/appserver/data, and keeps what the app posts in memory so that later reads return it:
 * feeds by section with paging, dates, grouped top stories, ads and sponsored news; single items,
 * reports, search, top shared, merchandise, channel videos and images; rendered article and video
 * pages; users, sections, contacts and invites; discussions and their messages with uploads;
 * tracking, push registration, short links and scaled images. Started by the README's start
 * command and in-process by the tests (AppServer.start()).
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class AppServer {
    /** The port the app's api_endpoint, cdn_endpoint and share strings point at. */
    public static final int PORT = 18080;
    private static final int FEED_LIMIT = 10;
    private static final int TOP_STORIES_PER_SECTION = 3;
    private static final int TOP_STORIES_SECTIONS_PER_PAGE = 3;

    private static HttpServer server;
    private static Store store;

    private AppServer() {
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("App server on " + Store.ORIGIN);
    }

    /** Starts the server once per process; later calls leave it running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        store = new Store(new File(System.getProperty("appserver.data", "stubs/appserver/data")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", AppServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Forgets everything posted, back to the data files. */
    public static synchronized void reset() throws IOException {
        store = new Store(store.dataDir);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** What the app has sent to the server: the users, tracked events and push registrations. */
    public static synchronized Map<String, Object> state() {
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        state.put("users", store.users);
        state.put("tracked", store.tracked);
        state.put("pushRegistrations", store.pushRegistrations);
        state.put("reported", store.reported);
        state.put("invites", store.invites);
        state.put("chats", store.chats);
        return state;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Store s;
            synchronized (AppServer.class) {
                s = store;
            }
            if (path.startsWith("/api/")) {
                api(exchange, new Request(exchange, path.substring(5)), s);
            } else {
                site(exchange, new Request(exchange, path), s);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void api(HttpExchange exchange, Request r, Store s) throws IOException {
        String first = r.path[0];
        boolean post = "POST".equals(r.method);
        JsonObject result;
        switch (first) {
        case "feed":
            if (r.path.length == 1) {
                result = feed(r, s);
            } else if ("yesterday".equals(r.path[1])) {
                result = topShared(r, s);
            } else {
                JsonObject item = s.item(r.path[2]);
                if (item == null) {
                    notFound(exchange);
                    return;
                }
                if (post && "flag".equals(r.get("action"))) {
                    synchronized (s) {
                        s.reported.add(r.path[2]);
                    }
                    ok(exchange, new JsonObject());
                    return;
                }
                result = new JsonObject();
                result.add("feed", s.publicItem(item));
            }
            break;
        case "search":
            result = search(r, s);
            break;
        case "merchandise":
            result = page("products", s.products, (r.getInt("page", 1) - 1) * r.getInt("limit", 20), r.getInt("limit", 20), s);
            break;
        case "channel":
            result = page("videos", byType(s, r, "video", "official_mv"), r.getInt("offset", 0), r.getInt("limit", 20), s);
            break;
        case "images":
            result = page("images", byType(s, r, "image", null), r.getInt("offset", 0), r.getInt("limit", 20), s);
            break;
        case "news":
        case "recipe":
        case "video":
            news(exchange, r, s);
            return;
        case "track":
            synchronized (s) {
                s.tracked.add(new LinkedHashMap<String, String>(r.params));
            }
            ok(exchange, new JsonObject());
            return;
        case "user":
            result = user(exchange, r, s);
            if (result == null) {
                return;
            }
            break;
        case "chat":
            result = chat(exchange, r, s);
            if (result == null) {
                return;
            }
            break;
        case "access":
            JsonObject permissions = new JsonObject();
            permissions.addProperty("chat", s.userByEmail(r.get("email")) != null);
            JsonObject reply = new JsonObject();
            reply.add("permissions", permissions);
            json(exchange, 200, reply);
            return;
        case "gcm":
            synchronized (s) {
                if ("register".equals(r.path[1])) {
                    s.pushRegistrations.put(r.get("regId"), r.get("email", ""));
                } else {
                    s.pushRegistrations.remove(r.get("regId"));
                }
            }
            ok(exchange, new JsonObject());
            return;
        case "css":
        case "js":
            asset(exchange, first + "/" + r.path[1].replace("news.css", "news.normal.css"));
            return;
        default:
            notFound(exchange);
            return;
        }
        ok(exchange, result);
    }

    /* Feeds */

    private static JsonObject feed(Request r, Store s) {
        String filter = r.get("filter", "all");
        String lang = r.get("lang", "en");
        boolean latest = "latest".equals(r.get("mode"));
        long minDate = Store.parseIso(r.get("min_date", ""));
        long maxDate = Store.parseIso(r.get("max_date", ""));
        int offset = r.getInt("offset", 0);
        int limit = r.getInt("limit", FEED_LIMIT);
        JsonObject result = new JsonObject();
        List<JsonObject> feed;
        if ("top-stories".equals(filter) && "grouped_pop".equals(r.get("type"))) {
            feed = groupedTopStories(r, s, lang, result);
        } else {
            List<JsonObject> all = new ArrayList<JsonObject>();
            for (JsonObject item : s.itemsFor(lang, latest)) {
                long date = s.publishedAt(item);
                if (("all".equals(filter) || "top-stories".equals(filter) || filter.equals(Store.str(item, "category")))
                        && (minDate == 0 || date > minDate) && (maxDate == 0 || date < maxDate)) {
                    all.add(item);
                }
            }
            feed = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        }
        result.add("feed", s.publicItems(feed));
        if ("1".equals(r.get("extra"))) {
            List<JsonObject> extras = new ArrayList<JsonObject>();
            for (JsonObject extra : s.extras) {
                if (lang.equals(Store.str(extra, "lang"))) {
                    extras.add(extra);
                }
            }
            result.add("extra", s.publicItems(extras));
        }
        result.addProperty("variation", r.get("var", latest ? "latest_v1" : "popular_v1"));
        return result;
    }

    /**
     * Top stories grouped by section: a page holds a few sections, each with its cover and its
     * most popular items; the first page starts with the recommended-sections card.
     */
    private static List<JsonObject> groupedTopStories(Request r, Store s, String lang, JsonObject result) {
        List<String> sections = new ArrayList<String>();
        String categories = r.get("categories", "");
        for (String section : categories.isEmpty() ? s.covers.keySet() : Arrays.asList(categories.split(","))) {
            sections.add(section);
        }
        int page = r.getInt("page", 0);
        List<JsonObject> feed = new ArrayList<JsonObject>();
        JsonObject grouped = new JsonObject();
        List<JsonObject> popular = s.itemsFor(lang, false);
        if (page == 0 && r.get("recommended_sections") != null) {
            for (JsonObject item : s.items) {
                if ("widget".equals(Store.str(item, "item_type")) && lang.equals(Store.str(item, "lang"))) {
                    JsonObject widget = item.deepCopy();
                    widget.addProperty("html", Pages.sectionsWidget(Arrays.asList(r.get("recommended_sections").split(",")),
                            popular.subList(0, Math.min(2, popular.size())), s));
                    feed.add(widget);
                }
            }
        }
        int from = page * TOP_STORIES_SECTIONS_PER_PAGE;
        for (String section : sections.subList(Math.min(from, sections.size()),
                Math.min(from + TOP_STORIES_SECTIONS_PER_PAGE, sections.size()))) {
            JsonArray titles = new JsonArray();
            JsonArray times = new JsonArray();
            for (JsonObject item : popular) {
                if (section.equals(Store.str(item, "category")) && titles.size() < TOP_STORIES_PER_SECTION) {
                    feed.add(item);
                    titles.add(Store.str(item, "title"));
                    times.add(Store.iso(s.publishedAt(item)));
                }
            }
            if (titles.size() > 0 && s.covers.containsKey(section)) {
                grouped.addProperty("cover-" + section, s.covers.get(section));
                grouped.addProperty("name-" + section, section);
                grouped.add("titles-" + section, titles);
                grouped.add("times-" + section, times);
            }
        }
        result.add("grouped", grouped);
        return feed;
    }

    private static JsonObject topShared(Request r, Store s) {
        long since = System.currentTimeMillis() - r.getInt("days", 1) * 24 * 3600000L;
        List<JsonObject> shared = new ArrayList<JsonObject>();
        for (JsonObject item : s.itemsFor(r.get("lang", "en"), false)) {
            if (s.publishedAt(item) >= since && Store.num(item, "share_count") > 0) {
                shared.add(item);
            }
        }
        shared.sort((a, b) -> Integer.compare(Store.num(b, "share_count"), Store.num(a, "share_count")));
        JsonObject result = new JsonObject();
        result.add("feed", s.publicItems(shared.subList(0, Math.min(r.getInt("limit", 5), shared.size()))));
        return result;
    }

    private static JsonObject search(Request r, Store s) {
        String q = r.get("q", "").toLowerCase();
        String filters = r.get("filters", "");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject item : s.itemsFor(r.get("lang", "en"), true)) {
            String text = (Store.str(item, "title") + " " + Store.str(item, "summary")).toLowerCase();
            if (!q.isEmpty() && text.contains(q)
                    && (filters.isEmpty() || Arrays.asList(filters.split(",")).contains(Store.str(item, "item_type")))) {
                found.add(item);
            }
        }
        JsonObject result = new JsonObject();
        result.add("content", s.publicItems(found));
        return result;
    }

    private static List<JsonObject> byType(Store s, Request r, String type, String videoType) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject item : s.itemsFor(r.get("lang", "en"), !"popular".equals(r.get("sort")))) {
            if (type.equals(Store.str(item, "item_type"))
                    && (videoType == null || videoType.equals(Store.str(item, "video_type")))) {
                list.add(item);
            }
        }
        return list;
    }

    private static JsonObject page(String key, List<JsonObject> list, int offset, int limit, Store s) {
        JsonObject result = new JsonObject();
        offset = Math.max(0, Math.min(offset, list.size()));
        result.add(key, s.publicItems(list.subList(offset, Math.min(offset + limit, list.size()))));
        return result;
    }

    /** news/<id> and video/<id> render pages; otherwise the news entries as JSON. */
    private static void news(HttpExchange exchange, Request r, Store s) throws IOException {
        JsonObject item = r.path.length > 1 ? s.item(r.path[1]) : null;
        if (item == null && r.get("url") != null) {
            for (JsonObject candidate : s.items) {
                if (r.get("url").equals(Store.str(candidate, "url"))) {
                    item = candidate;
                }
            }
        }
        if ("true".equals(r.get("render"))) {
            if (item == null) {
                notFound(exchange);
                return;
            }
            List<JsonObject> related = new ArrayList<JsonObject>();
            List<JsonObject> popular = new ArrayList<JsonObject>();
            for (JsonObject other : s.itemsFor("en", false)) {
                if (other != item && "news".equals(Store.str(other, "item_type"))) {
                    List<JsonObject> target = Store.str(item, "category").equals(Store.str(other, "category")) ? related : popular;
                    if (target.size() < 3) {
                        target.add(other);
                    }
                }
            }
            String html = "video".equals(r.path[0]) ? Pages.video(item, related, s) : Pages.article(item, related, popular, s);
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject result = new JsonObject();
        if (item != null) {
            result.add("news", s.publicItem(item));
        } else {
            result.add("news", s.publicItems(byType(s, r, "news", null)));
        }
        ok(exchange, result);
    }

    /* Users */

    private static JsonObject user(HttpExchange exchange, Request r, Store s) throws IOException {
        String sub = r.path.length > 1 ? r.path[1] : "";
        JsonObject result = new JsonObject();
        if ("section".equals(sub)) {
            result.addProperty("experiment", r.get("referrer", "organic"));
            JsonObject preselected = new JsonObject();
            preselected.add("en", array("top-stories", "singapore", "sports", "tech"));
            preselected.add("zh", array("top-stories", "singapore", "entertainment"));
            result.add("preselected", preselected);
            return result;
        }
        if ("contacts".equals(sub)) {
            JsonArray exists = new JsonArray();
            for (String email : r.get("emails", "").split(",")) {
                if (s.userByEmail(email.trim()) != null) {
                    exists.add(email.trim());
                }
            }
            result.add("exists", exists);
            return result;
        }
        if ("invite".equals(sub)) {
            synchronized (s) {
                s.invites.add(new LinkedHashMap<String, String>(r.params));
            }
            return result;
        }
        if (!sub.isEmpty()) {
            JsonObject user = s.users.get(sub);
            if (user == null) {
                notFound(exchange);
                return null;
            }
            if (r.path.length > 2) {
                result.add("chats", chatList(s, sub, "friend".equals(r.path[2]) ? "friend" : "mine", r));
                return result;
            }
            JsonObject profile = s.userCard(sub);
            int chats = 0;
            int messages = 0;
            synchronized (s) {
                for (JsonObject chat : s.chats) {
                    chats += sub.equals(Store.str(chat, "user")) && !chat.has("members") ? 1 : 0;
                    for (JsonElement m : chat.getAsJsonArray("messages")) {
                        messages += sub.equals(Store.str(m.getAsJsonObject(), "user")) ? 1 : 0;
                    }
                }
            }
            profile.addProperty("chats_count", chats);
            profile.addProperty("chat_messages_count", messages);
            result.add("user", profile);
            return result;
        }
        // POST user: registers the e-mail and updates what was sent
        String email = r.get("email");
        if (email == null || email.isEmpty()) {
            json(exchange, 400, error("an e-mail is needed"));
            return null;
        }
        JsonObject user;
        synchronized (s) {
            user = s.registerUser(email);
            for (String key : new String[] { "name", "categories", "experiments", "time_of_day", "timezone" }) {
                if (r.get(key) != null) {
                    user.addProperty(key, r.get(key));
                }
            }
            if ("true".equals(r.get("reviewed"))) {
                user.addProperty("reviewed", true);
            }
            if (r.files.containsKey("image")) {
                user.addProperty("image", s.saveUpload(r.files.get("image")));
            }
        }
        JsonObject out = user.deepCopy();
        JsonArray suggest = new JsonArray();
        String categories = Store.str(user, "categories");
        for (String section : s.covers.keySet()) {
            if (suggest.size() < 3 && (categories == null || !Arrays.asList(categories.split(",")).contains(section))) {
                suggest.add(section);
            }
        }
        out.add("suggest_subscribes", suggest);
        result.add("user", out);
        return result;
    }

    private static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /* Discussions */

    /** kind: popular, latest (public), mine (started by the user) or friend (the user's private). */
    private static JsonArray chatList(Store s, String userId, String kind, Request r) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        synchronized (s) {
            for (JsonObject chat : s.chats) {
                boolean isPrivate = chat.has("members");
                if ("friend".equals(kind) ? isPrivate && Arrays.asList(Store.str(chat, "members").split(",")).contains(userId)
                        : !isPrivate && (!"mine".equals(kind) || userId.equals(Store.str(chat, "user")))) {
                    list.add(chat);
                }
            }
        }
        if ("popular".equals(kind)) {
            list.sort((a, b) -> Integer.compare(b.getAsJsonArray("messages").size(), a.getAsJsonArray("messages").size()));
        } else {
            list.sort((a, b) -> Store.str(b, "datetime").compareTo(Store.str(a, "datetime")));
        }
        int offset = Math.min(r.getInt("offset", 0), list.size());
        JsonArray out = new JsonArray();
        for (JsonObject chat : list.subList(offset, Math.min(offset + r.getInt("limit", 20), list.size()))) {
            out.add(s.publicChat(chat, userId));
        }
        return out;
    }

    private static JsonObject chat(HttpExchange exchange, Request r, Store s) throws IOException {
        JsonObject result = new JsonObject();
        JsonObject viewer = s.userByEmail(r.get("email"));
        String viewerId = viewer == null ? null : Store.str(viewer, "id");
        boolean post = "POST".equals(r.method);
        if (r.path.length == 1 && !post) {
            result.add("chats", chatList(s, viewerId, r.get("type", "popular"), r));
            return result;
        }
        if (post && viewer == null) {
            json(exchange, 403, error("sign in first"));
            return null;
        }
        if (r.path.length == 1) {
            JsonObject chat;
            synchronized (s) {
                if (r.get("friend_id") != null) {
                    chat = s.privateChat(viewerId, r.get("friend_id"));
                } else {
                    chat = new JsonObject();
                    chat.addProperty("id", s.newId("c"));
                    chat.addProperty("title", decode(r.get("topic", "")));
                    chat.addProperty("description", decode(r.get("description", "")));
                    chat.addProperty("user", viewerId);
                    chat.addProperty("datetime", Store.iso(System.currentTimeMillis()));
                    chat.add("attachments", uploads(r, s));
                    chat.add("messages", new JsonArray());
                    s.chats.add(0, chat);
                }
            }
            result.add("chat", s.publicChat(chat, viewerId));
            return result;
        }
        JsonObject chat = s.chat(r.path[1]);
        if (chat == null) {
            notFound(exchange);
            return null;
        }
        String action = r.path[r.path.length - 1];
        String messageId = r.path.length == 4 ? r.path[2] : null;
        synchronized (s) {
            JsonArray messages = chat.getAsJsonArray("messages");
            if ("report".equals(action)) {
                s.reported.add(messageId == null ? r.path[1] : messageId);
                return result;
            }
            if ("delete".equals(action)) {
                if (messageId == null && viewerId.equals(Store.str(chat, "user"))) {
                    s.chats.remove(chat);
                    return result;
                }
                for (int i = 0; i < messages.size(); i++) {
                    JsonObject message = messages.get(i).getAsJsonObject();
                    if (message.get("id").getAsString().equals(messageId) && viewerId.equals(Store.str(message, "user"))) {
                        messages.remove(i);
                        return result;
                    }
                }
                json(exchange, 403, error("only the author can delete"));
                return null;
            }
            if (post) {
                JsonObject message = new JsonObject();
                message.addProperty("id", s.newId("m"));
                message.addProperty("user", viewerId);
                message.addProperty("message", r.get("message", ""));
                message.addProperty("datetime", Store.iso(System.currentTimeMillis()));
                if (r.get("quote_id") != null) {
                    message.addProperty("quote_id", r.get("quote_id"));
                }
                message.add("attachments", uploads(r, s));
                messages.add(message);
                result.add("message", s.publicMessage(message, chat));
                return result;
            }
            JsonObject out = s.publicChat(chat, viewerId);
            JsonArray page = new JsonArray();
            int offset = Math.min(r.getInt("offset", 0), messages.size());
            for (int i = offset; i < Math.min(offset + r.getInt("limit", 20), messages.size()); i++) {
                page.add(s.publicMessage(messages.get(i).getAsJsonObject(), chat));
            }
            out.add("messages", page);
            result.add("chat", out);
            return result;
        }
    }

    private static JsonArray uploads(Request r, Store s) {
        JsonArray attachments = new JsonArray();
        for (int i = 0; r.files.containsKey("attachments[" + i + "]"); i++) {
            JsonObject image = new JsonObject();
            image.addProperty("url", s.saveUpload(r.files.get("attachments[" + i + "]")));
            attachments.add(image);
        }
        return attachments;
    }

    /** The app sends discussion titles and descriptions URL-encoded inside the multipart fields. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /* Pages, images and links outside the API */

    private static void site(HttpExchange exchange, Request r, Store s) throws IOException {
        String first = r.path[0];
        switch (first) {
        case "static":
            image(exchange, new File(new File(s.dataDir, "images"), r.path[1]), null, 0, 0);
            return;
        case "uploads":
            byte[] upload = s.uploads.get(r.path[1]);
            if (upload == null) {
                notFound(exchange);
            } else {
                send(exchange, 200, "image/jpeg", upload);
            }
            return;
        case "image":
            imageResize(exchange, r, s);
            return;
        case "web":
            send(exchange, 200, "text/html; charset=utf-8", Pages.web(s.item(r.path[r.path.length - 1]), s).getBytes(StandardCharsets.UTF_8));
            return;
        case "share":
        case "read":
            JsonObject item = s.item(r.path[r.path.length - 1]);
            send(exchange, item == null ? 404 : 200, "text/html; charset=utf-8", Pages.web(item, s).getBytes(StandardCharsets.UTF_8));
            return;
        case "l":
            // short links name the content: /l/<channel>/content/<id>
            exchange.getResponseHeaders().set("Location", Store.ORIGIN + "/share/" + r.path[1] + "/" + r.path[r.path.length - 1]);
            send(exchange, 302, "text/plain", new byte[0]);
            return;
        default:
            notFound(exchange);
        }
    }

    /**
     * image?url=<image>&max_width=<w> (or width and height): the image scaled down to fit. The url
     * is one of the images served here or a file name among them.
     */
    private static void imageResize(HttpExchange exchange, Request r, Store s) throws IOException {
        String url = r.get("url", "default.png");
        byte[] upload = null;
        File file;
        if (url.startsWith(Store.ORIGIN + "/uploads/")) {
            upload = s.uploads.get(url.substring(url.lastIndexOf('/') + 1));
            file = null;
        } else {
            file = new File(new File(s.dataDir, "images"), url.substring(url.lastIndexOf('/') + 1));
            if (!file.isFile()) {
                file = new File(new File(s.dataDir, "images"), "default.png");
            }
        }
        int width = (int) Double.parseDouble(r.get("max_width", r.get("width", "0")));
        int height = (int) Double.parseDouble(r.get("height", "0"));
        image(exchange, file, upload, width, height);
    }

    private static void image(HttpExchange exchange, File file, byte[] data, int maxWidth, int maxHeight) throws IOException {
        if (data == null) {
            if (file == null || !file.isFile()) {
                notFound(exchange);
                return;
            }
            data = Files.readAllBytes(file.toPath());
        }
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
        if (source == null) {
            send(exchange, 200, "application/octet-stream", data);
            return;
        }
        double scale = 1;
        if (maxWidth > 0 && source.getWidth() > maxWidth) {
            scale = (double) maxWidth / source.getWidth();
        }
        if (maxHeight > 0 && source.getHeight() * scale > maxHeight) {
            scale = (double) maxHeight / source.getHeight();
        }
        if (scale < 1) {
            int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();
            source = scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(source, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    /** The app's page styles and script, from its assets. */
    private static void asset(HttpExchange exchange, String name) throws IOException {
        File file = new File(System.getProperty("appserver.assets", "src/main/assets"), name);
        if (!file.isFile()) {
            notFound(exchange);
            return;
        }
        send(exchange, 200, name.endsWith(".css") ? "text/css" : "application/javascript", Files.readAllBytes(file.toPath()));
    }

    /* Replies */

    private static JsonObject error(String message) {
        JsonObject meta = new JsonObject();
        meta.addProperty("msg", message);
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        return reply;
    }

    private static void ok(HttpExchange exchange, JsonObject result) throws IOException {
        JsonObject reply = error("ok");
        reply.add("result", result);
        json(exchange, 200, reply);
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        json(exchange, 404, error("not found"));
    }

    private static void json(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
    }
}
