/*
 * Exercises the player tab. It covers the MP4 player's line buttons, repeat counts, loop mode,
 * speed, masking and checked lines; the MP3 player that joins audio and image pairs into one
 * timeline; and that tapping lines while playing leaves a single timer thread. Content 101's three
 * lines start at 500, 2500 and 4500 ms, and prepareVideo sets a 7000 ms length. The player's timer
 * keeps moving the seek bar, so position checks allow a short window.
 */
package kr.calbeza.aiplayer.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.fragments.ContentViewFragment;
import kr.calbeza.aiplayer.seed.fragments.Mp3VideoFragment;
import kr.calbeza.aiplayer.seed.fragments.VideoFragment;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;

public class PlayerTest extends AppTestBase {

    private RecyclerView lines() {
        return find(R.id.video_recycler_view);
    }

    /** The line is selected and the position at its start (the timer may have moved it on a little). */
    private void assertLine(int position, int millSecond) {
        await("line " + position + " at " + millSecond, () -> {
            int progress = ((SeekBar) find(R.id.video_seek_bar)).getProgress();
            return row(lines(), position).isSelected() && millSecond <= progress && progress < millSecond + 300;
        });
    }

    private void awaitLine(int position) {
        await("line " + position, () -> row(lines(), position).isSelected());
    }

