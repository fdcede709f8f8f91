/*
 * Part of the replacement for the app's own API server (see AppServer): the items, sections,
 * products, users and discussions read from the data files, and what the app posts (users,
 * discussions, messages, reports, tracking, push registrations), kept in memory.
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Store {
    static final String ORIGIN = "http://localhost:" + AppServer.PORT;
    private static final long HOUR = 3600000L;

    final File dataDir;
    /** Dates in the data files are ages, counted back from when the data was loaded. */
    final long loadedAt = System.currentTimeMillis();
    final List<JsonObject> items = new ArrayList<JsonObject>();
    final List<JsonObject> extras = new ArrayList<JsonObject>();
    final List<JsonObject> products = new ArrayList<JsonObject>();
    final Map<String, String> covers = new LinkedHashMap<String, String>();
    final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
    final List<JsonObject> chats = new ArrayList<JsonObject>();
    final Set<String> reported = new HashSet<String>();
    final List<Map<String, String>> tracked = new ArrayList<Map<String, String>>();
    final Map<String, String> pushRegistrations = new LinkedHashMap<String, String>();
    final List<Map<String, String>> invites = new ArrayList<Map<String, String>>();
    final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    private int nextId = 1000;

    Store(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (JsonElement e : read("items.json").getAsJsonArray()) {
            items.add(e.getAsJsonObject());
        }
        for (JsonElement e : read("extras.json").getAsJsonArray()) {
            extras.add(e.getAsJsonObject());
        }
        for (JsonElement e : read("products.json").getAsJsonArray()) {
            products.add(e.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : read("covers.json").getAsJsonObject().entrySet()) {
            covers.put(e.getKey(), e.getValue().getAsString());
        }
        for (JsonElement e : read("users.json").getAsJsonArray()) {
            users.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : read("chats.json").getAsJsonArray()) {
            JsonObject chat = e.getAsJsonObject();
            chat.addProperty("datetime", ago(chat.remove("age_hours").getAsDouble()));
            for (JsonElement m : chat.getAsJsonArray("messages")) {
                m.getAsJsonObject().addProperty("datetime", ago(m.getAsJsonObject().remove("age_hours").getAsDouble()));
            }
            chats.add(chat);
        }
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static long parseIso(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    String ago(double hours) {
        return iso(loadedAt - (long) (hours * HOUR));
    }

    long publishedAt(JsonObject item) {
        return loadedAt - (long) (item.has("age_hours") ? item.get("age_hours").getAsDouble() * HOUR : 0);
    }

    static int score(JsonObject item) {
        return num(item, "share_count") * 3 + num(item, "click_count");
    }

    static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The item as the app reads it: dates and nested users filled in, data-only keys left out. */
    JsonObject publicItem(JsonObject item) {
        JsonObject out = item.deepCopy();
        out.remove("age_hours");
        out.remove("lang");
        out.addProperty("published_at", iso(publishedAt(item)));
        if (out.has("time_end_days")) {
            out.addProperty("time_end", iso(loadedAt + out.remove("time_end_days").getAsLong() * 24 * HOUR));
        }
        if (out.has("last_message")) {
            JsonObject message = out.getAsJsonObject("last_message");
            message.addProperty("datetime", ago(message.remove("datetime_age_hours").getAsDouble()));
        }
        return out;
    }

    JsonArray publicItems(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject item : list) {
            array.add(publicItem(item));
        }
        return array;
    }

    JsonObject item(String id) {
        for (JsonObject item : items) {
            if (id.equals(str(item, "id"))) {
                return item;
            }
        }
        for (JsonObject item : extras) {
            if (id.equals(str(item, "id"))) {
                return item;
            }
        }
        return null;
    }

    /** The items of a language, without reported ones, most popular or newest first. */
    List<JsonObject> itemsFor(String lang, boolean latest) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject item : items) {
            if (lang.equals(str(item, "lang")) && !reported.contains(str(item, "id"))
                    && !"widget".equals(str(item, "item_type"))) {
                list.add(item);
            }
        }
        Collections.sort(list, latest ? byDate() : byScore());
        return list;
    }

    Comparator<JsonObject> byDate() {
        return new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(publishedAt(b), publishedAt(a));
            }
        };
    }

    static Comparator<JsonObject> byScore() {
        return new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Integer.compare(score(b), score(a));
            }
        };
    }

    /* Users */

    synchronized JsonObject userByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (email != null && email.equalsIgnoreCase(str(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    /** The user with this e-mail, registered on first sight with a name taken from the e-mail. */
    synchronized JsonObject registerUser(String email) {
        JsonObject user = userByEmail(email);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", newId("u"));
            user.addProperty("email", email);
            user.addProperty("name", email.substring(0, Math.max(1, email.indexOf('@'))));
            user.addProperty("image", ORIGIN + "/static/avatar_c.png");
            user.addProperty("reviewed", false);
            users.put(str(user, "id"), user);
        }
        return user;
    }

    /** A user as shown beside discussions and messages. */
    JsonObject userCard(String id) {
        JsonObject user = users.get(id);
        JsonObject card = new JsonObject();
        card.addProperty("id", id);
        card.addProperty("name", user == null ? "?" : str(user, "name"));
        card.addProperty("image", user == null ? null : str(user, "image"));
        return card;
    }

    /* Discussions */

    synchronized JsonObject chat(String id) {
        for (JsonObject chat : chats) {
            if (id.equals(str(chat, "id"))) {
                return chat;
            }
        }
        return null;
    }

    /**
     * A discussion as the lists show it, without its messages; a private chat shows the member
     * who is not the viewer.
     */
    synchronized JsonObject publicChat(JsonObject chat, String viewerId) {
        JsonObject out = new JsonObject();
        for (String key : new String[] { "id", "title", "description", "datetime" }) {
            if (chat.has(key)) {
                out.add(key, chat.get(key));
            }
        }
        String starter = str(chat, "user");
        if (chat.has("members")) {
            for (String member : str(chat, "members").split(",")) {
                if (!member.equals(viewerId)) {
                    starter = member;
                }
            }
        }
        out.add("user", userCard(starter));
        JsonArray messages = chat.getAsJsonArray("messages");
        out.addProperty("reply_count", messages.size());
        out.addProperty("is_private", chat.has("members"));
        out.addProperty("is_featured", chat.has("is_featured") && chat.get("is_featured").getAsBoolean());
        out.add("attachments", chat.has("attachments") ? chat.get("attachments") : new JsonArray());
        if (messages.size() > 0) {
            out.add("last_message", publicMessage(messages.get(messages.size() - 1).getAsJsonObject(), chat));
        }
        return out;
    }

    synchronized JsonObject publicMessage(JsonObject message, JsonObject chat) {
        JsonObject out = new JsonObject();
        out.addProperty("id", str(message, "id"));
        out.add("user", userCard(str(message, "user")));
        out.addProperty("message", str(message, "message"));
        out.addProperty("datetime", str(message, "datetime"));
        out.add("attachments", message.has("attachments") ? message.get("attachments") : new JsonArray());
        String quoteId = str(message, "quote_id");
        if (quoteId != null) {
            for (JsonElement other : chat.getAsJsonArray("messages")) {
                if (quoteId.equals(str(other.getAsJsonObject(), "id"))) {
                    out.add("quote", publicMessage(other.getAsJsonObject(), chat));
                }
            }
        }
        return out;
    }

    /** The user's private chat with the friend, opened on first use. */
    synchronized JsonObject privateChat(String userId, String friendId) {
        for (JsonObject chat : chats) {
            if (chat.has("members")) {
                String members = str(chat, "members");
                if (members.equals(userId + "," + friendId) || members.equals(friendId + "," + userId)) {
                    return chat;
                }
            }
        }
        JsonObject chat = new JsonObject();
        chat.addProperty("id", newId("c"));
        chat.addProperty("user", friendId);
        chat.addProperty("members", userId + "," + friendId);
        chat.addProperty("datetime", iso(System.currentTimeMillis()));
        chat.add("messages", new JsonArray());
        chats.add(0, chat);
        return chat;
    }

    /** Keeps an uploaded image and returns where it is served. */
    synchronized String saveUpload(byte[] data) {
        String name = newId("upload") + ".jpg";
        uploads.put(name, data);
        return ORIGIN + "/uploads/" + name;
    }
}
