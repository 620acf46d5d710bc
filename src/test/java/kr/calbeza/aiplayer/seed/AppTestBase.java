/*
 * Base for Robolectric tests that drive the app end to end. A class-wide StubServer serves the
 * stubs directory, the api.base property points API at it, and each test starts MainActivity
 * through an ActivityController. The helpers build in layers: idle, settle and await run the main
 * looper while background calls finish; row lays out a list so its rows can be clicked;
 * openCategory, content, downloaded and openContent reach a content screen from a stored login
 * with its files already on disk. prepareVideo and answerPermissions deliver by hand what the host
 * would.
 */
package kr.calbeza.aiplayer.seed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import kr.calbeza.aiplayer.seed.api.API;
import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.fragments.ContentViewFragment;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;
import kr.calbeza.aiplayer.seed.utils.DAO;
import stubs.StubServer;

/**
 * Starts the server stand-in of stubs/ on a free local port, points the app at it and launches
 * MainActivity as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base() then reports the one taken.
        server = new StubServer(Path.of("stubs"), 0);
        server.start();
        // Set before any test starts the activity, whose onCreate calls API.init.
        System.setProperty("api.base", server.base());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The stand-in again on its port, after a test stopped it to make calls fail. */
    protected static void restartServer() {
        try {
            // Reusing the same port keeps the api.base value from startServer valid, so API.init
            // need not run again.
            server = new StubServer(Path.of("stubs"), URI.create(server.base()).getPort());
            server.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A server that takes the app's requests and answers none until release. */
    protected static ServerSocket holdRequests() throws IOException {
        // A backlog of 50 lets connections queue without ever being accepted, so every request
        // waits with no answer.
        ServerSocket hold = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("api.base", "http://127.0.0.1:" + hold.getLocalPort());
        // API.init runs again so that the new base takes effect.
        API.init();
        return hold;
    }

    /** Drops the held requests as a lost connection does and runs what their ends post. */
    protected void release(ServerSocket hold) throws Exception {
        // The base is switched back before the close, so calls made from the failure callbacks
        // reach the server.
        System.setProperty("api.base", server.base());
        API.init();
        // Closing the listening socket drops the queued connections, and the app sees those calls
        // fail.
        hold.close();
        settle();
    }

    /** Gives background threads half a second, running the main thread meanwhile. */
    protected void settle() throws InterruptedException {
        // 25 rounds of a 20 ms sleep make about 500 ms, with the looper run after each one.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    /** The member whose login openCategory finds stored. */
    protected String loginId = "user1";

    /** The host's decoder: each media file lasts 4 s. */
    @Before
    public void mediaLasts4Seconds() {
        // Every data source without its own entry gets this answer, so each prepared player
        // reports 4000 ms; prepareVideo registers its own length for one path.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A login kept from an earlier run of the app. */
    protected void storeLogin(String id, String password) {
        // commit writes synchronously, so the activity started next sees the login.
        context().getSharedPreferences("DAO.v4", Context.MODE_PRIVATE).edit()
                .putString("id", id).putString("password", password).commit();
    }

    protected MainActivity start() {
        // setup runs create, start and resume before the activity is returned.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what is due on the main thread, letting the clock move a little. */
    protected void idle() {
        // Each call moves the looper's clock 10 ms forward and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Waits for answers of the server or background threads, running the main thread meanwhile. */
    protected void await(String what, BooleanSupplier condition) {
        // Ten seconds of real time. The condition is checked after each idle, so a task a
        // background thread posted has run before the check.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The fields of the last request the server received on path. */
    protected Map<String, String> last(String path) {
        List<Map<String, String>> calls = server.received(path);
        // Read once, then waited on until it is not empty; the last entry is the newest request.
        await(path, () -> !calls.isEmpty());
        return calls.get(calls.size() - 1);
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    protected <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    /** The row at position of the list, laid out. */
    protected View row(RecyclerView list, int position) {
        // A RecyclerView only creates holders for rows it lays out, so the list is measured and
        // laid out at 1080 by 1920 first; a row below that height has no holder and the call
        // fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Starts logged in with the storage permissions granted and opens the category at position. */
    protected RecyclerView openCategory(int position) {
        storeLogin(loginId, "pass1");
        // Only the storage permissions are granted, so a test that reaches recording still sees
        // the request for the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        RecyclerView categories = find(R.id.category_list_recycler);
        // The category list fills from the server's answer, so the click waits for its rows.
        await("the categories", () -> categories.getAdapter().getItemCount() > 0);
        row(categories, position).performClick();
        idle();
        RecyclerView contents = find(R.id.content_list_recycler);
        await("the contents", () -> contents.getAdapter().getItemCount() > 0);
        return contents;
    }

    /** A content as the app's own API call gives it. */
    protected Content content(String cateNo, String listNo) {
        AtomicReference<List<Content>> result = new AtomicReference<>();
        // DAO and API are set up here so the call works with no activity started.
        DAO.init(context());
        API.init();
        API.contents(cateNo, (list, error) -> result.set(list));
        await("the contents", () -> result.get() != null);
        // findFirst().get() throws when no content has that listNo.
        return result.get().stream().filter(content -> content.getListNo().equals(listNo)).findFirst().get();
    }

    /** What the host's download does: the file at url saved to file. */
    protected static void fetch(String url, File file) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The content's files as an earlier download left them. */
    protected void downloaded(Content content) throws IOException {
        for (String url : content.getDownloadList()) {
            fetch(url, ContentFileUtils.getDestinationFile(context(), content, url));
        }
    }

    /** Opens the downloaded content at row of the category at categoryPosition, from the app's start. */
    protected ContentViewFragment openContent(int categoryPosition, String cateNo, String listNo, int row) throws IOException {
        // The files are saved before the app opens the content, as if a download had already
        // finished.
        downloaded(content(cateNo, listNo));
        RecyclerView contents = openCategory(categoryPosition);
        row(contents, row).performClick();
        // The content view counts as open only once its first tab sits in its child container.
        await("the content view", () -> current() instanceof ContentViewFragment
                && ((ContentViewFragment) current()).getChildFragmentManager().findFragmentById(R.id.content_view_container) != null);
        return (ContentViewFragment) current();
    }

    protected Fragment tab(ContentViewFragment view) {
        return view.getChildFragmentManager().findFragmentById(R.id.content_view_container);
    }

    /** What the host's VideoView does once its decoder has read the video: a length of duration ms. */
    protected VideoView prepareVideo(int duration) throws IOException {
        VideoView video = (VideoView) ((FrameLayout) find(R.id.video_content)).getChildAt(0);
        String path = Uri.parse(shadowOf(video).getVideoURIString()).getPath();
        // Registering this path with a duration makes the prepare below report that length instead
        // of 4000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // The prepared player goes to the listener the VideoView holds, which is how
        // Mp4VideoFragment gets its player and length.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return video;
    }

    /** The host's answer to the app's last permission request, delivered as the system does. */
    protected void answerPermissions(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same result.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Sent through the activity-result path the system uses for permission answers, so
        // onRequestPermissionsResult receives the request's own code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }
}
