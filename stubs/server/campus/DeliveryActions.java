/*
 * Part of the campus server stand-in (see CampusServer): the delivery help service, express.action.
 * The requests live in data.json under "delivery" ("requests", each with the requester's account id
 * and, once solved, the helper's); what the app publishes and helps is kept in memory. A request's
 * nickname, department and avatar are joined from its accounts when it is answered.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class DeliveryActions {
    /** Requests per page: the app pages on, from the last id it got, until "item_exist". */
    static final int PAGE = 4;

    static void register(final CampusServer server) {
        server.on("express.action", request -> {
            synchronized (server) {
                JSONArray requests = server.data.getJSONObject("delivery").getJSONArray("requests");
                switch (request.get("query")) {
                    case "express":
                        boolean solved = request.get("status").equals("solved");
                        return page(server, requests, request.getInt("last_id", 0), solved ? "1" : "0", -1);
                    case "myexpress":
                        return page(server, requests, request.getInt("last_id", 0), null,
                                request.getInt("user_id", -1));
                    case "publish":
                        return publish(server, requests, request);
                    case "help":
                        return help(server, requests, request);
                    default:
                        return CampusServer.fail("query_error");
                }
            }
        });
    }

    /** The requests after lastId in id order, of a status (null: any) and of a requester (-1: any). */
    private static CampusServer.Reply page(CampusServer server, JSONArray requests, int lastId, String status,
                                           int userId) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = 0; i < requests.length() && page.length() < PAGE; i++) {
            JSONObject item = requests.getJSONObject(i);
            if (item.getInt("id") > lastId && (status == null || status.equals(item.getString("status")))
                    && (userId == -1 || item.getInt("user_id") == userId))
                page.put(answer(server, item));
        }
        if (page.length() == 0)
            return CampusServer.fail("item_exist");
        return CampusServer.ok(page);
    }

    /** The request as the app reads it, with the requester's and helper's names and avatars. */
    private static JSONObject answer(CampusServer server, JSONObject item) throws JSONException {
        JSONObject requester = server.account(item.getInt("user_id"));
        JSONObject helper = item.optInt("helper_id", -1) == -1 ? null : server.account(item.getInt("helper_id"));
        JSONObject answer = new JSONObject()
                .put("id", item.getInt("id"))
                .put("status", item.getString("status"))
                .put("user_id", item.getInt("user_id"))
                .put("time", item.getString("time"))
                .put("location", item.getString("location"))
                .put("express_name", item.getString("express_name"))
                .put("content", item.getString("content"))
                .put("publish_time", item.getString("publish_time"))
                .put("solved_time", item.optString("solved_time", ""))
                .put("nickname", requester == null ? "" : requester.optString("nickname"))
                .put("department", requester == null ? "" : requester.optString("department"))
                .put("avatar_url", avatar(requester))
                .put("helper_nickname", helper == null ? "" : helper.optString("nickname"))
                .put("helper_department", helper == null ? "" : helper.optString("department"))
                .put("helper_avatar_url", avatar(helper));
        return answer;
    }

    /** The name under /njustfile/ of the account's avatar, served by AccountActions' "njustfile". */
    static String avatar(JSONObject account) {
        return account == null ? "" : AccountActions.avatarFile(account);
    }

    private static CampusServer.Reply publish(CampusServer server, JSONArray requests, CampusServer.Request request)
            throws JSONException {
        int userId = request.getInt("user_id", -1);
        if (server.account(userId) == null)
            return CampusServer.fail("请先登录账号");
        int id = 0;
        for (int i = 0; i < requests.length(); i++)
            id = Math.max(id, requests.getJSONObject(i).getInt("id"));
        requests.put(new JSONObject()
                .put("id", id + 1)
                .put("user_id", userId)
                .put("status", "0")
                .put("time", request.get("time"))
                .put("location", request.get("location"))
                .put("express_name", request.get("express_name"))
                .put("content", request.get("content"))
                .put("publish_time", now()));
        return CampusServer.Reply.json(new JSONObject().put("result", "1"));
    }

    private static CampusServer.Reply help(CampusServer server, JSONArray requests, CampusServer.Request request)
            throws JSONException {
        int userId = request.getInt("user_id", -1);
        JSONObject item = CampusServer.find(requests, "id", request.get("express_id"));
        if (server.account(userId) == null)
            return CampusServer.fail("请先登录账号");
        if (item == null)
            return CampusServer.fail("该请求已不存在");
        if (item.getInt("user_id") == userId)
            return CampusServer.fail("不能接自己发布的请求");
        if (!item.getString("status").equals("0"))
            return CampusServer.fail("该请求已有人帮忙了");
        item.put("status", "1")
                .put("helper_id", userId)
                .put("solved_time", now())
                .put("helper_realname", request.get("realname"))
                .put("helper_phone", request.get("phone"));
        return CampusServer.Reply.json(new JSONObject().put("result", "1"));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
