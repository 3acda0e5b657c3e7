/*
 * Part of the campus server stand-in (see CampusServer): the campus information services.
 * - schedule.action?query=list: the school buses (start_site, end_site, start_time, pathway).
 * - phone.action?query=list: the departments' phone numbers (department, phone, campus).
 * - baihe.action: query=list the BBS's top ten posts, most replies first (title, url);
 *   query=content&url=U the post at U as an HTML page.
 * - lecture.action: query=list the lectures (title, url); query=content&url=U the lecture's page.
 * - club.action: query=list the clubs' activities (id, title, club_name, time, location and
 *   title_img, a square PNG in Base64 drawn here); query=content&id=N the activity's page.
 * - feedback.action?query=submit&content=C&user_id=U: keeps the message of an existing account
 *   (U is its username) in the feedback list, which a test reads as the staff read the mail.
 * The records are data.json's "info": "buses", "phones", "bbs", "lectures", "clubs".
 */
package campus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InfoActions {
    /** How many posts the BBS's top list holds. */
    static final int TOP = 10;

    /** The feedback the latest server received, oldest first: each {"user_id", "content"}. */
    public static List<JSONObject> feedback = Collections.synchronizedList(new ArrayList<JSONObject>());

    static void register(final CampusServer server) {
        feedback = Collections.synchronizedList(new ArrayList<JSONObject>());

        server.on("schedule.action", request -> request.get("query").equals("list")
                ? CampusServer.ok(info(server).getJSONArray("buses")) : CampusServer.fail("unknown query"));

        server.on("phone.action", request -> request.get("query").equals("list")
                ? CampusServer.ok(info(server).getJSONArray("phones")) : CampusServer.fail("unknown query"));

        server.on("baihe.action", request -> {
            JSONArray posts = info(server).getJSONArray("bbs");
            if (request.get("query").equals("list"))
                return CampusServer.ok(titles(top(posts)));
            return content(posts, request, "url");
        });

        server.on("lecture.action", request -> {
            JSONArray lectures = info(server).getJSONArray("lectures");
            if (request.get("query").equals("list"))
                return CampusServer.ok(titles(lectures));
            return content(lectures, request, "url");
        });

        server.on("club.action", request -> {
            JSONArray clubs = info(server).getJSONArray("clubs");
            if (request.get("query").equals("list"))
                return clubList(clubs);
            return content(clubs, request, "id");
        });

        server.on("feedback.action", request -> {
            if (!request.get("query").equals("submit"))
                return CampusServer.fail("unknown query");
            String content = request.get("content");
            synchronized (server.accounts) {
                if (server.accountWhere("username", request.get("user_id")) == null)
                    return CampusServer.fail("user_not_exist");
            }
            feedback.add(new JSONObject().put("user_id", request.get("user_id")).put("content", content));
            return CampusServer.ok("");
        });
    }

    private static JSONObject info(CampusServer server) throws JSONException {
        return server.data.getJSONObject("info");
    }

    /** The posts with the most replies, most first. */
    private static JSONArray top(JSONArray posts) throws JSONException {
        List<JSONObject> sorted = new ArrayList<JSONObject>();
        for (int i = 0; i < posts.length(); i++)
            sorted.add(posts.getJSONObject(i));
        sorted.sort((a, b) -> b.optInt("replies") - a.optInt("replies"));
        return new JSONArray(sorted.subList(0, Math.min(TOP, sorted.size())));
    }

    /** Each item's title and url, in order. */
    private static JSONArray titles(JSONArray items) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            list.put(new JSONObject().put("title", item.getString("title")).put("url", item.getString("url")));
        }
        return list;
    }

    private static CampusServer.Reply clubList(JSONArray clubs) throws JSONException, IOException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < clubs.length(); i++) {
            JSONObject club = clubs.getJSONObject(i);
            list.put(new JSONObject()
                    .put("id", club.getInt("id"))
                    .put("title", club.getString("title"))
                    .put("club_name", club.getString("club_name"))
                    .put("time", club.getString("time"))
                    .put("location", club.getString("location"))
                    .put("title_img", CampusServer.base64Png(CampusServer.block(96, 96, club.getString("colour"), 36,
                            "#" + club.getInt("id"), ""))));
        }
        return CampusServer.ok(list);
    }

    /** The page of the item whose field equals the request's parameter of that name. */
    private static CampusServer.Reply content(JSONArray items, CampusServer.Request request, String field)
            throws JSONException {
        if (!request.get("query").equals("content"))
            return CampusServer.fail("unknown query");
        JSONObject item = CampusServer.find(items, field, request.get(field).trim());
        return item == null ? CampusServer.Reply.notFound() : CampusServer.Reply.html(
                CampusServer.page(item.getString("title"), item.getString("details"), item.getString("body")));
    }
}
