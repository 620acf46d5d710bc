/*
 * Covers queuing, failing, refusing and deleting a content's files from the content list, with
 * Robolectric's ShadowDownloadManager recording the queued requests. startDownload accepts the
 * size warning and collects the requests. complete plays the host's part by fetching each file to
 * its destination and marking it successful; the app's polling then reports the result in a toast.
 * The last test leaves the screen during polling and checks that no toast and no uncaught
 * exception follow.
 */
package kr.calbeza.aiplayer.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.fragments.ContentViewFragment;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;

public class DownloadTest extends AppTestBase {

    /**
     * Fails the test unless the latest dialog is showing, so callers get the dialog their last
     * action opened.
     */
    private AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the content at position, accepts the size warning and waits for its requests. */
    private List<DownloadManager.Request> startDownload(RecyclerView contents, int position, int files) {
        // The file icon starts a download. A tap on the row itself is what opens a downloaded
        // content or, in tooLittleStorageOnlyWarns, brings up the storage warning.
        row(contents, position).findViewById(R.id.content_item_file).performClick();
        idle();
        AlertDialog warning = alert();
        // The message doubles as the failure text, so a mismatch prints the warning as shown.
        assertTrue(message(warning), message(warning).contains("0.01MB"));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        // Requests are queued asynchronously, so the count must reach files before any are read.
        await("the requests", () -> manager.getRequestCount() == files);
        List<DownloadManager.Request> requests = new ArrayList<>();
        // Ids are scanned upward from 0, skipping ids with no request, until files requests are
        // gathered. The loop has no other bound, so it relies on the await above.
        for (long id = 0; requests.size() < files; id++) {
            if (manager.getRequest(id) != null) {
                requests.add(manager.getRequest(id));
            }
        }
        return requests;
    }

    /** The host's part: the file fetched to the request's destination, then marked done. */
    private void complete(DownloadManager.Request request) throws Exception {
        ShadowDownloadManager.ShadowRequest host = shadowOf(request);
        fetch(host.getUri().toString(), new File(host.getDestination().getPath()));
        // The status is set only after the file is in place, so the app sees a finished download
        // whose file exists.
        host.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void downloadQueuesEachMissingFileThenOpens() throws Exception {
        RecyclerView contents = openCategory(0);
        Content content = content("1", "102");
        File kept = ContentFileUtils.getDestinationFile(activity, content, content.getDownloadList().get(0));
        // The first of content 102's four files is already on disk, so only the other three are
        // requested, hence 3 and subList(1, 4).
        fetch(content.getDownloadList().get(0), kept);

        List<DownloadManager.Request> requests = startDownload(contents, 1, 3);
        List<String> urls = content.getDownloadList().subList(1, 4);
        for (DownloadManager.Request request : requests) {
            String url = shadowOf(request).getUri().toString();
            assertTrue(urls.contains(url));
            // Each request must target the destination that ContentFileUtils derives from its URL.
            assertEquals(ContentFileUtils.getDestination(activity, content, url), shadowOf(request).getDestination());
            complete(request);
        }
        // The toast marks the end of the download. The row then swaps its download icon for the
        // delete icon.
        await("the end of the download", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_download_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(ContentFileUtils.isDownloaded(activity, content));
        View row = row(contents, 1);
        assertEquals(View.GONE, row.findViewById(R.id.content_item_file).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.content_item_delete).getVisibility());

        row.performClick();
        idle();
        assertTrue(current() instanceof ContentViewFragment);
    }

    @Test
    public void failedFilesAreCounted() throws Exception {
        RecyclerView contents = openCategory(0);
        // With nothing on disk, all four files are requested. Two succeed and two fail, so the
        // toast is formatted with 2 and the row keeps its download icon.
        List<DownloadManager.Request> requests = startDownload(contents, 1, 4);
        complete(requests.get(0));
        complete(requests.get(1));
        shadowOf(requests.get(2)).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(requests.get(3)).setStatus(DownloadManager.STATUS_FAILED);
        await("the end of the download", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_download_failed_d, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(contents, 1).findViewById(R.id.content_item_file).getVisibility());
    }

    @Test
    public void tooLittleStorageOnlyWarns() {
        // In the second category, a tap on the second row gives the storage warning instead of the
        // size warning, and no request is queued.
        RecyclerView contents = openCategory(1);
        row(contents, 1).performClick();
        idle();
        assertTrue(message(alert()).startsWith("Not enough storage"));
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void deleteRemovesTheFiles() throws Exception {
        Content content = content("1", "101");
        downloaded(content);
        RecyclerView contents = openCategory(0);
        row(contents, 0).findViewById(R.id.content_item_delete).performClick();
        idle();
        AlertDialog confirm = alert();
        assertEquals(activity.getString(R.string.msg_file_delete), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes the video file and brings the download icon back.
        assertFalse(ContentFileUtils.getDestinationFile(activity, content, content.getVideo()).exists());
        assertEquals(View.VISIBLE, row(contents, 0).findViewById(R.id.content_item_file).getVisibility());
    }

    @Test
    public void downloadLeftWhilePolledEndsQuietly() throws Exception {
        // Exceptions on other threads would not fail the test by themselves, so the default
        // handler collects them; finally restores the previous one.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            RecyclerView contents = openCategory(0);
            ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
            startDownload(contents, 1, 4);
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            // The progress dialog leaves its indeterminate state once polling reports progress, so
            // the screen is left mid-poll.
            await("the polling", () -> !dialog.isIndeterminate());
            activity.onBackPressed();
            settle();
            // Leaving must drop every queued request from the download manager.
            assertEquals(0, manager.getRequestCount());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Neither a result toast nor an exception on any thread may follow.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(List.of(), crashes);
    }
}
