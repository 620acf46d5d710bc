/*
 * Joins the image and audio pairs of an mp3 content into one timeline for VideoFragment.
 * onViewCreated measures each audio with a throwaway player and hands the sum to initData. Only
 * one MediaPlayer is live at a time: loadPair swaps it as the timeline moves, seekChanged maps a
 * timeline position to a pair and an offset, and getCurrentMillSecond maps back by adding the
 * lengths of the earlier pairs. The isPlaying flag, not the player's own state, records whether
 * playback should go on across those swaps.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;

/**
 * Plays the image and audio pairs of an mp3 content one after another as one timeline: each pair
 * shows its image while its audio plays.
 */
public class Mp3VideoFragment extends VideoFragment implements MediaPlayer.OnCompletionListener {

    private ImageView imageView;
    private MediaPlayer mediaPlayer;
    /** Length of each pair's audio, in ms. */
    private int[] durations;
    /** The pair loaded in mediaPlayer, -1 for none. */
    private int pairIndex = -1;
    private boolean isPlaying;
    private float speed = 1.0f;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The pairs are measured before super.onViewCreated, which already seeks to the position.
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Example: three pairs of 4000 ms each give durations [4000, 4000, 4000] and a total of
        // 12000 ms.
        durations = new int[getContent().getAudioCount()];
        int total = 0;
        for (int i = 0; i < durations.length; i++) {
            MediaPlayer player = createPlayer(i);
            durations[i] = player.getDuration();
            // Released at once, so measuring keeps no player open; loadPair prepares a fresh one
            // when a pair is shown.
            player.release();
            total += durations[i];
        }
        super.onViewCreated(view, savedInstanceState);
        initView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initData(total);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset so that a recreated view asking for the same pair index still gets a player
        // instead of an early return in loadPair.
        pairIndex = -1;
    }

    private MediaPlayer createPlayer(int index) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(ContentFileUtils.getDestination(getActivity(), getContent(), getContent().getAudio(index, Content.AUDIO_SOURCE)).getPath());
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Loads pair index into the player and shows its image.
     */
    private void loadPair(int index) {
        // Asking for the same pair keeps its player and position, so a seek inside the current
        // pair only moves within it.
        if (index == pairIndex) {
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        pairIndex = index;
        mediaPlayer = createPlayer(index);
        mediaPlayer.setOnCompletionListener(this);
        imageView.setImageBitmap(BitmapFactory.decodeFile(ContentFileUtils.getDestination(getActivity(), getContent(), getContent().getAudio(index, Content.AUDIO_IMAGE)).getPath()));
    }

    /**
     * The next pair continues the timeline; the end of the last one ends the pass.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (pairIndex < durations.length - 1) {
            loadPair(pairIndex + 1);
            videoStart();
        } else {
            completePlay();
        }
    }

    @Override
    protected void videoStart() {
        isPlaying = true;
        if (mediaPlayer != null) {
            mediaPlayer.start();
            // Each pair gets a new player with default parameters, so the stored speed is applied
            // on every start, including after the next pair loads.
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    @Override
    protected void videoPause() {
        isPlaying = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Maps a time on the whole timeline to its pair and the offset in it.
     */
    @Override
    protected void seekChanged(int millSecond) {
        if (durations.length == 0) {
            return;
        }
        int index = 0;
        // The loop never goes past the last pair, so a time beyond the total lands there. With
        // [4000, 4000, 4000], 9000 becomes pair 2 at 1000 ms, and 13000 becomes pair 2 at 5000 ms.
        while (index < durations.length - 1 && millSecond >= durations[index]) {
            millSecond -= durations[index];
            index++;
        }
        loadPair(index);
        mediaPlayer.seekTo(millSecond);
        // A seek during playback starts the newly loaded player; while paused it stays paused.
        if (isPlaying) {
            videoStart();
        }
    }

    @Override
    protected void speedChanged(float speed) {
        this.speed = speed;
        // Speed reaches the player only through videoStart, so while paused it is just stored
        // until the next start.
        if (isPlaying) {
            videoStart();
        }
    }

    @Override
    protected int getCurrentMillSecond() {
        int position = 0;
        // With pairIndex -1 the loop does not run and the position is 0; at pair 2 of [4000, 4000,
        // 4000], 1500 ms in, it returns 9500.
        for (int i = 0; i < pairIndex; i++) {
            position += durations[i];
        }
        return mediaPlayer == null ? position : position + mediaPlayer.getCurrentPosition();
    }
}
