/*
 * Part of the replacement for the app's own API server (see AppServer): the HTML pages it
 * renders. Article and video pages follow the app's page contract: they load "{api}css/news.css"
 * and "{api}js/news.js" (the app swaps both for its own assets), call Android.onAppViewReady(),
 * define init(options) and getContentEndPosition(), and their buttons call the Android bridge.
 */
package appserver;

import com.google.gson.JsonObject;

import java.util.List;

final class Pages {
    private static final String API = Store.ORIGIN + "/api/";

    private Pages() {
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String head(String title) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(title) + "</title>"
                + "<link rel=\"stylesheet\" href=\"" + API + "css/news.css\">"
                + "<script src=\"" + API + "js/news.js\"></script></head>";
    }

    private static String button(String label, String call) {
        return "<button onclick=\"" + escape(call) + "\">" + escape(label) + "</button>";
    }

    /** Links to other items, which open in the app as related or popular articles. */
    private static String itemLinks(String heading, String type, List<JsonObject> items, Store store) {
        StringBuilder sb = new StringBuilder("<h2>" + heading + "</h2><ul class=\"" + type + "\">");
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i);
            String json = "[" + store.publicItem(item).toString() + "]";
            sb.append("<li onclick=\"").append(escape("Android.openArticle('" + Store.str(item, "id") + "', " + i + ", '"
                    + type + "', " + jsString(json) + ")")).append("\">").append(escape(Store.str(item, "title")))
                    .append("</li>");
        }
        return sb.append("</ul>").toString();
    }

    static String jsString(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String shareButtons() {
        return "<div class=\"share\">" + button("Facebook", "Android.share('facebook')")
                + button("WhatsApp", "Android.share('whatsapp')") + button("Twitter", "Android.share('twitter')")
                + button("WeChat", "Android.share('wechat')") + button("E-mail", "Android.share('email')")
                + button("More", "Android.share('others')") + "</div>";
    }

    /** The article page the app shows in its app view (news/<id>?render=true). */
    static String article(JsonObject item, List<JsonObject> related, List<JsonObject> popular, Store store) {
        String title = Store.str(item, "title");
        String section = Store.str(item, "category");
        String image = Store.str(item, "image");
        StringBuilder sb = new StringBuilder(head(title));
        sb.append("<body data-section=\"").append(escape(section)).append("\"><h1>").append(escape(title)).append("</h1>");
        sb.append("<p class=\"meta\">").append(escape(Store.str(item, "source_name"))).append(" &middot; ")
                .append(Store.iso(store.publishedAt(item))).append("</p>");
        if (image != null) {
            sb.append("<img class=\"lead\" src=\"").append(escape(image)).append("\" onclick=\"")
                    .append(escape("Android.showImageDetail(this.src, " + jsString(title) + ")")).append("\">");
        }
        sb.append("<div id=\"content\"><p>").append(escape(Store.str(item, "summary"))).append("</p></div>");
        sb.append("<div id=\"content-end\"></div>").append(shareButtons());
        sb.append("<div class=\"tools\">").append(button("Read the original", "Android.viewFullArticle()"))
                .append(button("A-", "Android.changeFontSize('small')")).append(button("A", "Android.changeFontSize('normal')"))
                .append(button("A+", "Android.changeFontSize('large')"))
                .append("<button id=\"subscribe\" onclick=\"toggleSubscribe('").append(escape(section)).append("')\">Follow</button>")
                .append("</div>");
        sb.append("<div id=\"comments\">").append(button("Sign in to comment", "Android.showSignInDialog()")).append("</div>");
        sb.append(itemLinks("Related", "related", related, store)).append(itemLinks("Popular", "popular", popular, store));
        sb.append("<p>").append(button("More sections", "Android.openSections('" + section + ",top-stories')"))
                .append(button("All popular news", "Android.viewAllPopularNews()")).append("</p></body></html>");
        return sb.toString();
    }

    /** The video page (video/<id>?render=true). */
    static String video(JsonObject item, List<JsonObject> related, Store store) {
        String title = Store.str(item, "title");
        StringBuilder sb = new StringBuilder(head(title));
        sb.append("<body><div class=\"player\" data-video=\"").append(escape(Store.str(item, "video_id")))
                .append("\" data-source=\"").append(escape(Store.str(item, "video_source"))).append("\">")
                .append("<img src=\"").append(escape(Store.str(item, "image"))).append("\"></div>");
        sb.append("<h1>").append(escape(title)).append("</h1><p>").append(escape(Store.str(item, "summary"))).append("</p>");
        sb.append("<div id=\"content-end\"></div>").append(shareButtons());
        sb.append("<button id=\"subscribe\" onclick=\"toggleSubscribe('").append(escape(Store.str(item, "category")))
                .append("')\">Follow</button>");
        sb.append(itemLinks("Related", "related", related, store)).append("</body></html>");
        return sb.toString();
    }

    /** The original article, as its site shows it, and the pages that shared links open. */
    static String web(JsonObject item, Store store) {
        String title = item == null ? "Melmevel News" : Store.str(item, "title");
        String text = item == null ? "Read Singapore news with Melmevel News." : Store.str(item, "summary");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title>"
                + "<meta property=\"og:title\" content=\"" + escape(title) + "\"></head><body><h1>" + escape(title)
                + "</h1><p>" + escape(text) + "</p></body></html>";
    }

    /** The feed's recommended-sections card: follow, unfollow or open sections, read an article. */
    static String sectionsWidget(List<String> sections, List<JsonObject> articles, Store store) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>"
                // the app sends its sections as the text of a list, "[top-stories, singapore]"
                + "var subscribed=[];function init(o){subscribed=o.subscribedSections||[];"
                + "if(typeof subscribed=='string'){subscribed=subscribed.replace(/^\\[|\\]$/g,'').split(/,\\s*/).filter(Boolean);}"
                + "var b=document.querySelectorAll('[data-section]');for(var i=0;i<b.length;i++){"
                + "b[i].innerText=(subscribed.indexOf(b[i].dataset.section)<0?'Follow ':'Unfollow ')+b[i].dataset.name;}}"
                + "function toggle(id){if(subscribed.indexOf(id)<0){Android.subscribeSection(id);subscribed.push(id);}"
                + "else{Android.unsubscribeSection(id);subscribed.splice(subscribed.indexOf(id),1);}init({subscribedSections:subscribed});}"
                + "</script></head><body><h2>Recommended Sections</h2>");
        for (String section : sections) {
            sb.append("<button data-section=\"").append(escape(section)).append("\" data-name=\"").append(escape(section))
                    .append("\" onclick=\"toggle('").append(escape(section)).append("')\">Follow ").append(escape(section))
                    .append("</button>");
        }
        sb.append(button("Open them", "Android.openSections('" + String.join(",", sections) + "')"));
        String all = store.publicItems(articles).toString();
        for (int i = 0; i < articles.size(); i++) {
            JsonObject item = store.publicItem(articles.get(i));
            String json = item.toString();
            sb.append("<p onclick=\"").append(escape("Android.openArticle('" + Store.str(item, "id") + "', " + i
                    + ", 'widget', " + jsString(all) + ")")).append("\">").append(escape(Store.str(item, "title")))
                    .append("</p>").append(button("Share", "Android.shareArticle(" + jsString(json) + ")"));
        }
        return sb.append("</body></html>").toString();
    }
}
