/*
 * Part of the campus server stand-in (see CampusServer): the app's own accounts on login.action
 * (sign in, the sign-up's student validation with its captcha, register, password reset, profile
 * update) and the accounts' avatars under /njustfile/.
 *
 * - A student is validated against data.json's "students" (academic-system password and
 *   department). After a wrong try the student must answer a captcha on the next one.
 * - A password reset sets a new password and mails it: the mail goes to the outbox, a list a test
 *   reads as the user reads the mail.
 * - An account's avatar is served as a PNG at /njustfile/<avatarFile(account)>, which is the
 *   username followed by ".png"; an account without an avatar gets a drawn default one.
 */
package campus;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class AccountActions {
    /** The mails the latest server sent, oldest first: each {"to", "subject", "body"}. */
    public static List<JSONObject> outbox = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** The file name under /njustfile/ at which the account's avatar is served. */
    public static String avatarFile(JSONObject account) {
        return account.optString("username") + ".png";
    }

    static void register(final CampusServer server) {
        final Set<String> validated = Collections.synchronizedSet(new HashSet<String>());
        final Random random = new Random();
        outbox = Collections.synchronizedList(new ArrayList<JSONObject>());

        server.on("login.action", new CampusServer.Action() {
            public CampusServer.Reply handle(CampusServer.Request request) throws Exception {
                String query = request.get("query");
                synchronized (server.accounts) {
                    if (query.equals("login"))
                        return login(server, request);
                    if (query.equals("validate"))
                        return validate(server, request, validated);
                    if (query.equals("register"))
                        return register(server, request, validated);
                    if (query.equals("password"))
                        return resetPassword(server, request, random);
                    if (query.equals("updateprofile"))
                        return updateProfile(server, request);
                }
                return CampusServer.fail("unknown_query");
            }
        });

        server.on("njustfile", new CampusServer.Action() {
            public CampusServer.Reply handle(CampusServer.Request request) throws Exception {
                String[] segments = request.path.split("/");
                String name = URLDecoder.decode(segments[segments.length - 1], "UTF-8");
                JSONObject account = null;
                synchronized (server.accounts) {
                    for (int i = 0; account == null && i < server.accounts.length(); i++)
                        if (name.equals(avatarFile(server.accounts.getJSONObject(i))))
                            account = server.accounts.getJSONObject(i);
                }
                if (account == null)
                    return CampusServer.Reply.notFound();
                String avatar = account.optString("avatar");
                return CampusServer.Reply.png(avatar.isEmpty() ? defaultAvatar()
                        : Base64.getMimeDecoder().decode(avatar));
            }
        });
    }

    /** The account's data as AccountInfo.signIn reads it, or "user_exist" for a wrong pair. */
    private static CampusServer.Reply login(CampusServer server, CampusServer.Request request)
            throws JSONException {
        JSONObject account = server.accountWhere("username", request.get("username"));
        if (account == null || !account.getString("pwd").equals(request.get("pwd")))
            return CampusServer.fail("user_exist");
        return CampusServer.ok(new JSONObject(account.toString()));
    }

    /**
     * Checks the student's academic-system password and department; data "" when right, or a
     * captcha image when one is owed (after a wrong try) and not answered rightly.
     */
    private static CampusServer.Reply validate(CampusServer server, CampusServer.Request request,
                                               Set<String> validated) throws JSONException, IOException {
        String id = request.get("jiaowuid");
        JSONObject student = server.student(id);
        if (student == null)
            return CampusServer.fail("validate_error");
        if (server.captchaPending(id) && !server.checkCaptcha(id, request.get("vcode")))
            return CampusServer.ok(server.newCaptcha(id));
        if (!student.getString("jiaowupwd").equals(request.get("jiaowupwd"))
                || !student.getString("department").equals(request.get("department").trim())) {
            server.newCaptcha(id);
            return CampusServer.fail("validate_error");
        }
        if (server.accountWhere("jiaowuid", id) != null)
            return CampusServer.fail("jiaowuid_repeat");
        validated.add(id);
        return CampusServer.ok("");
    }

    /** Creates the account of a validated student: one per student, unique username and email. */
    private static CampusServer.Reply register(CampusServer server, CampusServer.Request request,
                                               Set<String> validated) throws JSONException {
        String id = request.get("jiaowuid");
        if (!validated.contains(id))
            return CampusServer.fail("validate_error");
        if (server.accountWhere("jiaowuid", id) != null)
            return CampusServer.fail("jiaowuid_repeat_error");
        if (server.accountWhere("username", request.get("username")) != null)
            return CampusServer.fail("user_exist");
        if (server.accountWhere("email", request.get("email")) != null)
            return CampusServer.fail("email_exist");
        int last = 0;
        for (int i = 0; i < server.accounts.length(); i++)
            last = Math.max(last, server.accounts.getJSONObject(i).getInt("id"));
        JSONObject account = new JSONObject()
                .put("id", last + 1)
                .put("username", request.get("username"))
                .put("pwd", request.get("pwd"))
                .put("email", request.get("email"))
                .put("nickname", request.get("username"))
                .put("sex", request.getInt("sex", 0))
                .put("avatar", request.get("avatar"))
                .put("department", request.get("department"))
                .put("jiaowuid", id)
                .put("birthday", request.get("birthday"));
        server.accounts.put(account);
        return CampusServer.ok(new JSONObject(account.toString()));
    }

    /** Sets a new password for the account of that email and student id and mails it. */
    private static CampusServer.Reply resetPassword(CampusServer server, CampusServer.Request request,
                                                    Random random) throws JSONException {
        JSONObject account = server.accountWhere("email", request.get("email"));
        if (account == null)
            return CampusServer.fail("email_no_exist");
        if (!account.getString("jiaowuid").equals(request.get("jiaowuid")))
            return CampusServer.fail("jiaowuid_not_match");
        String password = String.valueOf(100000 + random.nextInt(900000));
        account.put("pwd", password);
        outbox.add(new JSONObject()
                .put("to", account.getString("email"))
                .put("subject", "密码重置")
                .put("body", account.getString("nickname") + "，您好！您的账号 " + account.getString("username")
                        + " 的新密码是：" + password));
        return CampusServer.ok("");
    }

    /** Sets the account's password, birthday and, when sent, avatar. */
    private static CampusServer.Reply updateProfile(CampusServer server, CampusServer.Request request)
            throws JSONException {
        JSONObject account = server.account(request.getInt("user_id", -1));
        if (account == null)
            return CampusServer.fail("user_no_exist");
        if (!request.get("pwd").isEmpty())
            account.put("pwd", request.get("pwd"));
        if (!request.get("birthday").isEmpty())
            account.put("birthday", request.get("birthday"));
        if (request.params.containsKey("avatar"))
            account.put("avatar", request.get("avatar"));
        return CampusServer.ok("");
    }

    private static byte[] defaultAvatar() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x9E, 0x9E, 0x9E));
        graphics.fillOval(0, 0, 64, 64);
        graphics.setColor(Color.WHITE);
        graphics.fillOval(20, 10, 24, 24);
        graphics.fillOval(10, 38, 44, 36);
        graphics.dispose();
        return CampusServer.png(image);
    }
}
