/*
 * Tests the login screen against the test server: each refusal's message, a failed call, a paid
 * member logging in and out, and a stored login that skips the screen. DAO holds the logged-in id
 * and password that the tests read back.
 */
package kr.calbeza.aiplayer.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kr.calbeza.aiplayer.seed.fragments.CategoryListFragment;
import kr.calbeza.aiplayer.seed.fragments.LoginFragment;
import kr.calbeza.aiplayer.seed.utils.DAO;

public class LoginTest extends AppTestBase {

    private void login(String id, String password) {
        ((EditText) find(R.id.login_id)).setText(id);
        ((EditText) find(R.id.login_password)).setText(password);
        find(R.id.login_button).performClick();
    }

    /**
     * Resetting first makes the awaited toast this attempt's own. A refusal keeps the login screen
     * and leaves DAO logged out.
     */
    private void assertRefused(String id, String password, int message) {
        ShadowToast.reset();
        login(id, password);
        await("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof LoginFragment);
        assertFalse(DAO.isLogin());
    }

    @Test
    public void refusalsShowTheirMessages() {
        start();
        assertTrue(current() instanceof LoginFragment);
        assertRefused("nobody", "pass1", R.string.msg_login_id);
        assertRefused("user1", "wrong", R.string.msg_login_pw);
        // A correct id and password are still refused until the server marks the member paid, as
        // paidMemberLogsInAndOut does for user2.
        assertRefused("user1", "pass1", R.string.msg_login_not_paid);
    }

    @Test
    public void failedCallShowsFailure() {
        start();
        server.stop();
        try {
            assertRefused("user1", "pass1", R.string.msg_failure);
        } finally {
            // The server is restarted even when the assertion fails, so later tests can reach it.
            restartServer();
        }
    }

    @Test
    public void paidMemberLogsInAndOut() {
        server.markPaid("user2");
        start();
        // Counting the study logs first lets the await find the login entry at index logs.
        int logs = server.received("/app/study_log.php").size();
        login("user2", "pass2");
        await("the category list", () -> current() instanceof CategoryListFragment);
        assertEquals("user2", DAO.getId());
        assertEquals("pass2", DAO.getPassword());
        await("the login log", () -> server.received("/app/study_log.php").size() == logs + 1);
        assertEquals("login", server.received("/app/study_log.php").get(logs).get("status"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_logout));
        idle();
        assertTrue(current() instanceof LoginFragment);
        assertNull(DAO.getId());
        // Logout returns to the login screen with no stored id and an empty back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void storedLoginOpensOnCategories() {
        storeLogin("user1", "pass1");
        start();
        assertTrue(current() instanceof CategoryListFragment);
    }
}
