/*
 * Drives the content view screen against the test server: opening a content, switching its tabs,
 * hiding tabs that have no data, and ending the subtitle wait. Each test opens a content through
 * openContent or through the category rows. It then checks the shown views and the form fields
 * that the server last received on the study and lecture log endpoints. The last test turns the
 * subtitle file into a named pipe, so the subtitle read blocks until a background writer supplies
 * it, and the screen can be left while parsing is still under way.
 */
package kr.calbeza.aiplayer.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.fragments.ContentViewFragment;
import kr.calbeza.aiplayer.seed.fragments.DialogFragment;
import kr.calbeza.aiplayer.seed.fragments.Mp4VideoFragment;
import kr.calbeza.aiplayer.seed.fragments.RecordingFragment;
import kr.calbeza.aiplayer.seed.fragments.VocabularyFragment;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;

public class ContentViewTest extends AppTestBase {

    @Test
    public void opensOnThePlayerWithTheParsedSubtitlesAndLogsTheStudy() throws Exception {
        // The cate_no "1" and list_no "101" passed here are the values the lecture record is
        // asserted to carry below.
        ContentViewFragment view = openContent(0, "1", "101", 0);
        assertTrue(tab(view) instanceof Mp4VideoFragment);
        assertEquals("Meeting a Neighbour", activity.getTitle().toString());

        RecyclerView lines = find(R.id.video_recycler_view);
        // The lines arrive asynchronously, so the adapter is polled until all three are there
        // rather than read once.
        await("the lines", () -> lines.getAdapter().getItemCount() == 3);
        View first = row(lines, 0);
        assertEquals("Hello there.", ((TextView) first.findViewById(R.id.video_item_text1)).getText().toString());
        assertEquals("안녕하세요.", ((TextView) first.findViewById(R.id.video_item_text2)).getText().toString());
        // prepareVideo gives the video a length of 7000 ms. The last-line button then moves to the
        // start of the third line, 4500 ms, which the seek bar shows.
        prepareVideo(7000);
        find(R.id.video_last).performClick();
        assertEquals(4500, ((SeekBar) find(R.id.video_seek_bar)).getProgress());

        // last gives the fields of the newest request to that path. Opening on the player tab logs
        // a "study" entry with both titles and a "speaking" lecture record.
        Map<String, String> study = last("/app/study_log.php");
        assertEquals("study", study.get("status"));
        assertEquals("Everyday English", study.get("cate01"));
        assertEquals("Meeting a Neighbour", study.get("cate02"));
        Map<String, String> lecture = last("/app/sp/api/lecture_rec.php");
        assertEquals("user1", lecture.get("mb_id"));
        assertEquals("1", lecture.get("cate_no"));
        assertEquals("101", lecture.get("list_no"));
        assertEquals("speaking", lecture.get("lecture"));
    }

    @Test
    public void eachTabOpensAndIsLogged() throws Exception {
        ContentViewFragment view = openContent(0, "1", "101", 0);
        int[] tabs = {R.id.content_view_tab_recording, R.id.content_view_tab_dialog, R.id.content_view_tab_vocabulary};
        Class<?>[] screens = {RecordingFragment.class, DialogFragment.class, VocabularyFragment.class};
        String[] lectures = {"recording", "qa", "voca"};
        for (int i = 0; i < tabs.length; i++) {
            // Counting first lets the await below wait for exactly one new lecture record from
            // this tab, not match an earlier one.
            int calls = server.received("/app/sp/api/lecture_rec.php").size();
            find(tabs[i]).performClick();
            idle();
            assertTrue(screens[i].isInstance(tab(view)));
            assertTrue(find(tabs[i]).isSelected());
            // Only one tab is selected at a time, so the video tab loses its selection.
            assertTrue(!find(R.id.content_view_tab_video).isSelected());
            await("the lecture record", () -> server.received("/app/sp/api/lecture_rec.php").size() == calls + 1);
            assertEquals(lectures[i], last("/app/sp/api/lecture_rec.php").get("lecture"));
        }
    }

    @Test
    public void dialogAndVocabularyTabsHideWithoutData() throws Exception {
        // Content 201 in the second category shows only the recording tab of these three.
        openContent(1, "2", "201", 0);
        assertEquals(View.VISIBLE, find(R.id.content_view_tab_recording).getVisibility());
        assertEquals(View.GONE, find(R.id.content_view_tab_dialog).getVisibility());
        assertEquals(View.GONE, find(R.id.content_view_tab_vocabulary).getVisibility());
    }

    @Test
    public void subtitleWithoutSyncOrAScreenLeftWhileParsingEndTheWait() throws Exception {
        Content content = content("1", "101");
        downloaded(content);
        File foreign = ContentFileUtils.getDestinationFile(context(), content, content.getForeignSubtitleUrl());
        // A subtitle with no SYNC elements yields no timed lines, yet the wait dialog must still
        // close, as the isShowing check shows.
        Files.writeString(foreign.toPath(), "<SAMI><BODY><P>no sync</P></BODY></SAMI>");
        RecyclerView contents = openCategory(0);
        row(contents, 0).performClick();
        await("the content view", () -> current() instanceof ContentViewFragment && tab((ContentViewFragment) current()) instanceof Mp4VideoFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the parse waits for a subtitle that is still being written while the screen is left
        activity.onBackPressed();
        idle();
        row(contents, 0).performClick();
        foreign.delete();
        // mkfifo swaps the file for a named pipe, so reading it blocks until the writer thread
        // below opens it. Exit status 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", foreign.getPath()).start().waitFor());
        idle();
        // The dialog captured here is the wait shown while the blocked parse runs, kept so it can
        // be watched after the screen is left.
        Dialog wait = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        idle();
        // Opening a pipe for writing also blocks until a reader is present, so the write runs on a
        // daemon thread that cannot keep the JVM alive if no read happens.
        Thread writer = new Thread(() -> {
            try {
                Files.writeString(foreign.toPath(), "<SAMI><BODY><SYNC Start=1000><P>Hi.</P></SYNC></BODY></SAMI>");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        writer.setDaemon(true);
        writer.start();
        // Once the parse gets its data after the screen was left, the wait dialog must be
        // dismissed rather than stay open.
        await("the end of the wait", () -> !wait.isShowing());
    }
}
