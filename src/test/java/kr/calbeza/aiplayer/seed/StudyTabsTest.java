/*
 * Tests the recording, Q&A and vocabulary tabs. It covers recording a line or the whole content
 * through RecordDialog, pauses ending a recording or playback, the microphone permission, prompt
 * playback, answer uploads and their summaries, and vocabulary styling. record writes the file the
 * recorder would produce between start and stop, and a row's icon turns from microphone to speaker
 * once its file exists.
 */
package kr.calbeza.aiplayer.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.fragments.ContentViewFragment;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;
import kr.calbeza.aiplayer.seed.utils.RecordDialog;

public class StudyTabsTest extends AppTestBase {

    /**
     * Granting RECORD_AUDIO first means the tab's buttons open the dialog directly; passing false
     * leaves the request pending for the test to answer.
     */
    private Fragment openTab(String listNo, int row, int tabId, boolean microphone) throws Exception {
        if (microphone) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        ContentViewFragment view = openContent(0, "1", listNo, row);
        find(tabId).performClick();
        idle();
        return tab(view);
    }

    private RecordDialog recordDialog(Fragment tab) {
        // The record dialog is a child fragment of the tab, and null means none is added.
        for (Fragment fragment : tab.getChildFragmentManager().getFragments()) {
            if (fragment instanceof RecordDialog) {
                return (RecordDialog) fragment;
            }
        }
        return null;
    }

    /** Records through the dialog: the test writes the file as the microphone would. */
    private void record(Fragment tab, File file, String voice) throws Exception {
        RecordDialog dialog = recordDialog(tab);
        View view = dialog.getView();
        view.findViewById(R.id.recoder_dialog_start).performClick();
        // Writing between start and stop gives the recording content before done is pressed.
        Files.write(file.toPath(), voice.getBytes());
        view.findViewById(R.id.recoder_dialog_stop).performClick();
        view.findViewById(R.id.recoder_dialog_done).performClick();
        idle();
        // Done removes the dialog from the tab's child fragments.
        assertNull(recordDialog(tab));
    }

