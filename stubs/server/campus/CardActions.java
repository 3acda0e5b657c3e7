/*
 * Part of the campus server stand-in (see CampusServer): the e-card system (ecard.action), the PE
 * card system (physical.action) and the library (library.action). Their records are data.json's
 * "cards" (e-card trades and PE workouts per student) and "library" (the catalogue and the loans
 * per student); each system checks the student's own password of data.json's "students".
 */
package campus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;

class CardActions {
    /** Trades per page of the e-card detail. */
    static final int TRADES_PER_PAGE = 3;
    /** Books per page of a library search. */
    static final int BOOKS_PER_PAGE = 3;
    /** The library's status of a copy on the shelf. */
    static final String AVAILABLE = "可借";

    static void register(final CampusServer server) {
        // ecard.action?query=overview|detail&userid&pwd[&begin&end&page]
        server.on("ecard.action", request -> {
            JSONObject student = signedIn(server, request, "ecardpwd");
            JSONObject card = student == null ? null
                    : CampusServer.find(cards(server).getJSONArray("ecard"), "jiaowuid", student.getString("jiaowuid"));
            if (card == null)
                return CampusServer.fail("validate_error");
            String query = request.get("query");
            if (query.equals("overview"))
                return CampusServer.ok(new JSONObject().put("name", student.getString("name"))
                        .put("money", card.getString("money")));
            if (!query.equals("detail"))
                return CampusServer.fail("error");
            LocalDate begin = day(request.get("begin"));
            LocalDate end = day(request.get("end"));
            int page = request.getInt("page", 0);
            JSONArray trades = card.getJSONArray("trades");
            JSONArray inRange = new JSONArray();
            for (int i = 0; i < trades.length(); i++) {
                JSONObject trade = trades.getJSONObject(i);
                LocalDate date = day(trade.getString("date").substring(0, 10));
                if (!date.isBefore(begin) && !date.isAfter(end))
                    inRange.put(trade);
            }
            JSONArray result = new JSONArray();
            for (int i = page * TRADES_PER_PAGE; i >= 0 && i < inRange.length() && i < (page + 1) * TRADES_PER_PAGE; i++)
                result.put(inRange.get(i));
            return CampusServer.ok(result);
        });

        // physical.action?query=list|detail&userid&pwd
        server.on("physical.action", request -> {
            JSONObject student = signedIn(server, request, "pepwd");
            JSONObject card = student == null ? null
                    : CampusServer.find(cards(server).getJSONArray("pe"), "jiaowuid", student.getString("jiaowuid"));
            if (card == null)
                return CampusServer.fail("validate_error");
            JSONArray workouts = card.getJSONArray("workouts");
            String query = request.get("query");
            if (query.equals("list")) {
                int morning = 0;
                for (int i = 0; i < workouts.length(); i++)
                    if (workouts.getJSONObject(i).getString("startTime").compareTo("12:00") < 0)
                        morning++;
                return CampusServer.ok(new JSONObject().put("name", student.getString("name"))
                        .put("id", student.getString("jiaowuid"))
                        .put("total", String.valueOf(workouts.length()))
                        .put("workout", String.valueOf(workouts.length() - morning))
                        .put("morning", String.valueOf(morning)));
            }
            if (!query.equals("detail"))
                return CampusServer.fail("error");
            JSONArray result = new JSONArray();
            for (int i = 0; i < workouts.length(); i++) {
                JSONObject workout = workouts.getJSONObject(i);
                result.put(new JSONObject().put("index", String.valueOf(i + 1))
                        .put("date", workout.getString("date"))
                        .put("startTime", workout.getString("startTime"))
                        .put("endTime", workout.getString("endTime")));
            }
            return CampusServer.ok(result);
        });

        // library.action?query=search&key&page | query=detail&url | query=my&userid&pwd
        server.on("library.action", request -> {
            JSONObject library = server.data.getJSONObject("library");
            JSONArray books = library.getJSONArray("books");
            String query = request.get("query");
            if (query.equals("search")) {
                String key = request.get("key").trim().toLowerCase();
                JSONArray found = new JSONArray();
                for (int i = 0; i < books.length(); i++) {
                    JSONObject book = books.getJSONObject(i);
                    if (!key.isEmpty() && (book.getString("title").toLowerCase().contains(key)
                            || book.getString("author").toLowerCase().contains(key)))
                        found.put(book);
                }
                int page = request.getInt("page", 1);
                int last = (found.length() + BOOKS_PER_PAGE - 1) / BOOKS_PER_PAGE;
                JSONArray result = new JSONArray();
                for (int i = (page - 1) * BOOKS_PER_PAGE; i >= 0 && i < found.length() && i < page * BOOKS_PER_PAGE; i++) {
                    JSONObject book = found.getJSONObject(i);
                    JSONArray copies = book.getJSONArray("copies");
                    int available = 0;
                    for (int j = 0; j < copies.length(); j++)
                        if (copies.getJSONObject(j).getString("status").equals(AVAILABLE))
                            available++;
                    result.put(new JSONObject().put("title", book.getString("title"))
                            .put("author", book.getString("author"))
                            .put("publisher", book.getString("publisher"))
                            .put("count", String.valueOf(copies.length()))
                            .put("valid", String.valueOf(available))
                            .put("callno", book.getString("callno"))
                            .put("detailsUrl", book.getString("detailsUrl"))
                            .put("islast_page", page >= last ? 1 : 0));
                }
                return CampusServer.ok(result);
            }
            if (query.equals("detail")) {
                JSONObject book = CampusServer.find(books, "detailsUrl", request.get("url"));
                return book == null ? CampusServer.fail("error") : CampusServer.ok(book.getJSONArray("copies"));
            }
            if (!query.equals("my"))
                return CampusServer.fail("error");
            JSONObject student = signedIn(server, request, "librarypwd");
            if (student == null)
                return CampusServer.fail("validate_error");
            JSONObject loans = CampusServer.find(library.getJSONArray("loans"), "jiaowuid", student.getString("jiaowuid"));
            return CampusServer.ok(new JSONObject().put("books", loans == null ? new JSONArray() : loans.getJSONArray("books")));
        });
    }

    /** The student whose id and password of that system the request carries, or null. */
    private static JSONObject signedIn(CampusServer server, CampusServer.Request request, String passwordField)
            throws JSONException {
        JSONObject student = server.student(request.get("userid"));
        return student != null && student.getString(passwordField).equals(request.get("pwd")) ? student : null;
    }

    private static JSONObject cards(CampusServer server) throws JSONException {
        return server.data.getJSONObject("cards");
    }

    /** A date written yyyy/MM/dd or yyyy-MM-dd. */
    private static LocalDate day(String date) {
        return LocalDate.parse(date.trim().replace('/', '-'));
    }
}
