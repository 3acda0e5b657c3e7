/*
 * Tests the library screens end to end: a search from the drawer's library page opens a results
 * page, pulling the list up loads further pages, tapping a result opens its copies, and the page's
 * right button leads through a sign-in to the borrowed-books list. Robolectric only records the
 * activity each screen starts, so every next activity is built by hand from that recorded intent.
 * The rows helper reads only the rows attached to a list as children, so the counts rely on the
 * tall screen the Config asks for.
 */
package cn.edu.cymezo.zsdx.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.SigninDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of the lists is on it. */
@Config(qualifiers = "h1000dp")
public class LibraryTest extends AppTestBase {

    @Test
    public void searchPagesToTheLastBookShowsCopiesAndLoansShowOverdue() throws Exception {
        LibrarySearchResultActivity results = search("java");
        // Results fill in after the search answers, so rows are counted only once they appear; the
        // first page holds three books.
        waitFor(() -> rows(results, R.id.result_list, R.id.book_title).size() == 3);
        View first = rows(results, R.id.result_list, R.id.book_title).get(0);
        assertEquals("Java编程思想", text(first, R.id.book_title));
        assertEquals("Bruce Eckel", text(first, R.id.book_author));
        assertEquals("机械工业出版社", text(first, R.id.book_publisher));
        assertEquals("3", text(first, R.id.book_total_number));
        assertEquals("2", text(first, R.id.book_available_number));
        // A pull-up asks for the next page, which adds two books, so the count goes from three to
        // five.
        pullUp(results, R.id.result_list);
        waitFor(() -> rows(results, R.id.result_list, R.id.book_title).size() == 5);
        assertEquals("Head First Java", text(rows(results, R.id.result_list, R.id.book_title).get(4), R.id.book_title));
        // A second pull-up past the last page adds nothing: after settling, the count is still
        // five.
        pullUp(results, R.id.result_list);
        settle();
        assertEquals(5, rows(results, R.id.result_list, R.id.book_title).size());

        View third = rows(results, R.id.result_list, R.id.book_title).get(2);
        ListView list = (ListView) third.getParent();
        // The list's own position for the row is used rather than its index in rows, because the
        // pull-to-refresh list can hold a header that shifts adapter positions.
        list.performItemClick(third, list.getPositionForView(third), 0);
        // The started intent is taken from the shadow and built with setup, which runs the
        // activity through create, start and resume.
        Intent intent = shadowOf(results).getNextStartedActivity();
        BookDetailActivity book = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        // This book has two copies; the second, at index 1, is checked.
        waitFor(() -> rows(book, R.id.book_detail_list, R.id.bar_code).size() == 2);
        View copy = rows(book, R.id.book_detail_list, R.id.bar_code).get(1);
        assertEquals("深入理解Java虚拟机", text(copy, R.id.book_title));
        assertEquals("TP312JA/Z78", text(copy, R.id.callno));
        assertEquals("B1030002", text(copy, R.id.bar_code));
        assertEquals("仙林 中文科技图书借阅区", text(copy, R.id.location));
        assertEquals("可借", text(copy, R.id.status));

        PersonalLibrary mine = openPersonalLibrary(book, "lib0101");
        // Three rows hold book_name: the column heading and two loans.
        waitFor(() -> rows(mine, R.id.borrowed_book_list, R.id.book_name).size() == 3);
        List<View> loans = rows(mine, R.id.borrowed_book_list, R.id.book_name);
        // Row 0 is the heading, whose book_name cell shows the R.string.book_name label rather
        // than a loan.
        assertEquals(mine.getString(R.string.book_name), text(loans.get(0), R.id.book_name));
        assertEquals("算法导论", text(loans.get(1), R.id.book_name));
        assertEquals("2019-12-01", text(loans.get(1), R.id.borrow_time));
        assertEquals("2020-01-15", text(loans.get(1), R.id.return_time));
        // A return date in the past shows in red; the 2099 date below does not.
        assertEquals(Color.RED, ((TextView) loans.get(1).findViewById(R.id.return_time)).getCurrentTextColor());
        assertEquals("2099-12-31", text(loans.get(2), R.id.return_time));
        assertNotEquals(Color.RED, ((TextView) loans.get(2).findViewById(R.id.return_time)).getCurrentTextColor());
    }

    @Test
    public void wrongLibraryPasswordIsRefusedAndCancelCloses() throws Exception {
        LibrarySearchResultActivity results = search("周志明");
        waitFor(() -> rows(results, R.id.result_list, R.id.book_title).size() == 1);
        // The password "pe0101" is refused by the personal library sign-in.
        PersonalLibrary mine = openPersonalLibrary(results, "pe0101");
        waitFor(() -> mine.getString(R.string.validation_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, only the heading row is present.
        assertEquals(1, rows(mine, R.id.borrowed_book_list, R.id.book_name).size());

        // The sign-in dialog is a fragment found under the same tag that was passed to
        // signInDialog.
        SigninDialog dialog = (SigninDialog) mine.getSupportFragmentManager().findFragmentByTag("Personal Library");
        dialog.getView().findViewById(R.id.cancel).performClick();
        settle();
        // Cancelling the dialog finishes the personal library activity.
        assertTrue(mine.isFinishing());
    }

    /** Searches the key from the library page of the drawer; returns the results page. */
    private LibrarySearchResultActivity search(String key) throws Exception {
        MainActivity activity = startApp();
        LibraryFragment page = openPage(activity, activity.getString(R.string.library), LibraryFragment.class);
        ((EditText) page.getView().findViewById(R.id.search_edit)).setText(key);
        page.getView().findViewById(R.id.search_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(LibrarySearchResultActivity.class, intent).setup().get();
    }

    /** Taps the page's right button and signs in to the personal library it opens. */
    private static PersonalLibrary openPersonalLibrary(Activity from, String password) throws Exception {
        from.findViewById(R.id.right_button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        PersonalLibrary mine = Robolectric.buildActivity(PersonalLibrary.class, intent).setup().get();
        signInDialog(mine, "Personal Library", "913106840101", password);
        return mine;
    }

    /** The rows a pull-to-refresh list shows that hold a view of that id. */
    private static List<View> rows(Activity activity, int listId, int id) {
        // Only attached children are scanned, so rows scrolled off screen are missed; header or
        // footer views without the id are skipped.
        ListView list = ((PullToRefreshListView) activity.findViewById(listId)).getRefreshableView();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(id) != null)
                rows.add(list.getChildAt(i));
        return rows;
    }
}