    private int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private ImageView rowIcon(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.dialog_item_icon);
    }

    @Test
    public void recordingALineAndTheWholeContent() throws Exception {
        Fragment tab = openTab("101", 0, R.id.content_view_tab_recording, true);
        Content content = content("1", "101");
        RecyclerView lines = find(R.id.recording_recycler);
        assertEquals(3, lines.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_mike_p, icon(rowIcon(lines, 0)));

        row(lines, 0).findViewById(R.id.dialog_item_button).performClick();
        idle();
        // The Subtitle is built with the first parsed line's index, times and texts, so
        // getSubtitleRecordingFile yields the path the tab uses for that line.
        record(tab, ContentFileUtils.getSubtitleRecordingFile(activity, content, new Content.Subtitle(0, 500, 2000, "Hello there.", "안녕하세요.")), "voice");
        assertEquals(R.drawable.ic_speaker_p, icon(rowIcon(lines, 0)));
        assertEquals(R.drawable.ic_mike_p, icon(rowIcon(lines, 1)));

        ImageView all = find(R.id.recording_all_icon);
        // The whole-content icon shows the microphone until its own file is recorded.
        assertEquals(R.drawable.ic_mike_p, icon(all));
        find(R.id.recording_all_button).performClick();
        idle();
        record(tab, ContentFileUtils.getAllSubtitleRecordingFile(activity, content), "whole");
        assertEquals(R.drawable.ic_speaker_p, icon(all));
    }

    @Test
    public void aPauseEndsTheRecordingAsStopDoes() throws Exception {
        Fragment tab = openTab("101", 0, R.id.content_view_tab_recording, true);
        find(R.id.recording_all_button).performClick();
        idle();
        View view = recordDialog(tab).getView();
        view.findViewById(R.id.recoder_dialog_start).performClick();
        Files.write(ContentFileUtils.getAllSubtitleRecordingFile(activity, content("1", "101")).toPath(), "whole".getBytes());
        // Pausing the activity mid-recording ends it like stop: the stop button is hidden and the
        // whole-content icon turns to a speaker.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, view.findViewById(R.id.recoder_dialog_stop).getVisibility());
        assertEquals(R.drawable.ic_speaker_p, icon(find(R.id.recording_all_icon)));

        view.findViewById(R.id.recoder_dialog_play).performClick();
        // A pause during playback also ends it, so the play button is shown again.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.recoder_dialog_play).getVisibility());
    }

    @Test
    public void refusedPermissionOpensNoDialog() throws Exception {
        Fragment tab = openTab("101", 0, R.id.content_view_tab_recording, false);
        find(R.id.recording_all_button).performClick();
        idle();
        // answerPermissions replies to the pending request. A denial adds no dialog; a second tap
        // answered with a grant opens it.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertNull(recordDialog(tab));

        find(R.id.recording_all_button).performClick();
        idle();
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertTrue(recordDialog(tab).isAdded());
    }

    /**
     * Upload asks for confirmation first, and the positive button starts it.
     */
    private void confirmUpload() {
        find(R.id.dialog_upload).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void upload() {
        // Resetting first makes the awaited toast the upload's own summary.
        ShadowToast.reset();
        confirmUpload();
        await("the upload's end", () -> ShadowToast.getLatestToast() != null);
    }

    /** Records an answer to each of the two lines of content 101 and returns that content. */
    private Content recordAnswers() throws Exception {
        Fragment tab = openTab("101", 0, R.id.content_view_tab_dialog, true);
        Content content = content("1", "101");
        RecyclerView lines = find(R.id.dialog_recyclerview);
        // Content 101 has two dialog lines. Each recording is named after the line's source path.
        for (int i = 0; i < 2; i++) {
            row(lines, i).findViewById(R.id.dialog_item_button).performClick();
            idle();
            record(tab, ContentFileUtils.getDialogRecordingFile(activity, content, content.getDialogs().get(i).getSourcePath()), "answer" + i);
            assertEquals(R.drawable.ic_speaker_p, icon(rowIcon(lines, i)));
        }
        return content;
    }

    @Test
    public void qaPlaysPromptsShowsTextAndUploadsAnswers() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Content content = recordAnswers();
        RecyclerView lines = find(R.id.dialog_recyclerview);
        TextView text = row(lines, 1).findViewById(R.id.dialog_item_text);
        // The answer line starts masked, and the subtitle toggle shows its text.
        assertEquals("××××× ×× ××× ××××?", text.getText().toString());
        find(R.id.dialog_subtitle).performClick();
        idle();
        assertEquals("Where do you live?", ((TextView) row(lines, 1).findViewById(R.id.dialog_item_text)).getText().toString());
        assertEquals(activity.getString(R.string.msg_hide_main_text), ((TextView) find(R.id.dialog_subtitle_text)).getText().toString());

        // Tapping the question starts a new MediaPlayer on the line's downloaded prompt file.
        row(lines, 1).findViewById(R.id.dialog_item_q_layout).performClick();
        ShadowMediaPlayer prompt = players.get(players.size() - 1);
        String path = ContentFileUtils.getDestinationFile(activity, content, content.getDialogs().get(1).getSourcePath()).getPath();
        assertEquals(DataSource.toDataSource(path), prompt.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, prompt.getState());

        int before = server.received("/app/sp/api/qa_upload.php").size();
        upload();
        assertEquals(activity.getString(R.string.msg_success), ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> calls = server.received("/app/sp/api/qa_upload.php");
        // There is one request per recorded answer. data_idx ties each to its file, whose bytes
        // "answer0" or "answer1" arrive as the mp3 field.
        assertEquals(before + 2, calls.size());
        for (Map<String, String> call : calls.subList(before, before + 2)) {
            String index = call.get("data_idx");
            assertEquals("answer" + index, call.get("mp3"));
            assertEquals("user1", call.get("mb_id"));
            assertEquals("1", call.get("cate_no"));
            assertEquals("101", call.get("list_no"));
        }
    }

    @Test
    public void uploadLeftBeforeItsAnswerShowsNoSummary() throws Exception {
        recordAnswers();
        // The upload's answers are held while back leaves the tab, so when release delivers them,
        // no summary toast may appear.
        ServerSocket hold = holdRequests();
        confirmUpload();
        idle();
        ShadowToast.reset();
        activity.onBackPressed();
        idle();
        release(hold);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void qaUploadRefusedOrEmpty() throws Exception {
        // The tests run with the ghost login. With no recordings, the first upload reports an
        // empty upload; with two files written, the summary is formatted with 2 and 0.
        loginId = "ghost";
        Fragment tab = openTab("101", 0, R.id.content_view_tab_dialog, true);
        upload();
        assertEquals(activity.getString(R.string.msg_recoding_file_upload_empty), ShadowToast.getTextOfLatestToast());

        Content content = content("1", "101");
        for (Content.Dialog dialog : content.getDialogs()) {
            // Writing the files directly, without the dialog, is enough for the upload to find
            // them.
            Files.write(ContentFileUtils.getDialogRecordingFile(activity, content, dialog.getSourcePath()).toPath(), "answer".getBytes());
        }
        upload();
        assertEquals(activity.getString(R.string.msg_success_d_d, 2, 0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vocabularyKeepsTheStyling() throws Exception {
        openTab("102", 1, R.id.content_view_tab_vocabulary, false);
        RecyclerView lines = find(R.id.vocabulary_recycler);
        assertEquals(4, lines.getAdapter().getItemCount());
        // The original text keeps its markup as spans: it is Spanned, with one bold StyleSpan
        // covering "like".
        CharSequence original = ((TextView) row(lines, 0).findViewById(android.R.id.text1)).getText();
        assertEquals("I like it.", original.toString());
        StyleSpan[] bold = ((Spanned) original).getSpans(0, original.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("like", original.subSequence(((Spanned) original).getSpanStart(bold[0]), ((Spanned) original).getSpanEnd(bold[0])).toString());
        assertEquals("좋아요.", ((TextView) row(lines, 0).findViewById(android.R.id.text2)).getText().toString());
    }
}
