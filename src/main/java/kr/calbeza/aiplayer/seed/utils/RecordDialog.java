/*
 * A dialog fragment that records one voice clip of up to about 20 seconds to a given file, plays
 * it back or deletes it. The buttons form a small state machine in onClick: start begins
 * recording, stop ends recording or playback, play starts playback, delete removes the file and
 * offers start again, and done closes the dialog. chronometer2 shows recording time and then the
 * clip length, while chronometer1 shows the playback position and drives the progress bar. onPause
 * ends any recording or playback, releases the media objects and then tells the listener.
 */
package kr.calbeza.aiplayer.seed.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import kr.calbeza.aiplayer.seed.R;

public class RecordDialog extends DialogFragment implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String ARGS_DEST = "ARGS_DEST";

    /**
     * contentFile and contentUri name the same path: the file is used for exists and delete, and
     * the Uri's path is used for the recorder and the player.
     */
    private File contentFile;
    private Uri contentUri;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private View record, play, stop, delete, done;
    private ProgressBar progress;
    private Chronometer chronometer1, chronometer2;
    private OnRecodingListener listener;
    /**
     * True only between a start and the stop that ends it; stop uses it to tell a recording from
     * playback.
     */
    private boolean isRecording = false;

    public static abstract class OnRecodingListener {
        /**
         * Does nothing by default; called from onPause, so it can run more than once for one
         * dialog.
         */
        public void onRecodingDone() {
        }
    }

    /**
     * Use this rather than the constructor so that the destination lands in the arguments that
     * onCreate reads.
     */
    public static RecordDialog newInstance(final Uri dest, final OnRecodingListener callback) {
        final RecordDialog dialog = new RecordDialog();
        final Bundle args = new Bundle();
        args.putParcelable(ARGS_DEST, dest);
        dialog.setArguments(args);
        dialog.listener = callback;
        return dialog;
    }

    /**
     * The destination travels in the arguments, so a dialog rebuilt by the system with the default
     * constructor still has it. The listener is not kept then.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentUri = getArguments().getParcelable(ARGS_DEST);
        // Only the Uri's path is used, so the Uri must point at a local file such as the one from
        // ContentFileUtils.getDestination.
        contentFile = new File(contentUri.getPath());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Back presses and outside touches no longer close the dialog; done, which calls dismiss,
        // is the way out.
        getDialog().setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_recoder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.recoder_dialog_progress);
        chronometer1 = view.findViewById(R.id.recoder_dialog_chronometer1);
        chronometer2 = view.findViewById(R.id.recoder_dialog_chronometer2);

        // A full bar is the idle look; playback later resets its max to the clip length.
        progress.setProgress(progress.getMax());
        chronometer1.setText(getTimeFormat(0));
        chronometer2.setText(getTimeFormat(0));

        record = view.findViewById(R.id.recoder_dialog_start);
        play = view.findViewById(R.id.recoder_dialog_play);
        stop = view.findViewById(R.id.recoder_dialog_stop);
        delete = view.findViewById(R.id.recoder_dialog_delete);
        done = view.findViewById(R.id.recoder_dialog_done);

        record.setOnClickListener(this);
        play.setOnClickListener(this);
        stop.setOnClickListener(this);
        delete.setOnClickListener(this);
        done.setOnClickListener(this);

        // With an existing file the dialog opens ready to play or delete it; without one only
        // start and done are offered.
        record.setVisibility(contentFile.exists() ? View.GONE : View.VISIBLE);
        play.setVisibility(contentFile.exists() ? View.VISIBLE : View.GONE);
        stop.setVisibility(View.GONE);
        delete.setVisibility(contentFile.exists() ? View.VISIBLE : View.GONE);
        done.setVisibility(View.VISIBLE);

        chronometer1.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // The text is computed here from the wall clock and a base set with
                // currentTimeMillis, overwriting the chronometer's own text; the elapsed
                // milliseconds also fill the bar, whose max onPrepared set to the clip length.
                final long time = System.currentTimeMillis() - chronometer.getBase();

                chronometer.setText(getTimeFormat(time));
                progress.setProgress((int) time);
            }
        });

        chronometer2.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // The extra 1000 ms makes the first tick read 00:01 rather than 00:00; the limit
                // check uses the shifted value, so it fires after about 19 seconds of real time.
                final long time = System.currentTimeMillis() - chronometer.getBase() + 1000;

                chronometer.setText(getTimeFormat(time));

                // Recording is limited to 20 seconds
                if (time >= 20000) {
                    // Stops through the stop branch, so buttons, chronometer and recorder are
                    // reset before the notice appears; the clip recorded so far is kept.
                    onClick(stop);
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.msg_recording_warring)
                            .setPositiveButton(R.string.save, null)
                            .show();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends a recording or playback as the stop button does, so the buttons and state match
        // again when the dialog comes back.
        if (isRecording || player != null) {
            // Runs before the releases below; the stop branch releases and nulls the object in
            // use, so those checks only catch what stop left.
            onClick(stop);
        }

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }

        if (listener != null) {
            // Called on every pause, including the one that follows dismiss from the done button.
            listener.onRecodingDone();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recoder_dialog_start: {
                // Set first so that any later stop, including the one from the time limit, takes
                // the recording branch.
                isRecording = true;
                record.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                delete.setVisibility(View.GONE);
                done.setVisibility(View.GONE);

                chronometer2.setText(getTimeFormat(0));
                // Base in wall-clock milliseconds to match the subtraction in the tick listener.
                chronometer2.setBase(System.currentTimeMillis());
                chronometer2.start();

                try {
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFile(contentUri.getPath());
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.prepare();
                    recorder.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing records, so the dialog goes back to its state before the start.
                    isRecording = false;
                    chronometer2.stop();
                    recorder.release();
                    recorder = null;
                    // Reuses the delete branch to restore the start buttons and remove any partly
                    // written file.
                    onClick(delete);
                    Toast.makeText(getActivity(), R.string.msg_failure, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.recoder_dialog_stop: {
                record.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.GONE);
                delete.setVisibility(View.VISIBLE);
                done.setVisibility(View.VISIBLE);
                // Empties the bar at the end of either kind of session.
                progress.setProgress(0);

                if (isRecording) {
                    isRecording = false;
                    chronometer2.stop();

                    // The recorder is stopped before release so the clip written so far ends up in
                    // the file.
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                } else {
                    chronometer1.stop();
                    // Resets the position readout, while chronometer2 keeps showing the clip
                    // length.
                    chronometer1.setText(getTimeFormat(0));

                    player.release();
                    player = null;
                }
                break;
            }
            case R.id.recoder_dialog_play: {
                record.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                delete.setVisibility(View.GONE);
                done.setVisibility(View.GONE);

                try {
                    player = new MediaPlayer();
                    // Plays from the path of the same Uri the recorder writes to.
                    player.setDataSource(contentUri.getPath());
                    player.setOnPreparedListener(this);
                    player.setOnCompletionListener(this);
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // isRecording is false here, so the stop branch takes the playback path and
                    // releases the player created above.
                    onClick(stop);
                    Toast.makeText(getActivity(), R.string.msg_failure, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.recoder_dialog_delete: {
                record.setVisibility(View.VISIBLE);
                play.setVisibility(View.GONE);
                stop.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                done.setVisibility(View.VISIBLE);
                progress.setProgress(progress.getMax());
                chronometer1.setText(getTimeFormat(0));
                chronometer2.setText(getTimeFormat(0));
                // Deleting a missing file changes nothing, so this branch also serves as the reset
                // after a failed start.
                contentFile.delete();
                break;
            }
            case R.id.recoder_dialog_done: {
                // Dismissing removes the fragment, which runs onPause and with it the release and
                // the listener call.
                dismiss();
                break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The clip length in milliseconds becomes the bar's max, matching the millisecond progress
        // set on each tick of chronometer1.
        progress.setMax(mp.getDuration());

        chronometer1.setBase(System.currentTimeMillis());
        chronometer1.start();

        // Shows the clip length with the same +1000 shift used while recording, so a 5400 ms clip
        // reads 00:06.
        chronometer2.setText(getTimeFormat(mp.getDuration() + 1000));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of playback takes the same path as pressing stop.
        onClick(stop);
    }

    private String getTimeFormat(final long millisecond) {
        // Milliseconds to mm:ss, truncating: 75000 gives "01:15" and 999 gives "00:00"; minutes
        // are not capped at 59.
        return String.format(Locale.getDefault(), "%02d:%02d",
                millisecond / 1000 / 60,
                millisecond / 1000 % 60);
    }
}
