/*
 * Wraps a VideoView for VideoFragment. The file's URI and listeners are set before
 * super.onViewCreated. onPrepared keeps the MediaPlayer the VideoView hands over and passes its
 * duration to initData, and onCompletion ends the pass. Start, pause, seek and position go
 * straight to the VideoView; only speed needs the MediaPlayer itself.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;

/**
 * Plays the downloaded video of an mp4 content in a VideoView.
 */
public class Mp4VideoFragment extends VideoFragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private VideoView videoView;
    private MediaPlayer mediaPlayer;
    private float speed = 1.0f;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The player exists before super.onViewCreated, which already seeks and pauses it.
        videoView = new VideoView(getActivity());
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(ContentFileUtils.getDestination(getActivity(), getContent(), getContent().getVideo()));
        super.onViewCreated(view, savedInstanceState);
        initView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        videoView.stopPlayback();
        // Cleared so that applySpeed does nothing once playback is stopped.
        mediaPlayer = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The only reference to the player underneath; until this runs, applySpeed has nothing to
        // set and the speed waits in its field.
        mediaPlayer = mp;
        initData(mp.getDuration());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completePlay();
    }

    @Override
    protected void videoStart() {
        videoView.start();
        applySpeed();
    }

    @Override
    protected void videoPause() {
        videoView.pause();
    }

    @Override
    protected void seekChanged(int millSecond) {
        videoView.seekTo(millSecond);
    }

    @Override
    protected void speedChanged(float speed) {
        // Kept so that videoStart applies it when a paused video starts again.
        this.speed = speed;
        if (videoView.isPlaying()) {
            applySpeed();
        }
    }

    /**
     * A new speed starts a paused player, so it is set only while playing.
     */
    private void applySpeed() {
        if (mediaPlayer != null) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    @Override
    protected int getCurrentMillSecond() {
        return videoView.getCurrentPosition();
    }
}
