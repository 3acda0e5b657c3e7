/*
 * Stand-in for the app's campus server, which can't be had here. One HTTP server answers for every
 * host the app names: the app's URLs stay as written and reach it through the JVM's proxy setting
 * (http.proxyHost / http.proxyPort). A request is dispatched on the action name, the path's last
 * segment (login.action, grade.action, ...), whatever the host or prefix; a path under /njustfile/
 * goes to the "njustfile" action. The campus systems' records come from data.json beside this
 * file; what the app sends (accounts, requests, feedback) is kept in memory by the actions.
 */
package campus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class CampusServer {

    /** One endpoint of the campus server. */
    public interface Action {
        Reply handle(Request request) throws Exception;
    }

    /** A request: its HTTP method, path and the parameters of its query and form body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        /** The parameter's value, or "" when it was not sent. */
        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int getInt(String name, int otherwise) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    /** An answer: status, content type and body. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(JSONObject json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String page) {
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply png(byte[] image) {
            return new Reply(200, "image/png", image);
        }

        public static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer http;
    private final Map<String, Action> actions = new HashMap<String, Action>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Random random = new Random();
    /** The campus systems' records, read from data.json. */
    public final JSONObject data;
    /** The app's accounts: those of data.json, then the ones that sign up. */
    public final JSONArray accounts;

    private CampusServer(int port) throws IOException, JSONException {
        data = new JSONObject(readData());
        accounts = data.getJSONArray("accounts");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        NewsActions.register(this);
        AccountActions.register(this);
        AcademicActions.register(this);
        CardActions.register(this);
        InfoActions.register(this);
        DeliveryActions.register(this);
    }

    /** Starts a server on the port, or on a free one for 0. */
    public static CampusServer start(int port) throws IOException {
        try {
            CampusServer server = new CampusServer(port);
            server.http.start();
            return server;
        } catch (JSONException e) {
            throw new IOException("data.json: " + e.getMessage(), e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void on(String action, Action handler) {
        actions.put(action, handler);
    }

    private static String readData() throws IOException {
        InputStream in = CampusServer.class.getResourceAsStream("data.json");
        if (in == null)
            throw new IOException("campus/data.json is not on the class path");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath();
            Map<String, String> params = new LinkedHashMap<String, String>();
            parse(uri.getRawQuery(), params);
            InputStream body = exchange.getRequestBody();
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = body.read(buffer)) > 0; )
                form.write(buffer, 0, n);
            parse(new String(form.toByteArray(), StandardCharsets.UTF_8), params);
            Action action = find(path);
            reply = action == null ? Reply.notFound()
                    : action.handle(new Request(exchange.getRequestMethod(), path, params));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** The action for the path's last segment, or for the first segment that names one. */
    private Action find(String path) {
        String[] segments = path.split("/");
        Action action = actions.get(segments[segments.length - 1]);
        for (int i = 0; action == null && i < segments.length; i++)
            action = actions.get(segments[i]);
        return action;
    }

    private static void parse(String encoded, Map<String, String> params) throws IOException {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** {"result":"1","data":data} */
    public static Reply ok(Object data) throws JSONException {
        return Reply.json(new JSONObject().put("result", "1").put("data", data));
    }

    /** {"result":"0","msg":msg} */
    public static Reply fail(String msg) throws JSONException {
        return Reply.json(new JSONObject().put("result", "0").put("msg", msg));
    }

    /** The student of data.json with that student id, or null. */
    public JSONObject student(String studentId) throws JSONException {
        return find(data.getJSONArray("students"), "jiaowuid", studentId);
    }

    /** The account with that id, or null. */
    public JSONObject account(int id) throws JSONException {
        return find(accounts, "id", String.valueOf(id));
    }

    /** The first account whose field has that value, or null. */
    public JSONObject accountWhere(String field, String value) throws JSONException {
        return find(accounts, field, value);
    }

    /** The first object of the array whose field, read as a string, equals the value. */
    public static JSONObject find(JSONArray array, String field, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (value.equals(item.optString(field, null)))
                return item;
        }
        return null;
    }

    /**
     * Sets a new four-digit code for the key (a student id) and returns it drawn into a PNG, as
     * Base64 for the app's image fields.
     */
    public synchronized String newCaptcha(String key) throws IOException {
        String code = String.valueOf(1000 + random.nextInt(9000));
        captchas.put(key, code);
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 80, 30);
        graphics.setColor(Color.BLUE);
        graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        graphics.drawString(code, 14, 22);
        graphics.dispose();
        return base64Png(image);
    }

    /** Whether a code was asked of the key and not yet answered. */
    public synchronized boolean captchaPending(String key) {
        return captchas.containsKey(key);
    }

    /** Checks the answer; a right one is used up, a wrong one leaves the code asked. */
    public synchronized boolean checkCaptcha(String key, String answer) {
        boolean right = answer.equals(captchas.get(key));
        if (right)
            captchas.remove(key);
        return right;
    }

    /** The code last drawn for the key: what a person reads off the image. */
    public synchronized String captchaCode(String key) {
        return captchas.get(key);
    }

    /** An HTML page: the title as heading, the details line in small print, each body line a paragraph. */
    public static String page(String title, String details, String body) {
        StringBuilder paragraphs = new StringBuilder();
        for (String paragraph : body.split("\n"))
            paragraphs.append("<p>").append(escape(paragraph)).append("</p>\n");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head>\n<body><h2>" + escape(title) + "</h2>\n<p><small>"
                + escape(details) + "</small></p>\n" + paragraphs + "</body></html>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A block of the colour ("#rrggbb") with a white bold label of that size in its middle, or,
     * with a caption, the label on the middle line and the caption under it.
     */
    public static BufferedImage block(int width, int height, String colour, int size, String label, String caption) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setColor(Color.decode(colour));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        FontMetrics metrics = graphics.getFontMetrics();
        int base = caption.isEmpty() ? (height + metrics.getAscent()) / 2 - metrics.getDescent() / 2 : height / 2;
        graphics.drawString(label, (width - metrics.stringWidth(label)) / 2, base);
        if (!caption.isEmpty()) {
            graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, height / 8));
            metrics = graphics.getFontMetrics();
            graphics.drawString(caption, (width - metrics.stringWidth(caption)) / 2, base + height / 4);
        }
        graphics.dispose();
        return image;
    }

    /** The image as PNG. */
    public static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The image as PNG in Base64, for the app's image fields. */
    public static String base64Png(BufferedImage image) throws IOException {
        return java.util.Base64.getEncoder().encodeToString(png(image));
    }
}
