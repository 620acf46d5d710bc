/*
 * Checks the category and content lists against the server's items. Also checks the refresh view
 * shown when a list call fails or returns nothing, and that answers arriving after a list was left
 * are ignored. holdRequests and release bracket the moment the screen is left, so the answer lands
 * on a list that is gone.
 */
package kr.calbeza.aiplayer.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTestBase {

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesAndContentsShowTheServersItems() {
        // openCategory(0) shows the first category's contents, with the category list still in the
        // layout behind it.
        RecyclerView contents = openCategory(0);
        RecyclerView categories = find(R.id.category_list_recycler);
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals("Korean Basics", text(row(categories, 1), R.id.category_item_main_title));
        assertEquals("Everyday English", ((TextView) find(R.id.content_list_main_title)).getText().toString());
        assertEquals(2, contents.getAdapter().getItemCount());
        View row = row(contents, 1);
        assertEquals("Talking About Food", text(row, R.id.content_item_title));
        assertEquals("EN", text(row, R.id.content_item_language));
        // This row's files are not on disk, so the recent marker is invisible, the download icon
        // shows and the delete icon is hidden.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.content_item_recent).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.content_item_file).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.content_item_delete).getVisibility());
        // The content list request carries the first category's cate_no "1".
        assertEquals("1", last("/app/sp/content_list.php").get("cate_no"));

        // Back from the content list returns to the categories and leaves the back stack empty.
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void failedCallOffersRefreshThatLoadsAgain() {
        storeLogin("user1", "pass1");
        // Stopping the server before start makes the first category call fail, which shows the
        // refresh view over an empty list.
        server.stop();
        start();
        View refresh = find(R.id.category_list_refresh);
        await("the refresh view", () -> refresh.getVisibility() == View.VISIBLE);
        RecyclerView categories = find(R.id.category_list_recycler);
        assertEquals(0, categories.getAdapter().getItemCount());

        restartServer();
        refresh.performClick();
        // The progress view shows at once on refresh, before any answer arrives.
        assertEquals(View.VISIBLE, find(R.id.category_list_progress).getVisibility());
        await("the categories", () -> categories.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, refresh.getVisibility());
    }

    @Test
    public void emptyCategoryOffersRefresh() {
        storeLogin("user1", "pass1");
        start();
        RecyclerView categories = find(R.id.category_list_recycler);
        await("the categories", () -> categories.getAdapter().getItemCount() == 3);
        // The third category has no contents, so its list offers refresh.
        row(categories, 2).performClick();
        idle();
        View refresh = find(R.id.content_list_refresh);
        await("the refresh view", () -> refresh.getVisibility() == View.VISIBLE);
        // Counting first makes the await wait for the refresh's own request.
        int calls = server.received("/app/sp/content_list.php").size();
        refresh.performClick();
        await("a second call", () -> server.received("/app/sp/content_list.php").size() == calls + 1);
    }

    @Test
    public void listsLeftBeforeTheirAnswerIgnoreIt() throws Exception {
        storeLogin("user1", "pass1");
        ServerSocket hold = holdRequests();
        start();
        // The activity is destroyed while its category request is held; the second part leaves the
        // content list by back in the same way.
        controller.pause().stop().destroy();
        release(hold);

        start();
        RecyclerView categories = find(R.id.category_list_recycler);
        await("the categories", () -> categories.getAdapter().getItemCount() == 3);
        hold = holdRequests();
        row(categories, 0).performClick();
        idle();
        activity.onBackPressed();
        idle();
        release(hold);
        // No error toast may follow the late answer.
        assertNull(ShadowToast.getLatestToast());
    }
}
