/*
 * Part of the campus server stand-in (see CampusServer): the campus news, news.action.
 * query=imgs&site=N&timestamp=T answers the banner image of site N (1..5) when the app's timestamp
 * is older than the site's; query=list the news items with a thumbnail each; query=content&id=N
 * the article as an HTML page. The records are data.json's "news": "sites" (site, timestamp,
 * colour, caption) and "items" (id, title, date, colour, body). The images are drawn here.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

class NewsActions {
    static void register(final CampusServer server) {
        server.on("news.action", request -> {
            JSONObject news = server.data.getJSONObject("news");
            String query = request.get("query");
            if (query.equals("imgs"))
                return banner(news.getJSONArray("sites"), request);
            if (query.equals("list"))
                return list(news.getJSONArray("items"));
            if (query.equals("content")) {
                JSONObject item = CampusServer.find(news.getJSONArray("items"), "id", request.get("id").trim());
                return item == null ? CampusServer.Reply.notFound() : CampusServer.Reply.html(
                        CampusServer.page(item.getString("title"), item.getString("date"), item.getString("body")));
            }
            return CampusServer.fail("unknown query");
        });
    }

    /** The site's timestamp, and its image when the app's timestamp is older. */
    private static CampusServer.Reply banner(JSONArray sites, CampusServer.Request request)
            throws JSONException, IOException {
        JSONObject site = CampusServer.find(sites, "site", String.valueOf(request.getInt("site", 0)));
        if (site == null)
            return CampusServer.fail("no such site");
        String timestamp = site.getString("timestamp");
        JSONObject data = new JSONObject().put("timestamp", timestamp);
        if (number(request.get("timestamp")) < number(timestamp)) {
            data.put("latest", "0");
            data.put("img_data", CampusServer.base64Png(CampusServer.block(640, 240, site.getString("colour"), 80,
                    "NEWS " + site.getInt("site"), site.getString("caption"))));
        } else {
            data.put("latest", "1");
        }
        return CampusServer.ok(data);
    }

    /** The news items, newest first as in data.json, each with a thumbnail. */
    private static CampusServer.Reply list(JSONArray items) throws JSONException, IOException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            list.put(new JSONObject()
                    .put("id", item.getString("id"))
                    .put("title", item.getString("title"))
                    .put("title_img", CampusServer.base64Png(CampusServer.block(160, 120, item.getString("colour"), 40,
                            "#" + item.getString("id"), ""))));
        }
        return CampusServer.ok(list);
    }

    private static long number(String timestamp) {
        try {
            return Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
