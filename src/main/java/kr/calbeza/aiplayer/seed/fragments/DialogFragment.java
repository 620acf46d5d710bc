/*
 * Lists a content's dialog lines. Tapping a line's question area plays its audio file from local
 * storage. Tapping its button requests recording and storage permissions and then opens a
 * RecordDialog that saves a per-line answer recording; each row shows a speaker icon once that
 * recording exists and a mike icon before. The upload button, after confirmation, sends each
 * existing recording as its own request and shows one summary when all uploads have finished.
 * onStop cancels pending uploads, closes the dialogs and releases the player.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.calbeza.aiplayer.seed.R;
import kr.calbeza.aiplayer.seed.api.API;
import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;
import kr.calbeza.aiplayer.seed.utils.ContentTextUtils;
import kr.calbeza.aiplayer.seed.utils.DAO;
import kr.calbeza.aiplayer.seed.utils.DialogUtils;
import kr.calbeza.aiplayer.seed.utils.RecordDialog;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DialogFragment extends PermissionCheckFragment implements View.OnClickListener {

    private static final String ARGS_CATEGORY_NO = "ARGS_CATEGORY_NO";
    private static final String ARGS_DIALOG_CONTENT = "ARGS_DIALOG_CONTENT";

    /**
     * The category number is kept as a string and later sent with every upload.
     */
    public static DialogFragment newInstance(final String categoryNo, final Content content) {
        final Bundle args = new Bundle();
        args.putString(ARGS_CATEGORY_NO, categoryNo);
        args.putSerializable(ARGS_DIALOG_CONTENT, content);
        final DialogFragment fragment = new DialogFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Requested through checkAndRequestPermission before the recorder opens.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * recyclerViewState and isShowSubtitle are written in onDestroyView and read in onViewCreated.
     * This restores the scroll position and subtitle toggle when this fragment instance gets a new
     * view.
     */
    private Parcelable recyclerViewState;
    private RecyclerView recyclerView;
    private TextView subtitleView;
    private Adapter adapter;
    private Content content;
    private RecordDialog recordDialog;
    private ProgressDialog progressDialog;
    private boolean isShowSubtitle;
    private MediaPlayer mediaPlayer;
    /**
     * Collects every upload call, so that onStop and the progress dialog's cancel can cancel them
     * together.
     */
    private ArrayList<Call<?>> calls;
    /**
     * These counters are reset at each upload. The summary appears when success plus failure
     * equals the total.
     */
    private int requestAllCount, requestSuccessCount, requestFailureCount;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        calls = new ArrayList<Call<?>>();
        content = (Content) getArguments().getSerializable(ARGS_DIALOG_CONTENT);
        recyclerView = view.findViewById(R.id.dialog_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // On the first view creation the saved flag is false, so text starts in its hidden form.
        recyclerView.setAdapter(adapter = new Adapter(content, isShowSubtitle));
        if (recyclerViewState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
        view.findViewById(R.id.dialog_upload).setOnClickListener(this);
        view.findViewById(R.id.dialog_subtitle).setOnClickListener(this);
        subtitleView = view.findViewById(R.id.dialog_subtitle_text);
        // The label names the action the button will take: "hide" while text is shown, "show"
        // otherwise.
        subtitleView.setText(adapter.isShowSubtitle() ? R.string.msg_hide_main_text : R.string.msg_show_main_text);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled calls reach onFailure with isCanceled true. They then return without counting,
        // so no summary toast appears after leaving the screen.
        API.cancel(calls);
        DialogUtils.dismiss(progressDialog);
        if (recordDialog != null) {
            recordDialog.dismissAllowingStateLoss();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saved before the view is discarded, so the next onViewCreated can restore it.
        recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        isShowSubtitle = adapter.isShowSubtitle();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.dialog_subtitle:
                adapter.toggleSubtitle();
                subtitleView.setText(adapter.isShowSubtitle() ? R.string.msg_hide_main_text : R.string.msg_show_main_text);
                break;
            case R.id.dialog_upload:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.recoding_file_upload)
                        .setMessage(R.string.msg_recoding_file_upload)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Uploads start only after the user confirms with OK.
                                fileUpload();
                            }
                        })
                        .show();
                break;
        }
    }


    /**
     * Resolves the line's source path to a local file and releases any previous player, so only
     * one clip plays at a time. prepare runs synchronously on the UI thread. An IOException is
     * logged and nothing plays.
     */
    private void questionClick(final Content.Dialog dialog) {
        try {
            Uri uri = ContentFileUtils.getDestination(getActivity(), content, dialog.getSourcePath());
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(uri.getPath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only after the permission check passes. The RecordDialog writes to the line's recording
     * file, and when recording is done only that row is rebound, so its icon switches to the
     * speaker. commitAllowingStateLoss avoids an exception if state was already saved.
     */
    private void answerClick(final Content.Dialog dialog) {
        checkAndRequestPermission(new OnPermissionCheckListener() {
            @Override
            public void onPermissionChecked() {
                recordDialog = RecordDialog.newInstance(Uri.fromFile(ContentFileUtils.getDialogRecordingFile(getActivity(), content, dialog.getSourcePath())), new RecordDialog.OnRecodingListener() {
                    @Override
                    public void onRecodingDone() {
                        adapter.notifyItemChanged(adapter.getItemPosition(dialog));
                    }
                });
                getChildFragmentManager().beginTransaction().add(recordDialog, null).commitAllowingStateLoss();
            }
        }, PERMISSIONS);
    }

    /**
     * Sends one request for each dialog line that has a recording file, passing the line's index
     * as a string. For example, five lines with recordings at indices 1 and 3 send "1" and "3"
     * with a total of 2. The progress dialog is created only if none is already showing.
     */
    private void fileUpload() {
        requestAllCount = 0;
        requestSuccessCount = 0;
        requestFailureCount = 0;

        for (int i = 0; i < content.getDialogs().size(); i++) {
            Content.Dialog dialog = content.getDialogs().get(i);
            File file = ContentFileUtils.getDialogRecordingFile(getActivity(), content, dialog.getSourcePath());
            if (file.isFile() && file.exists()) {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = DialogUtils.showWaitProgress(getActivity(), true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            API.cancel(calls);
                            Toast.makeText(getActivity(), R.string.msg_cancel, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                requestAllCount++;
                calls.add(API.uploadQA(DAO.getId(), getArguments().getString(ARGS_CATEGORY_NO), content.getListNo(), "" + i, file, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            final ResponseBody body = response.body();
                            try {
                                final String result = body.string();
                                // A success response counts as success only when its body contains
                                // "OK". Any other body, or a failure to read it, counts as a
                                // failure.
                                if (result.contains("OK")) {
                                    requestSuccessCount++;
                                } else {
                                    requestFailureCount++;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                requestFailureCount++;
                            }
                        } else {
                            requestFailureCount++;
                        }
                        // Every request that is not cancelled ends in exactly one of the two
                        // counters, so the summary shows once, when their sum reaches the total.
                        if (requestAllCount == (requestSuccessCount + requestFailureCount)) {
                            DialogUtils.dismiss(progressDialog);
                            showMessage();
                        }
                    }

                    @Override
                    public void onFailure(final Call<ResponseBody> call, final Throwable throwable) {
                        // Calls cancelled by onStop or the cancel button end here and count for
                        // neither, so no summary shows after them.
                        if (call.isCanceled()) {
                            return;
                        }
                        requestFailureCount++;
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                        if (requestAllCount == (requestSuccessCount + requestFailureCount)) {
                            DialogUtils.dismiss(progressDialog);
                            showMessage();
                        }
                    }
                }));
            }
        }
        // No line has a recording, so no request or progress dialog was started and only a toast
        // is shown.
        if (requestAllCount == 0) {
            Toast.makeText(getActivity(), R.string.msg_recoding_file_upload_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If every upload succeeded, a plain success toast is shown. Otherwise the total and success
     * counts fill the format; for example, 3 sent and 2 accepted passes 3 and 2.
     */
    private void showMessage() {
        if (requestAllCount == requestSuccessCount) {
            Toast.makeText(getActivity(), R.string.msg_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.msg_success_d_d, requestAllCount, requestSuccessCount), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Shows the content's dialog list in order. isTextShow decides how every row's text is
     * rendered.
     */
    private class Adapter extends RecyclerView.Adapter<Holder> {

        private List<Content.Dialog> list;
        private Content content;
        private boolean isTextShow;

        private Adapter(final Content content, final boolean isTextShow) {
            this.content = content;
            this.list = content.getDialogs();
            this.isTextShow = isTextShow;
        }

        private void toggleSubtitle() {
            isTextShow = !isTextShow;
            // Every row's text depends on the flag, so the whole list is rebound.
            notifyDataSetChanged();
        }

        /**
         * Linear search by equals. Returns -1 when the line is not in the list.
         */
        private int getItemPosition(final Content.Dialog dialog) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(dialog)) {
                    return i;
                }
            }
            return -1;
        }

        private boolean isShowSubtitle() {
            return isTextShow;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new Holder(parent);
        }

        @Override
        public void onBindViewHolder(final Holder holder, final int position) {
            final Content.Dialog item = list.get(position);
            // The row text is run through replaceAsterisk with the current show flag.
            holder.text.setText(ContentTextUtils.replaceAsterisk(isTextShow, item.getText()));
            // The file on disk is checked at each bind, so the icon reflects recordings made since
            // the last bind.
            holder.icon.setImageResource(ContentFileUtils.hasDialogRecordingFile(holder.itemView.getContext(), content, item.getSourcePath()) ? R.drawable.ic_speaker_p : R.drawable.ic_mike_p);
            // The listeners are set again at each bind, so a recycled row acts on its current item
            // rather than an earlier one.
            holder.qLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    questionClick(item);
                }
            });
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    answerClick(item);
                }
            });
        }

    }

    /**
     * Inflates one dialog row and keeps its question area, text, icon and record button for
     * binding.
     */
    private class Holder extends RecyclerView.ViewHolder {

        private View qLayout;
        private TextView text;
        private ImageView icon;
        private View button;

        private Holder(final ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_dialog, parent, false));
            qLayout = itemView.findViewById(R.id.dialog_item_q_layout);
            text = itemView.findViewById(R.id.dialog_item_text);
            icon = itemView.findViewById(R.id.dialog_item_icon);
            button = itemView.findViewById(R.id.dialog_item_button);
        }

    }

}
