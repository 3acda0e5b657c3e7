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

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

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
                    .put("title_img", image(club.getString("colour"), club.getString("club_name").substring(0, 1))));
        }
        return CampusServer.ok(list);
    }

    /** The page of the item whose field equals the request's parameter of that name. */
    private static CampusServer.Reply content(JSONArray items, CampusServer.Request request, String field)
            throws JSONException {
        if (!request.get("query").equals("content"))
            return CampusServer.fail("unknown query");
        JSONObject item = CampusServer.find(items, field, request.get(field).trim());
        return item == null ? CampusServer.Reply.notFound() : CampusServer.Reply.html(page(item));
    }

    /** The item's title, its details line and its body as paragraphs. */
    private static String page(JSONObject item) throws JSONException {
        StringBuilder body = new StringBuilder();
        for (String paragraph : item.getString("body").split("\n"))
            body.append("<p>").append(escape(paragraph)).append("</p>\n");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(item.getString("title"))
                + "</title></head>\n<body><h2>" + escape(item.getString("title")) + "</h2>\n<p><small>"
                + escape(item.getString("details")) + "</small></p>\n" + body + "</body></html>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A square of the colour, filled to its corners, with the letter in its middle, as Base64 PNG. */
    private static String image(String colour, String letter) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setColor(Color.decode(colour));
        graphics.fillRect(0, 0, 96, 96);
        graphics.setColor(Color.WHITE);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        FontMetrics metrics = graphics.getFontMetrics();
        graphics.drawString(letter, (96 - metrics.stringWidth(letter)) / 2,
                (96 + metrics.getAscent()) / 2 - metrics.getDescent() / 2);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
