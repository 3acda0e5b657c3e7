/*
 * Part of the campus server stand-in (see CampusServer): the academic system (教务), its timetable,
 * grades and free classrooms. The records are data.json's "academic":
 * - "termStartWeeksAgo", "termWeeks": the term began on the Monday that many weeks before this
 *   week's Monday; timeTable.action?query=weeks answers the teaching week of today, clamped into
 *   1..termWeeks.
 * - "courses" (courseName, teacher, type, week, timeAndLocation, day, time: comma lists, and the
 *   student ids that take it): timeTable.action?query=my&userid&pwd[&vcode] answers the student's
 *   courses.
 * - "terms" (id, termName, url) and "grades" (jiaowuid, term: a term id, courseName, credit,
 *   comment): grade.action?query=list&userid&pwd[&vcode] answers the terms the student has grades
 *   in; query=term&userid&pwd&url answers {"content": the student's grades of that term}.
 * - "classrooms" (area code, room, occupied: weekday index, Monday 0, to its busy periods):
 *   classroom.action?query=list&area&date&time_start&time_end&campus answers the rooms of the area
 *   free on that weekday in every period of the range, as one ", "-separated string.
 * A wrong academic password answers {"result":"0","msg":"validate_error"}. Captcha rule: after a
 * wrong password, the student's next timetable or grade-list query must carry the code (vcode) of a
 * captcha drawn for the student id; until it does, or when the code is wrong, the answer is
 * {"result":"1","data":"<Base64 PNG of a new code>"}.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AcademicActions {
    static void register(final CampusServer server) {
        // Student ids whose last query had a wrong password: they must answer a captcha next.
        final Set<String> suspects = Collections.synchronizedSet(new HashSet<String>());

        server.on("timeTable.action", request -> {
            JSONObject academic = server.data.getJSONObject("academic");
            String query = request.get("query");
            if (query.equals("weeks"))
                return CampusServer.ok(currentWeek(academic));
            if (!query.equals("my"))
                return CampusServer.fail("unknown query");
            CampusServer.Reply refused = signIn(server, suspects, request, true);
            if (refused != null)
                return refused;
            String id = request.get("userid");
            JSONArray courses = academic.getJSONArray("courses");
            JSONArray mine = new JSONArray();
            for (int i = 0; i < courses.length(); i++) {
                JSONObject course = courses.getJSONObject(i);
                if (!contains(course.getJSONArray("students"), id))
                    continue;
                JSONObject item = new JSONObject();
                for (String field : new String[]{"courseName", "teacher", "type", "week", "timeAndLocation", "day", "time"})
                    item.put(field, course.getString(field));
                mine.put(item);
            }
            return CampusServer.ok(mine);
        });

        server.on("grade.action", request -> {
            JSONObject academic = server.data.getJSONObject("academic");
            String query = request.get("query");
            String id = request.get("userid");
            JSONArray terms = academic.getJSONArray("terms");
            JSONArray grades = academic.getJSONArray("grades");
            if (query.equals("list")) {
                CampusServer.Reply refused = signIn(server, suspects, request, true);
                if (refused != null)
                    return refused;
                JSONArray list = new JSONArray();
                for (int i = 0; i < terms.length(); i++) {
                    JSONObject term = terms.getJSONObject(i);
                    if (!gradesOf(grades, id, term.getString("id")).isEmpty())
                        list.put(new JSONObject().put("termName", term.getString("termName"))
                                .put("url", term.getString("url")));
                }
                return CampusServer.ok(list);
            }
            if (query.equals("term")) {
                CampusServer.Reply refused = signIn(server, suspects, request, false);
                if (refused != null)
                    return refused;
                JSONObject term = CampusServer.find(terms, "url", request.get("url"));
                if (term == null)
                    return CampusServer.fail("no such term");
                JSONArray content = new JSONArray();
                for (JSONObject grade : gradesOf(grades, id, term.getString("id")))
                    content.put(new JSONObject().put("courseName", grade.getString("courseName"))
                            .put("credit", grade.getString("credit")).put("comment", grade.getString("comment")));
                return CampusServer.ok(new JSONObject().put("content", content));
            }
            return CampusServer.fail("unknown query");
        });

        server.on("classroom.action", request -> {
            if (!request.get("query").equals("list"))
                return CampusServer.fail("unknown query");
            String day = String.valueOf(request.getInt("date", -1));
            int start = request.getInt("time_start", 1);
            int end = request.getInt("time_end", start);
            JSONArray rooms = server.data.getJSONObject("academic").getJSONArray("classrooms");
            StringBuilder free = new StringBuilder();
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject room = rooms.getJSONObject(i);
                if (!room.getString("area").equals(request.get("area")))
                    continue;
                JSONArray busy = room.getJSONObject("occupied").optJSONArray(day);
                boolean isFree = true;
                for (int period = start; period <= end && isFree; period++)
                    isFree = busy == null || !contains(busy, String.valueOf(period));
                if (isFree)
                    free.append(free.length() > 0 ? ", " : "").append(room.getString("room"));
            }
            return CampusServer.ok(free.toString());
        });
    }

    /**
     * Checks the captcha (when one is owed) and the academic password; null when both pass,
     * otherwise the answer to send. A wrong password makes the student owe a captcha when
     * withCaptcha is set.
     */
    private static CampusServer.Reply signIn(CampusServer server, Set<String> suspects,
            CampusServer.Request request, boolean withCaptcha) throws JSONException, IOException {
        String id = request.get("userid");
        if (withCaptcha && suspects.contains(id)) {
            if (!server.captchaPending(id) || !server.checkCaptcha(id, request.get("vcode")))
                return CampusServer.ok(server.newCaptcha(id));
            suspects.remove(id);
        }
        JSONObject student = server.student(id);
        if (student == null || !student.getString("jiaowupwd").equals(request.get("pwd"))) {
            if (withCaptcha)
                suspects.add(id);
            return CampusServer.fail("validate_error");
        }
        return null;
    }

    /** The teaching week of today: weeks since the term's first Monday, counted from 1. */
    private static int currentWeek(JSONObject academic) throws JSONException {
        // Both at noon, so a daylight-saving hour does not change the count of days.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 12);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar termStart = (Calendar) today.clone();
        termStart.add(Calendar.DAY_OF_MONTH, -((today.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        termStart.add(Calendar.WEEK_OF_YEAR, -academic.getInt("termStartWeeksAgo"));
        long days = Math.round((today.getTimeInMillis() - termStart.getTimeInMillis()) / (24.0 * 3600 * 1000));
        int week = (int) (days / 7) + 1;
        return Math.max(1, Math.min(academic.getInt("termWeeks"), week));
    }

    /** The student's grades of the term, in data.json's order. */
    private static List<JSONObject> gradesOf(JSONArray grades, String id, String termId) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < grades.length(); i++) {
            JSONObject grade = grades.getJSONObject(i);
            if (grade.getString("jiaowuid").equals(id) && grade.getString("term").equals(termId))
                found.add(grade);
        }
        return found;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getString(i).equals(value))
                return true;
        return false;
    }
}