    /**
     * The drawable's source resource tells the play icon from the stop icon.
     */
    private int icon() {
        return shadowOf(((ImageView) find(R.id.video_play)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void click(int id) {
        find(id).performClick();
        idle();
    }

    @Test
    public void mp4PlaysAndMovesThroughItsLines() throws Exception {
        openContent(0, "1", "101", 0);
        VideoView video = prepareVideo(7000);
        assertEquals(7000, ((SeekBar) find(R.id.video_seek_bar)).getMax());
        assertEquals("00:07", text(R.id.video_time_right));

        click(R.id.video_play);
        assertEquals(R.drawable.ic_stop_w, icon());
        assertTrue(video.isPlaying());
        // Seeking to 2600 lands inside the second line, which the timer then selects.
        video.seekTo(2600); // the host plays on
        awaitLine(1);

        click(R.id.video_next);
        assertLine(2, 4500);
        // Next seeks the video itself to the line's start, not only the seek bar.
        assertEquals(4500, video.getCurrentPosition());
        click(R.id.video_prev);
        assertLine(1, 2500);
        click(R.id.video_first);
        assertLine(0, 500);
        click(R.id.video_last);
        assertLine(2, 4500);

        click(R.id.video_play);
        assertEquals(R.drawable.ic_play_w, icon());
        assertFalse(video.isPlaying());
    }

    @Test
    public void endOfMediaRepeatsUntilTheTotal() throws Exception {
        openContent(0, "1", "101", 0);
        VideoView video = prepareVideo(7000);
        // Ten taps bring the total to 2, the value asserted next.
        for (int i = 0; i < 10; i++) {
            click(R.id.video_repeat_minus);
        }
        assertEquals("2", text(R.id.video_repeat_count_total));
        click(R.id.video_play);
        click(R.id.video_last);

        // Calling the completion listener directly acts as the end of the media. With repeats
        // left, play restarts from the first line and goes on.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("2", text(R.id.video_repeat_count_remind));
        assertLine(0, 500);
        assertEquals(R.drawable.ic_stop_w, icon());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // The second completion shows 1 remaining and stops play.
        assertEquals("1", text(R.id.video_repeat_count_remind));
        assertEquals(R.drawable.ic_play_w, icon());

        // line loop: the end plays the selected line again
        click(R.id.video_loop_button);
        assertEquals(activity.getString(R.string.loop_all_order), text(R.id.video_loop_text));
        click(R.id.video_next);
        // In loop mode, the end of the media replays the selected second line from 2500, and the
        // remaining count shows 2 again.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("2", text(R.id.video_repeat_count_remind));
        assertLine(1, 2500);
    }

    @Test
    public void modesSpeedMaskingCheckedLinesAndTap() throws Exception {
        openContent(0, "1", "101", 0);
        VideoView video = prepareVideo(7000);

        click(R.id.video_speed);
        // One tap moves the speed to 1.2x.
        assertEquals("1.2x", text(R.id.video_speed));

        FrameLayout frame = find(R.id.video_content);
        click(R.id.video_content_toggle_button);
        // Hiding the video puts a foreground over the frame and sets its weight to 0, and the
        // toggle text then offers to show it again.
        assertNotNull(frame.getForeground());
        assertEquals(0, ((LinearLayout.LayoutParams) frame.getLayoutParams()).weight, 0);
        assertEquals(activity.getString(R.string.msg_show_video), text(R.id.video_content_toggle_text));

        click(R.id.video_subtitle_toggle_button);
        View first = row(lines(), 0);
        assertEquals("Hello there.", ((TextView) first.findViewById(R.id.video_item_text1)).getText().toString());
        // Masking replaces the second text's letters and keeps its final punctuation; the first
        // text is untouched.
        assertEquals("×××××.", ((TextView) first.findViewById(R.id.video_item_text2)).getText().toString());

        // Tapping a line seeks to its start and starts play.
        row(lines(), 1).performClick();
        idle();
        assertLine(1, 2500);
        assertEquals(R.drawable.ic_stop_w, icon());
        assertEquals(2500, video.getCurrentPosition());

        // checked lines only: first goes to the first checked line; none checked stops the play
        click(R.id.video_play);
        click(R.id.video_repeat_option_button);
        assertEquals(View.VISIBLE, find(R.id.video_repeat_all).getVisibility());
        // Checking only the third line makes it the sole target, so first jumps to 4500.
        row(lines(), 2).findViewById(R.id.video_item_check).performClick();
        click(R.id.video_first);
        assertLine(2, 4500);
        click(R.id.video_play);
        // Unchecking the last checked line while playing stops play.
        row(lines(), 2).findViewById(R.id.video_item_check).performClick();
        await("the stop without checked lines", () -> icon() == R.drawable.ic_play_w);
    }

    @Test
    public void mp3PlaysItsPairsAsOneTimeline() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every created MediaPlayer is recorded, so the newest one, for the second pair, can be
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ContentViewFragment view = openContent(0, "1", "102", 1);
        assertTrue(tab(view) instanceof Mp3VideoFragment);
        // Content 102 opens from row 1; its two pairs make one 8000 ms timeline.
        assertEquals(8000, ((SeekBar) find(R.id.video_seek_bar)).getMax());
        ImageView image = (ImageView) ((FrameLayout) find(R.id.video_content)).getChildAt(0);
        assertTrue(shownImage(image).endsWith("c102_1.png"));

        click(R.id.video_play);
        // Running the main looper 2100 ms lets the timer reach the second line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        awaitLine(1);
        click(R.id.video_play);

        // the line at 4500 ms is 500 ms into the second pair
        click(R.id.video_next);
        assertTrue(row(lines(), 2).isSelected());
        assertTrue(shownImage(image).endsWith("c102_2.png"));
        // The newest player plays the second pair's audio. The 4500 ms line sits 500 ms into it,
        // so the first pair spans 4000 ms.
        MediaPlayer second = players.get(players.size() - 1);
        Content content = content("1", "102");
        String audio = ContentFileUtils.getDestinationFile(activity, content, content.getAudio(1, Content.AUDIO_SOURCE)).getPath();
        assertEquals(DataSource.toDataSource(audio), shadowOf(second).getDataSource());
        assertEquals(500, second.getCurrentPosition());

        // the end of the last pair ends the pass: the next one starts from the first line
        click(R.id.video_play);
        // Running 4000 ms more carries play past the end of the second pair and starts the next
        // pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        await("the second pass", () -> "2".equals(text(R.id.video_repeat_count_remind)));
        assertTrue(row(lines(), 0).isSelected());
        assertTrue(shownImage(image).endsWith("c102_1.png"));
        click(R.id.video_play);
    }

    /** The threads that run the player's timer. */
    private Set<Thread> timers() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(VideoFragment.class.getName() + "$")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    public void tappingLinesWhilePlayingKeepsOneTimer() throws Exception {
        openContent(0, "1", "101", 0);
        prepareVideo(7000);
        // Timers already running are excluded, so only those started by this play are counted.
        Set<Thread> before = timers();
        click(R.id.video_play);
        // Two quick taps each restart playback from a new line, yet exactly one new timer thread
        // must remain.
        row(lines(), 1).performClick();
        row(lines(), 2).performClick();
        await("a single timer", () -> {
            Set<Thread> running = timers();
            running.removeAll(before);
            return running.size() == 1;
        });
        click(R.id.video_play);
    }

    private String shownImage(ImageView image) {
        // getCreatedFromPath names the image file the bitmap was decoded from, which tells the
        // pairs apart.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
    }
}
