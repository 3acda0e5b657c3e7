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

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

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
                return item == null ? CampusServer.Reply.notFound() : CampusServer.Reply.html(page(item));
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
            data.put("img_data", base64(draw(640, 240, site.getString("colour"),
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
                    .put("title_img", base64(draw(160, 120, item.getString("colour"), "#" + item.getString("id"), ""))));
        }
        return CampusServer.ok(list);
    }

    private static String page(JSONObject item) throws JSONException {
        StringBuilder body = new StringBuilder();
        for (String paragraph : item.getString("body").split("\n"))
            body.append("<p>").append(escape(paragraph)).append("</p>\n");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(item.getString("title"))
                + "</title></head>\n<body><h2>" + escape(item.getString("title")) + "</h2>\n<p><small>"
                + escape(item.getString("date")) + "</small></p>\n" + body + "</body></html>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static long number(String timestamp) {
        try {
            return Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A block of the colour with a large label and a caption under it. */
    private static BufferedImage draw(int width, int height, String colour, String label, String caption) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setColor(Color.decode(colour));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 3));
        FontMetrics metrics = graphics.getFontMetrics();
        int base = caption.isEmpty() ? (height + metrics.getAscent()) / 2 - metrics.getDescent() / 2 : height / 2;
        graphics.drawString(label, (width - metrics.stringWidth(label)) / 2, base);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, height / 8));
        metrics = graphics.getFontMetrics();
        graphics.drawString(caption, (width - metrics.stringWidth(caption)) / 2, base + height / 4);
        graphics.dispose();
        return image;
    }

    private static String base64(BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
