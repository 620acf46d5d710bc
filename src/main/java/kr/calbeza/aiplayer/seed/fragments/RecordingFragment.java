/*
 * Lists the content's text subtitle lines, each with a record button, plus one button for the
 * whole content. Both go through record, which asks PermissionCheckFragment for the permissions
 * and then opens a RecordDialog on the chosen file. The dialog's done callback refreshes the icon
 * it concerns. Icons come from whether the recording file exists, checked at bind time for a row
 * and in setAllIcon for the whole content. The content is kept in the fragment arguments, so it
 * can be read again when the fragment is recreated.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import kr.calbeza.aiplayer.seed.R;
import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;
import kr.calbeza.aiplayer.seed.utils.RecordDialog;

/**
 * Records one's voice for each subtitle line, and for the whole content. A speaker icon marks what
 * already has a recording, a mike what has none.
 */
public class RecordingFragment extends PermissionCheckFragment implements View.OnClickListener {

    private static final String ARGS_RECORDING_CONTENT = "ARGS_RECORDING_CONTENT";

    /**
     * Recording needs the microphone, and the files are read and written on external storage, so
     * all three permissions are asked for together.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static RecordingFragment newInstance(final Content content) {
        final Bundle args = new Bundle();
        args.putSerializable(ARGS_RECORDING_CONTENT, content);
        final RecordingFragment fragment = new RecordingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Content content;
    private Adapter adapter;
    private ImageView allIcon;
    private RecordDialog recordDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recording, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be read before the Adapter is built, because the Adapter takes its item list from
        // content in a field initializer.
        content = (Content) getArguments().getSerializable(ARGS_RECORDING_CONTENT);
        final RecyclerView recyclerView = view.findViewById(R.id.recording_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter = new Adapter());
        allIcon = view.findViewById(R.id.recording_all_icon);
        view.findViewById(R.id.recording_all_button).setOnClickListener(this);
        // Sets the whole-content icon to match any recording left from an earlier visit.
        setAllIcon();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (recordDialog != null) {
            // Allowing state loss, because onStop can come after the state is saved, when a plain
            // dismiss would throw.
            recordDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * The whole-content control.
     */
    @Override
    public void onClick(final View v) {
        record(ContentFileUtils.getAllSubtitleRecordingFile(getActivity(), content), new RecordDialog.OnRecodingListener() {
            @Override
            public void onRecodingDone() {
                setAllIcon();
            }
        });
    }

    private void setAllIcon() {
        allIcon.setImageResource(ContentFileUtils.hasAllSubtitleRecordingFile(getActivity(), content) ? R.drawable.ic_speaker_p : R.drawable.ic_mike_p);
    }

    /**
     * Recording opens only after the audio and storage permissions are granted.
     */
    private void record(final File file, final RecordDialog.OnRecodingListener listener) {
        checkAndRequestPermission(new OnPermissionCheckListener() {
            @Override
            public void onPermissionChecked() {
                // Kept in the field so that onStop can close it.
                recordDialog = RecordDialog.newInstance(Uri.fromFile(file), listener);
                // The permission answer can arrive after the state was saved, so the add avoids a
                // plain commit.
                getChildFragmentManager().beginTransaction().add(recordDialog, null).commitAllowingStateLoss();
            }
        }, PERMISSIONS);
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {

        /**
         * Taken once, when the adapter is built; the list is not read again later.
         */
        private List<Content.Subtitle> items = content.getTextSubtitles();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new Holder(parent);
        }

        @Override
        public void onBindViewHolder(final Holder holder, final int position) {
            final Content.Subtitle item = items.get(position);
            holder.text.setText(item.getOriginalWithoutHtml() + "\n" + item.getTranslationWithoutHtml());
            // The icon follows the file on disk, so rebinding a row after a recording switches it
            // to the speaker.
            holder.icon.setImageResource(ContentFileUtils.hasSubtitleRecordingFile(holder.itemView.getContext(), content, item) ? R.drawable.ic_speaker_p : R.drawable.ic_mike_p);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    record(ContentFileUtils.getSubtitleRecordingFile(getActivity(), content, item), new RecordDialog.OnRecodingListener() {
                        @Override
                        public void onRecodingDone() {
                            // The row is found again by indexOf, which gives the first equal
                            // item's position, and is then rebound so that its icon is checked
                            // again.
                            notifyItemChanged(items.indexOf(item));
                        }
                    });
                }
            });
        }
    }

    /**
     * Rows share the Q&A tab's row: the line's text with a record button.
     */
    private class Holder extends RecyclerView.ViewHolder {

        private TextView text;
        private ImageView icon;
        private View button;

        private Holder(final ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_dialog, parent, false));
            text = itemView.findViewById(R.id.dialog_item_text);
            icon = itemView.findViewById(R.id.dialog_item_icon);
            button = itemView.findViewById(R.id.dialog_item_button);
        }
    }
}
