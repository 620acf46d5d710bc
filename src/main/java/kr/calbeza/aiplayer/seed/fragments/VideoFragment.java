/*
 * A shared player screen for media with timed subtitle lines. The static factory picks an MP3 or
 * MP4 subclass, and subclasses supply real playback through abstract hooks for start, pause, seek,
 * speed and current position; the protected initView, initData and completePlay are there for them
 * to call. The base class owns the control bar, the repeat counters and a RecyclerView of subtitle
 * rows; its adapter tracks one selected row and a set of checked rows. Whenever setPlay runs with
 * isPlay true, a background timer thread posts UI-thread ticks that move the seek bar, select the
 * current line and apply the checked-line and per-line loop rules. View fields are assigned only
 * in onViewCreated, so every setter that touches them needs the view to exist.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.calbeza.aiplayer.seed.R;
import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.utils.ContentTextUtils;

/**
 * @File : VideoFragment.java
 * @Desc : 동영상 프레그먼트
 */
public abstract class VideoFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Bundle key under which newInstance stores the Content and onCreate reads it back.
     */
    public static final String ARGS_VIDEO_CONTENT = "ARGS_VIDEO_CONTENT";

    /**
     * Must be set before the Adapter is built, because the Adapter constructor reads
     * content.getTextSubtitles().
     */
    private Content content;
    private Adapter adapter;
    /**
     * Last known position in milliseconds. It outlives the view, so onViewCreated can restore the
     * seek bar, the left label and the player position from it.
     */
    private int nowDuration = 0;
    /**
     * Stays 0 until a subclass reports the media length through initData.
     */
    private int maxDuration = 0;
    /**
     * Index into SPEED_ARRAY, cycled 0..4 by the speed button.
     */
    private int speedIndex = 0;
    /**
     * Also the loop condition of timerTask: setting it false ends the running timer thread after
     * its current sleep.
     */
    private boolean isPlay = false;
    /**
     * When true, each line is replayed repeatTotalCount times before playback moves on. When
     * false, repeat counting applies to the whole media in completePlay.
     */
    private boolean loopAll = false;
    /**
     * One-based number of the current pass; reset to 1 whenever the total changes or a cycle of
     * passes completes.
     */
    private int repeatRemindCount = 1;
    /**
     * Passes per cycle; the minus button never lowers it below 1.
     */
    private int repeatTotalCount = 12;
    private boolean isShowContent = true;
    /**
     * True plays every line. False restricts playback to checked rows and shows their checkboxes.
     */
    private boolean isRepeatAll = true;
    /**
     * One of the four SUBTITLE_* values, cycled by the subtitle toggle button.
     */
    private int subtitleState = SUBTITLE_ALL_SHOW;

    private FrameLayout videoView;
    private TextView leftTimeView;
    private SeekBar seekBar;
    private TextView rightTimeView;
    private TextView speedView;
    private ImageView playIconView;
    private RecyclerView recyclerView;
    private TextView loopView;

    private TextView repeatAllView;
    private TextView repeatRemindCountView;
    private TextView repeatTotalCountView;
    private TextView contentToggleView;
    private TextView repeatToggleView;
    private TextView subtitleToggleView;

    /**
     * Saved in onDestroyView and reapplied in onViewCreated, so the list scroll survives the view
     * being rebuilt while the fragment lives.
     */
    private Parcelable recyclerViewState;
    /**
     * Most recently started timer thread; any older thread sees the mismatch in its loop condition
     * and exits.
     */
    private Thread timerThread;

    /**
     * Returns null for any type other than MP3 or MP4, so callers must check the result before
     * using it.
     */
    public static VideoFragment newInstance(Content content) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_VIDEO_CONTENT, content);
        if (Content.TYPE_MP3.equals(content.getType())) {
            Mp3VideoFragment fragment = new Mp3VideoFragment();
            fragment.setArguments(args);
            return fragment;
        } else if (Content.TYPE_MP4.equals(content.getType())) {
            Mp4VideoFragment fragment = new Mp4VideoFragment();
            fragment.setArguments(args);
            return fragment;
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (content == null) {
            content = (Content) getArguments().getSerializable(ARGS_VIDEO_CONTENT);
        }
        if (adapter == null) {
            adapter = new Adapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        videoView = view.findViewById(R.id.video_content);
        leftTimeView = view.findViewById(R.id.video_time_left);
        leftTimeView.setText(getTimeFormat(nowDuration));
        seekBar = view.findViewById(R.id.video_seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(nowDuration);
        seekBar.setMax(maxDuration);
        rightTimeView = view.findViewById(R.id.video_time_right);
        rightTimeView.setText(getTimeFormat(maxDuration));
        speedView = view.findViewById(R.id.video_speed);
        speedView.setOnClickListener(this);
        view.findViewById(R.id.video_first).setOnClickListener(this);
        view.findViewById(R.id.video_prev).setOnClickListener(this);
        playIconView = view.findViewById(R.id.video_play);
        playIconView.setOnClickListener(this);
        view.findViewById(R.id.video_loop_button).setOnClickListener(this);
        loopView = view.findViewById(R.id.video_loop_text);

        repeatAllView = view.findViewById(R.id.video_repeat_all);
        repeatAllView.setOnClickListener(this);
        view.findViewById(R.id.video_next).setOnClickListener(this);
        view.findViewById(R.id.video_last).setOnClickListener(this);
        view.findViewById(R.id.video_repeat_minus).setOnClickListener(this);
        repeatRemindCountView = view.findViewById(R.id.video_repeat_count_remind);
        repeatTotalCountView = view.findViewById(R.id.video_repeat_count_total);
        view.findViewById(R.id.video_repeat_plus).setOnClickListener(this);
        contentToggleView = view.findViewById(R.id.video_content_toggle_text);
        view.findViewById(R.id.video_content_toggle_button).setOnClickListener(this);
        repeatToggleView = view.findViewById(R.id.video_repeat_option_text);
        view.findViewById(R.id.video_repeat_option_button).setOnClickListener(this);
        subtitleToggleView = view.findViewById(R.id.video_subtitle_toggle_text);
        view.findViewById(R.id.video_subtitle_toggle_button).setOnClickListener(this);

        // Pushes every stored setting into the new views and into the subclass player: it seeks to
        // nowDuration, reapplies the speed, and either pauses or resumes playback, which starts a
        // fresh timer thread if isPlay was true.
        seekChanged(nowDuration);
        setSpeed();
        setPlay();
        setRepeatCount();
        setContentVisible();
        setRepeatOption();
        setShowSubtitle();

        recyclerView = view.findViewById(R.id.video_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Only non-null after a previous view of this fragment was destroyed.
        if (recyclerViewState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pausing here makes the timer loop fail its isPlay check, so no ticks keep posting while
        // the fragment is stopped.
        isPlay = false;
        setPlay();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls from the timer also reach this callback with fromUser
        // false; skipping them avoids seeking the player on every tick.
        if (fromUser) {
            nowDuration = progress;
            seekChanged(progress);
            // Between lines getCurrentSubtitle returns null, and setSelectedItem then keeps the
            // previous selection, so the list scrolls to that row.
            adapter.setSelectedItem(getCurrentSubtitle());
            recyclerView.getLayoutManager().scrollToPosition(adapter.getSelectedPosition());
            leftTimeView.setText(getTimeFormat(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging pauses playback; onStopTrackingTouch does not resume it.
        isPlay = false;
        setPlay();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_speed:
                // Wraps around: after index 4 (0.5x) comes index 0 (1.0x).
                speedIndex = ++speedIndex % SPEED_ARRAY.length;
                setSpeed();
                break;
            case R.id.video_first:
                adapter.moveFirst();
                moveSubtitle();
                break;
            case R.id.video_prev:
                adapter.movePrev();
                moveSubtitle();
                break;
            case R.id.video_play:
                isPlay = !isPlay;
                setPlay();
                break;
            case R.id.video_loop_button:
                // The label is chosen from the old state, then the state is flipped and mirrored
                // in the selected flag.
                if (loopAll) {
                    loopView.setText(R.string.loop_line_order);
                } else {
                    loopView.setText(R.string.loop_all_order);
                }
                loopAll = !loopAll;
                loopView.setSelected(loopAll);
                break;
            // Checks every row; the button is only visible in checked-lines mode (see
            // setRepeatOption).
            case R.id.video_repeat_all:
                adapter.allSelect();
                break;
            case R.id.video_next:
                adapter.moveNext();
                moveSubtitle();
                break;
            case R.id.video_last:
                adapter.moveLast();
                moveSubtitle();
                break;
            case R.id.video_repeat_minus:
                // Changing the total restarts counting at pass 1. For example 12 becomes 11, while
                // 1 stays 1.
                repeatRemindCount = 1;
                if (repeatTotalCount > 1) {
                    --repeatTotalCount;
                }
                setRepeatCount();
                break;
            case R.id.video_repeat_plus:
                repeatRemindCount = 1;
                ++repeatTotalCount;
                setRepeatCount();
                break;
            case R.id.video_content_toggle_button:
                isShowContent = !isShowContent;
                setContentVisible();
                break;
            case R.id.video_repeat_option_button:
                isRepeatAll = !isRepeatAll;
                setRepeatOption();
                break;
            case R.id.video_subtitle_toggle_button:
                // Cycles 0, 1, 2, 3, then back to 0.
                subtitleState = ++subtitleState % 4;
                setShowSubtitle();
                break;
        }
    }

    /**
     * Seeks the player to the selected line's start, scrolls to it, then reads the position back
     * from getCurrentMillSecond to sync the seek bar, label and nowDuration. It does nothing when
     * no row is selected (-1).
     */
    private void moveSubtitle() {
        int position = adapter.getSelectedPosition();
        if (position != -1) {
            subtitleChanged(adapter.getItem(position));
            recyclerView.getLayoutManager().scrollToPosition(position);
            seekBar.setProgress(getCurrentMillSecond());
            leftTimeView.setText(getTimeFormat(seekBar.getProgress()));
            nowDuration = getCurrentMillSecond();
        }
    }

    /**
     * Minutes are not wrapped at 60: 125000 ms gives "02:05" and 3725000 ms gives "62:05".
     */
    private String getTimeFormat(long duration) {
        return String.format(Locale.getDefault(), "%02d:%02d", duration / 60000, (duration / 1000) % 60);
    }

    private void setSpeed() {
        // Formats the float as-is, for example "1.5x" or "0.5x", and passes the same value to the
        // subclass.
        speedView.setText(String.format("%sx", SPEED_ARRAY[speedIndex]));
        speedChanged(SPEED_ARRAY[speedIndex]);
    }

    /**
     * Each call with isPlay true starts a new timer thread; storing it in timerThread makes any
     * earlier thread stop at its next check.
     */
    private void setPlay() {
        if (isPlay) {
            videoStart();
            playIconView.setImageResource(R.drawable.ic_stop_w);
            (timerThread = new Thread(timerTask)).start();
        } else {
            videoPause();
            playIconView.setImageResource(R.drawable.ic_play_w);
        }
    }

    private void setRepeatCount() {
        repeatRemindCountView.setText(String.format(Locale.getDefault(), "%d", repeatRemindCount));
        repeatTotalCountView.setText(String.format(Locale.getDefault(), "%d", repeatTotalCount));
    }

    /**
     * Hides the video by painting an opaque foreground over it and collapsing it to weight 0 and
     * height 2 px; showing it restores weight 1 with height 0. The foreground null checks make
     * repeated calls with the same state leave the layout alone.
     */
    private void setContentVisible() {
        if (isShowContent) {
            contentToggleView.setSelected(false);
            contentToggleView.setText(R.string.msg_hide_video);
            if (videoView.getForeground() != null) {
                videoView.setForeground(null);
                LinearLayout.LayoutParams layout = ((LinearLayout.LayoutParams) videoView.getLayoutParams());
                layout.weight = 1;
                layout.height = 0;
            }
        } else {
            contentToggleView.setSelected(true);
            contentToggleView.setText(R.string.msg_show_video);
            if (videoView.getForeground() == null) {
                videoView.setForeground(new ColorDrawable(0xFF24262D));
                LinearLayout.LayoutParams layout = ((LinearLayout.LayoutParams) videoView.getLayoutParams());
                layout.weight = 0;
                layout.height = 2;
            }
        }
    }

    /**
     * Every row is rebound so onBindViewHolder can show or hide the checkboxes for the new mode.
     * The null check covers calls made before onCreate has built the adapter.
     */
    private void setRepeatOption() {
        if (isRepeatAll) {
            repeatAllView.setVisibility(View.INVISIBLE);
            repeatToggleView.setSelected(false);
            repeatToggleView.setText(R.string.msg_loop_part);
        } else {
            repeatAllView.setVisibility(View.VISIBLE);
            repeatToggleView.setSelected(true);
            repeatToggleView.setText(R.string.msg_loop_all);
        }
        if (adapter != null) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * Sets the toggle label for each of the four states, then rebinds all rows so their text
     * follows the new state.
     */
    private void setShowSubtitle() {
        switch (subtitleState) {
            case SUBTITLE_ALL_SHOW:
                subtitleToggleView.setText(R.string.msg_fo_show);
                break;
            case SUBTITLE_FOREIGN:
                subtitleToggleView.setText(R.string.msg_ko_show);
                break;
            case SUBTITLE_KOREAN:
                subtitleToggleView.setText(R.string.msg_all_hide);
                break;
            case SUBTITLE_ALL_HIDE:
                subtitleToggleView.setText(R.string.msg_all_show);
                break;
        }
        if (adapter != null) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * Tapping a row selects it, seeks to its start and starts playback.
     */
    private void subtitleItemClicked(Content.Subtitle data) {
        adapter.setSelectedItem(data);
        moveSubtitle();
        isPlay = true;
        setPlay();
    }

    /**
     * Inserts the subclass's player view at index 0, beneath the frame's other children; videoView
     * exists only after onViewCreated.
     */
    protected void initView(View view, FrameLayout.LayoutParams params) {
        videoView.addView(view, 0, params);
    }

    /**
     * Sets the seek bar range and the right-hand label once the media length is known.
     */
    protected void initData(int duration) {
        this.maxDuration = duration;
        seekBar.setMax(duration);
        rightTimeView.setText(getTimeFormat(duration));
    }

    protected Content getContent() {
        return content;
    }

    protected abstract void videoStart();

    protected abstract void videoPause();

    protected abstract void seekChanged(int millSecond);

    protected abstract void speedChanged(float speed);

    /**
     * Seeks to the start of the line; null leaves the position as it is.
     */
    protected void subtitleChanged(Content.Subtitle data) {
        if (data != null) {
            seekChanged((int) data.getTime());
        }
    }

    /**
     * Source of truth for position, read by the timer, moveSubtitle and both subtitle lookups.
     */
    protected abstract int getCurrentMillSecond();

    /**
     * The line whose time span holds the current position, or null between lines.
     */
    protected Content.Subtitle getCurrentSubtitle() {
        int position = getCurrentMillSecond();
        for (Content.Subtitle subtitle : content.getSubtitles()) {
            // Half-open span: a line with time 5000 and during 2000 matches positions 5000 through
            // 6999, but not 7000.
            if (subtitle.getTime() <= position && position < subtitle.getTime() + subtitle.getDuring()) {
                return subtitle;
            }
        }
        return null;
    }

    /**
     * The first of data that starts after the current position, or null when none does.
     */
    protected Content.Subtitle getNextSubtitle(List<Content.Subtitle> data) {
        int position = getCurrentMillSecond();
        for (Content.Subtitle subtitle : data) {
            // Returns the nearest following line only if data is in time order; getCheckedItems
            // yields rows in ascending position.
            if (subtitle.getTime() > position) {
                return subtitle;
            }
        }
        return null;
    }

    /**
     * Ends a pass. In per-line loop mode it either replays the selected line or, once all passes
     * are done, resets the count, rewinds to the first line and stops. Otherwise it rewinds to the
     * first line and either starts the next pass or stops after the last. With a total of 3, the
     * third completion stops playback and shows 1 again.
     */
    protected void completePlay() {
        if (loopAll) {
            if (repeatRemindCount >= repeatTotalCount) {
                repeatRemindCount = 1;
                setRepeatCount();
                adapter.moveFirst();
                moveSubtitle();
                isPlay = false;
                setPlay();
            } else {
                ++repeatRemindCount;
                setRepeatCount();
                subtitleChanged(adapter.getItem(adapter.getSelectedPosition()));
            }
        } else {
            adapter.moveFirst();
            moveSubtitle();
            if (repeatRemindCount >= repeatTotalCount) {
                repeatRemindCount = 1;
                setRepeatCount();
                adapter.moveFirst();
                moveSubtitle();
                isPlay = false;
                setPlay();
            } else {
                ++repeatRemindCount;
                setRepeatCount();
                // setPlay starts the player again and launches a new timer thread that replaces
                // the current one.
                isPlay = true;
                setPlay();
            }
        }
    }

    /**
     * Runs on a plain background thread and posts one UI-thread tick every REFRESH_INTERVAL ms for
     * as long as isPlay stays true and no later setPlay has started another timer thread. The loop
     * checks both only before each post, so one more tick may still run after playback is paused.
     */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            while (isPlay && Thread.currentThread() == timerThread) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks that arrive after the view is destroyed are ignored.
                        if (getView() != null) {
                            // Checked-lines mode: playback stops when nothing is checked. When the
                            // position is outside every checked line, including the gaps between
                            // lines since contains(null) is false, it jumps to the next checked
                            // line, or ends the pass if none lies ahead.
                            if (!isRepeatAll) {
                                List<Content.Subtitle> checkItems = adapter.getCheckedItems();
                                if (checkItems.isEmpty()) {
                                    isPlay = false;
                                    setPlay();
                                    return;
                                }
                                if (!checkItems.contains(getCurrentSubtitle())) {
                                    Content.Subtitle subtitle = getNextSubtitle(checkItems);
                                    if (subtitle == null) {
                                        completePlay();
                                    } else {
                                        subtitleChanged(subtitle);
                                    }
                                }
                            }

                            nowDuration = getCurrentMillSecond();
                            seekBar.setProgress(nowDuration);
                            leftTimeView.setText(getTimeFormat(nowDuration));
                            Content.Subtitle subtitle = getCurrentSubtitle();
                            int prevPosition = adapter.getSelectedPosition();
                            // If no line matches, setSelectedItem returns the old position, so a
                            // change shows up only when playback enters a different line.
                            int nowPosition = adapter.setSelectedItem(subtitle);
                            if (prevPosition != nowPosition && nowPosition != -1) {
                                // Per-line loop: on entering a new line with passes remaining, if
                                // the line just left counts (all-lines mode, or it is checked),
                                // playback jumps back to its start and re-selects it. With a total
                                // of 2, the first exit bumps the count to 2 and replays; the next
                                // exit resets it to 1 and lets playback continue.
                                if (loopAll) {
                                    if (repeatRemindCount >= repeatTotalCount) {
                                        repeatRemindCount = 1;
                                        setRepeatCount();
                                    } else {
                                        if (isRepeatAll || adapter.getCheckedItems().contains(adapter.getItem(prevPosition))) {
                                            ++repeatRemindCount;
                                            setRepeatCount();
                                            adapter.setSelectedItem(adapter.getItem(prevPosition));
                                            subtitleChanged(adapter.getItem(prevPosition));
                                            // Skips the scroll, because the selection went back to
                                            // the row that was already shown.
                                            return;
                                        }
                                    }
                                }

                                recyclerView.getLayoutManager().scrollToPosition(nowPosition);
                            }
                        }
                    }
                });

                // Tick spacing; an interrupt is swallowed and the loop condition is simply checked
                // again.
                try {
                    Thread.sleep(REFRESH_INTERVAL);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Rows are the content's text subtitles. checks is keyed by row position and holds only true
     * entries, because unchecking deletes the key. selectedPosition is -1 when no row is selected.
     */
    private class Adapter extends RecyclerView.Adapter<Holder> {
        private List<Content.Subtitle> items;
        private SparseBooleanArray checks;

        private int selectedPosition = -1;

        private Adapter() {
            items = content.getTextSubtitles();
            checks = new SparseBooleanArray();
        }

        /**
         * In checked mode it picks the lowest checked position, since SparseBooleanArray keys are
         * kept in ascending order; with nothing checked the result is -1.
         */
        private void moveFirst() {
            int prevPosition = selectedPosition;
            if (!isRepeatAll) {
                selectedPosition = -1;
                for (int i = 0; i < checks.size(); ++i) {
                    if (checks.get(checks.keyAt(i), false)) {
                        selectedPosition = checks.keyAt(i);
                        break;
                    }
                }
            } else {
                if (items.isEmpty()) {
                    selectedPosition = -1;
                } else {
                    selectedPosition = 0;
                }
            }
            notifySelectItem(prevPosition, selectedPosition);
        }

        /**
         * In all-lines mode it clamps at 0, and from -1 it also lands on 0. In checked mode it
         * scans back for the nearest checked row and stays put if there is none.
         */
        private void movePrev() {
            int curPosition = selectedPosition;
            if (isRepeatAll) {
                if (items.isEmpty()) {
                    selectedPosition = -1;
                } else {
                    if (selectedPosition <= 0) {
                        selectedPosition = 0;
                    } else {
                        --selectedPosition;
                    }
                }
            } else {
                if (checks.size() == 0) {
                    selectedPosition = -1;
                } else {
                    selectedPosition = curPosition;
                    for (int i = curPosition - 1; i >= 0; --i) {
                        if (checks.get(i, false)) {
                            selectedPosition = i;
                            break;
                        }
                    }
                }
            }
            notifySelectItem(curPosition, selectedPosition);
        }

        /**
         * In all-lines mode it steps forward, clamping at the last row; from -1 it goes to 0. In
         * checked mode it scans forward for the next checked row and stays put if there is none.
         */
        private void moveNext() {
            int curPosition = selectedPosition;
            if (isRepeatAll) {
                if (items.isEmpty()) {
                    selectedPosition = -1;
                } else {
                    if (selectedPosition >= items.size() - 1) {
                        selectedPosition = items.size() - 1;
                    } else {
                        ++selectedPosition;
                    }
                }
            } else {
                if (checks.size() == 0) {
                    selectedPosition = -1;
                } else {
                    selectedPosition = curPosition;
                    for (int i = curPosition + 1; i < items.size(); ++i) {
                        if (checks.get(i, false)) {
                            selectedPosition = i;
                            break;
                        }
                    }
                }
            }
            notifySelectItem(curPosition, selectedPosition);
        }

        /**
         * Mirror of moveFirst: the highest checked position, or the last row in all-lines mode.
         */
        private void moveLast() {
            int curPosition = selectedPosition;
            if (!isRepeatAll) {
                selectedPosition = -1;
                for (int i = checks.size() - 1; i >= 0; --i) {
                    if (checks.get(checks.keyAt(i), false)) {
                        selectedPosition = checks.keyAt(i);
                        break;
                    }
                }
            } else {
                if (items.isEmpty()) {
                    selectedPosition = -1;
                } else {
                    selectedPosition = items.size() - 1;
                }
            }
            notifySelectItem(curPosition, selectedPosition);
        }

        /**
         * Matches rows with equals. With no match, including null, the previous selection is kept,
         * no row is rebound, and that old position is returned.
         */
        private int setSelectedItem(Content.Subtitle data) {
            int preSelect = selectedPosition;
            selectedPosition = -1;
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).equals(data)) {
                    selectedPosition = i;
                    break;
                }
            }
            if (selectedPosition == -1) {
                selectedPosition = preSelect;
            } else {
                notifySelectItem(preSelect, selectedPosition);
            }
            return selectedPosition;
        }

        private void allSelect() {
            for (int i = 0; i < items.size(); ++i) {
                checks.put(i, true);
            }
            notifyItemRangeChanged(0, items.size());
        }

        private int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Rebinds only the old and new rows, skipping -1 and any other out-of-range index.
         */
        private void notifySelectItem(int preIndex, int curIndex) {
            if (preIndex == curIndex) {
                return;
            }

            if (preIndex >= 0 && preIndex < items.size()) {
                notifyItemChanged(preIndex);
            }
            if (curIndex >= 0 && curIndex < items.size()) {
                notifyItemChanged(curIndex);
            }
        }

        /**
         * Returns null for out-of-range indexes, so callers can pass -1 safely.
         */
        private Content.Subtitle getItem(int index) {
            if (index >= 0 && index < items.size()) {
                return items.get(index);
            } else {
                return null;
            }
        }

        /**
         * Returns a new list in row order each call.
         */
        private List<Content.Subtitle> getCheckedItems() {
            List<Content.Subtitle> checkedItems = new ArrayList<>();
            for (int i = 0; i < checks.size(); ++i) {
                if (checks.get(checks.keyAt(i), false)) {
                    checkedItems.add(items.get(checks.keyAt(i)));
                }
            }
            return checkedItems;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(parent);
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            final Content.Subtitle item = items.get(position);
            // Checkboxes are shown only in checked-lines mode.
            holder.check.setVisibility(isRepeatAll ? View.GONE : View.VISIBLE);
            holder.check.setChecked(checks.get(position, false));
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The listener reads the holder's position when it fires, not the position
                        // from bind time.
                        checks.put(holder.getAdapterPosition(), true);
                    } else {
                        checks.delete(holder.getAdapterPosition());
                    }
                }
            });
            // The flag passed to replaceAsterisk follows the state: true for both texts in
            // ALL_SHOW, false for both in ALL_HIDE, and in the other two states true only for the
            // text that the state's comment says to show.
            switch (subtitleState) {
                case SUBTITLE_ALL_SHOW:
                    holder.original.setText(ContentTextUtils.replaceAsterisk(true, item.getOriginalWithoutHtml()));
                    holder.translation.setText(ContentTextUtils.replaceAsterisk(true, item.getTranslationWithoutHtml()));
                    break;
                case SUBTITLE_FOREIGN:
                    holder.original.setText(ContentTextUtils.replaceAsterisk(true, item.getOriginalWithoutHtml()));
                    holder.translation.setText(ContentTextUtils.replaceAsterisk(false, item.getTranslationWithoutHtml()));
                    break;
                case SUBTITLE_KOREAN:
                    holder.original.setText(ContentTextUtils.replaceAsterisk(false, item.getOriginalWithoutHtml()));
                    holder.translation.setText(ContentTextUtils.replaceAsterisk(true, item.getTranslationWithoutHtml()));
                    break;
                case SUBTITLE_ALL_HIDE:
                    holder.original.setText(ContentTextUtils.replaceAsterisk(false, item.getOriginalWithoutHtml()));
                    holder.translation.setText(ContentTextUtils.replaceAsterisk(false, item.getTranslationWithoutHtml()));
                    break;
            }
            holder.itemView.setSelected(position == selectedPosition);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the line captured at bind time; a rebind replaces this listener.
                    subtitleItemClicked(item);
                }
            });
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        private CheckBox check;
        private TextView original;
        private TextView translation;

        private Holder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_video, parent, false));
            check = itemView.findViewById(R.id.video_item_check);
            original = itemView.findViewById(R.id.video_item_text1);
            translation = itemView.findViewById(R.id.video_item_text2);
        }
    }

    /**
     * The speed button cycles 1.0, 1.2, 1.5, 2.0, then 0.5, and back to 1.0.
     */
    private final static float[] SPEED_ARRAY = {1.0f, 1.2f, 1.5f, 2.0f, 0.5f};
    /**
     * Timer tick period in milliseconds.
     */
    private static final int REFRESH_INTERVAL = 100;

    // 모든 자막 보기
    private static final int SUBTITLE_ALL_SHOW = 0;
    // 외국어 보기 한국어 가리기
    private static final int SUBTITLE_FOREIGN = 1;
    // 한국어 보기 외국어 가리기
    private static final int SUBTITLE_KOREAN = 2;
    // 자막 모두 감추기
    private static final int SUBTITLE_ALL_HIDE = 3;
}
