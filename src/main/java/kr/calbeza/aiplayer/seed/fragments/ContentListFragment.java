/*
 * Lists the contents of one category and lets the user open, download or delete each one's files.
 * The category comes in through the fragment arguments. Opening and deleting both pass through
 * checkAndRequestPermission for the two storage permissions. A download enqueues one
 * DownloadManager request per path on a worker thread and collects the ids in downloadList. A
 * second thread then polls DownloadManager, updates a progress dialog and drops each id once it
 * succeeds or fails. downloadList is shared by the enqueue, the polling and downloadCancel, which
 * the dialog's button and onDestroyView call to remove the whole batch.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.calbeza.aiplayer.seed.R;
import kr.calbeza.aiplayer.seed.api.API;
import kr.calbeza.aiplayer.seed.api.Category;
import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;
import kr.calbeza.aiplayer.seed.utils.DialogUtils;
import kr.calbeza.aiplayer.seed.utils.SpacesItemDecoration;

import retrofit2.Call;

public class ContentListFragment extends PermissionCheckFragment implements View.OnClickListener {
    /**
     * Both storage permissions are requested before any file is downloaded, opened or deleted.
     */
    private static final String PERMISSIONS[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public final static String TAG = ContentListFragment.class.getSimpleName();
    private final static String KEY_CATEGORY = "CATEGORY";

    private Category category;
    private Adapter adapter;
    private Call<List<Content>> call;
    private View progressView;
    private View refreshView;
    /**
     * Ids of the batch in flight. downloadStart appends to it on a worker thread, the polling
     * thread removes finished ids, and downloadCancel clears it on the UI thread.
     */
    private ArrayList<Long> downloadList = new ArrayList<>();
    private ProgressDialog downloadDialog;

    public ContentListFragment() {
    }

    /**
     * The category travels as a Serializable argument, so onViewCreated can read it back when the
     * fragment is recreated from its arguments.
     */
    public static ContentListFragment newInstance(Category category) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_CATEGORY, category);

        ContentListFragment fragment = new ContentListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        category = (Category) getArguments().getSerializable(KEY_CATEGORY);
        ((TextView) view.findViewById(R.id.content_list_main_title)).setText(category.getMainTitle());
        ((TextView) view.findViewById(R.id.content_list_sub_title)).setText(category.getSubTitle());

        RecyclerView recyclerView = view.findViewById(R.id.content_list_recycler);
        recyclerView.setAdapter(adapter = new Adapter());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.default_margin)));

        progressView = view.findViewById(R.id.content_list_progress);
        refreshView = view.findViewById(R.id.content_list_refresh);
        refreshView.setOnClickListener(this);

        loadContents();
    }

    @Override
    public void onDestroyView() {
        // Cancels the list request, closes the progress dialog and removes any queued downloads,
        // while getActivity() is still available to downloadCancel.
        super.onDestroyView();
        API.cancel(call);
        DialogUtils.dismiss(downloadDialog);
        downloadCancel();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(refreshView)) {
            loadContents();
        }
    }

    public void contentItemClick(Content content) {
        // Opening goes through downloadAndStartNextFragment from the permission listener, so
        // nothing opens or downloads before the permission check reports back.
        checkAndRequestPermission(new OnPermissionCheckListener() {
            @Override
            public void onPermissionChecked() {
                downloadAndStartNextFragment(content);
            }
        }, PERMISSIONS);
    }

    public void contentDeleteClick(Content content) {
        checkAndRequestPermission(new OnPermissionCheckListener() {
            @Override
            public void onPermissionChecked() {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.msg_file_delete)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ContentFileUtils.deleteContentFiles(getActivity(), content);
                                // Rebinding the row makes onBindViewHolder recompute isDownloaded,
                                // which swaps the delete control back to the file control.
                                adapter.notifyItemChanged(adapter.getPosition(content));
                            }
                        })
                        .show();
            }
        }, PERMISSIONS);
    }

    private void loadContents() {
        progressView.setVisibility(View.VISIBLE);
        refreshView.setVisibility(View.GONE);

        // Requests only the contents of this fragment's category, identified by getNo().
        call = API.contents(category.getNo(), (list, error) -> {
            if (list != null) {
                progressView.setVisibility(View.GONE);
                refreshView.setVisibility(View.GONE);
                handleResult(list);
            }
            if (error != null) {
                progressView.setVisibility(View.GONE);
                refreshView.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.msg_failure, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleResult(List<Content> list) {
        adapter.clear();

        if (list.isEmpty()) {
            progressView.setVisibility(View.GONE);
            refreshView.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), R.string.msg_no_data, Toast.LENGTH_SHORT).show();
        } else {
            adapter.addAll(list);
        }

        // Announces every current row as inserted from position 0. For example, 5 contents give
        // positions 0 to 4.
        adapter.notifyItemRangeInserted(0, adapter.getItemCount());
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        private List<Content> list = new ArrayList<>();

        private void clear() {
            list.clear();
        }

        private void addAll(List<Content> list) {
            this.list.addAll(list);
        }

        /**
         * Matches rows by listNo with equals instead of by identity, so a Content passed in from a
         * click finds its row. The result is -1 when no row matches.
         */
        private int getPosition(Content content) {
            for (int i = 0; i < list.size(); i++) {
                if (content.getListNo().equals(list.get(i).getListNo())) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Content content = list.get(position);
            Glide.with(holder.itemView.getContext())
                    .load(content.getThumbnail()).apply(new RequestOptions().centerCrop()).into(holder.image);
            holder.title.setText(content.getTitle());
            // INVISIBLE rather than GONE keeps the badge's space, so rows with and without it keep
            // the same layout.
            holder.recent.setVisibility(content.isRecent() ? View.VISIBLE : View.INVISIBLE);
            holder.date.setText(content.getDate());
            // The language code is shown in upper case, for example "en" becomes "EN".
            holder.language.setText(content.getLanguage().toUpperCase());

            boolean isDownloaded = ContentFileUtils.isDownloaded(holder.itemView.getContext(), content);
            // Exactly one of the file and delete controls is visible, chosen by whether the
            // content's files are already on disk.
            holder.file.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
            holder.delete.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);

            View.OnClickListener onContentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contentItemClick(content);
                }
            };

            View.OnClickListener onContentDeleteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contentDeleteClick(content);
                }
            };

            // Both the whole row and the file control lead to opening or downloading, and only the
            // delete control deletes.
            holder.itemView.setOnClickListener(onContentClickListener);
            holder.file.setOnClickListener(onContentClickListener);
            holder.delete.setOnClickListener(onContentDeleteClickListener);
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private View recent;
        private TextView date;
        private TextView language;
        private View file;
        private View delete;

        private Holder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_content, parent, false));
            image = itemView.findViewById(R.id.content_item_image);
            title = itemView.findViewById(R.id.content_item_title);
            recent = itemView.findViewById(R.id.content_item_recent);
            date = itemView.findViewById(R.id.content_item_date);
            language = itemView.findViewById(R.id.content_item_language);
            file = itemView.findViewById(R.id.content_item_file);
            delete = itemView.findViewById(R.id.content_item_delete);
        }
    }

    /**
     * Handles three cases. Downloaded content opens in a ContentViewFragment, added on top with
     * the content title as the back-stack name. If storage is short, a warning shows the size in
     * MB. Otherwise a network warning with that size is shown, and the download starts only when
     * the user presses OK.
     */
    private void downloadAndStartNextFragment(Content content) {
        if (ContentFileUtils.isDownloaded(getActivity(), content)) {
            getFragmentManager().beginTransaction()
                    .add(getId(), ContentViewFragment.newInstance(category, content))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(content.getTitle())
                    .commit();
        } else if (ContentFileUtils.isNotEnoughStorage(getActivity(), content)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.warning)
                    .setMessage(getString(R.string.msg_download_not_enough_storage, ContentFileUtils.getContentSizeToMB(content)))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.warning)
                    .setMessage(getString(R.string.msg_download_network_warning_s, ContentFileUtils.getContentSizeToMB(content)))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The paths come from ContentFileUtils.getDownloadListArray, and
                            // downloadStart enqueues one request for each.
                            download(content, ContentFileUtils.getDownloadListArray(getActivity(), content));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Cancels and forgets any earlier batch first, so downloadList only ever holds one batch.
     * Enqueueing runs off the UI thread. Polling starts only after every id has been added,
     * because downloadCheck takes its id snapshot at the start. Both use the activity taken here,
     * as the fragment may be detached while they run.
     */
    private void download(Content content, String paths[]) {
        DialogUtils.dismiss(downloadDialog);
        downloadCancel();
        // Pressing the dialog's button removes the batch through downloadCancel, and the polling
        // thread then finds downloadList empty.
        downloadDialog = DialogUtils.showDownloadProgress(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadCancel();
            }
        });

        final FragmentActivity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                downloadStart(activity, content, paths);
                // downloadCheck has to start on the UI thread because its first step changes
                // downloadDialog.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadCheck(activity, content);
                    }
                });
            }
        }.start();
    }

    /**
     * Enqueues one DownloadManager request per URL, titled with the app name and described with
     * the content title. Each request saves to the path ContentFileUtils.getDestination returns
     * for that URL. Ids are appended in path order, so 3 paths add 3 ids.
     */
    private void downloadStart(Context context, Content content, String paths[]) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        for (String url : paths) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(context.getString(R.string.app_name));
            request.setDescription(content.getTitle());
            request.setDestinationUri(ContentFileUtils.getDestination(context, content, url));
            downloadList.add(downloadManager.enqueue(request));
        }
    }

    private void downloadCancel() {
        if (!downloadList.isEmpty()) {
            // Copies the boxed ids into a long[] because DownloadManager.remove takes primitive
            // ids, and it cancels and removes them all in one call.
            long ids[] = new long[downloadList.size()];
            for (int i = 0; i < downloadList.size(); i++) {
                ids[i] = downloadList.get(i);
            }

            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            manager.remove(ids);
            downloadList.clear();
        }
    }

    // Polls the DownloadManager until every queued download has either finished or failed
    private void downloadCheck(FragmentActivity activity, Content content) {
        // Switches the dialog to determinate mode so the byte counts passed to setProgress and
        // setMax are displayed.
        downloadDialog.setIndeterminate(false);
        new Thread() {
            @Override
            public void run() {
                Set<Long> failedIds = new HashSet<>();
                long queryIds[] = new long[downloadList.size()];
                for (int i = 0; i < downloadList.size(); i++) {
                    queryIds[i] = downloadList.get(i);
                }
                // Starting these at -1 makes the first real byte count, total size and remaining
                // count always post an update.
                int lastProgress = -1;
                int lastMax = -1;
                int lastRemain = -1;
                int finished = 0;
                while (true) {
                    try {
                        // Waits 100 ms between polls, and an interrupt only shortens one wait.
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    // The loop ends only once downloadList is empty, which happens after every id
                    // reaches SUCCESSFUL or FAILED, or after downloadCancel clears it. A cleared
                    // batch is not reported, nor one cleared before the snapshot.
                    if (downloadList.isEmpty()) {
                        if (queryIds.length == 0 || finished < queryIds.length) {
                            return;
                        }
                        // Reports a finished batch on the UI thread. It rebinds the row, closes
                        // the dialog and shows either the complete message or the failure count.
                        // For example, if 1 of 3 downloads failed, the toast shows 1.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemChanged(adapter.getPosition(content));
                                downloadDialog.dismiss();
                                if (failedIds.isEmpty()) {
                                    Toast.makeText(activity, R.string.msg_download_complete, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.msg_download_failed_d, failedIds.size()), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        return;
                    }

                    DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Queries by the snapshot, so finished ids still come back on later polls
                    // after they have left downloadList.
                    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(queryIds));
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Pending and paused downloads match no case and only count toward the
                            // remaining-message check below.
                            switch (status) {
                                case DownloadManager.STATUS_FAILED:
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    // Failed and successful downloads share one path, and only
                                    // failures are recorded. failedIds is a Set, so a failed id
                                    // seen on several polls counts once.
                                    if (status == DownloadManager.STATUS_FAILED) {
                                        failedIds.add(id);
                                    }
                                    // remove returns true only the first time an id leaves
                                    // downloadList. This way `finished` counts each download once,
                                    // even though the snapshot query keeps returning it.
                                    if (downloadList.remove(Long.valueOf(id))) {
                                        finished++;
                                    }
                                    break;
                                case DownloadManager.STATUS_RUNNING:
                                    final int bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    // Progress and max are per download, not summed, so with two
                                    // running downloads the dialog shows whichever row the cursor
                                    // reaches last in each poll.
                                    if (bytesSoFar > 0 && bytesSoFar != lastProgress) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadDialog.setProgress(bytesSoFar);
                                            }
                                        });
                                        lastProgress = bytesSoFar;
                                    }
                                    final int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    // A total of 0 or less, such as the -1 DownloadManager reports
                                    // while the size is unknown, is skipped and leaves the
                                    // previous max in place.
                                    if (totalSize > 0 && totalSize != lastMax) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadDialog.setMax(totalSize);
                                            }
                                        });
                                        lastMax = totalSize;
                                    }
                                    break;
                            }

                            // The message is posted only when the remaining count changes, for
                            // example from 3 to 2 after one download finishes, not on every row of
                            // every poll.
                            if (lastRemain != downloadList.size()) {
                                lastRemain = downloadList.size();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDialog.setMessage(activity.getString(R.string.msg_download_remain_d, downloadList.size()));
                                    }
                                });
                            }
                        } while (cursor.moveToNext());
                    }

                    // A new cursor is opened on each poll, so each one is closed before the next
                    // poll.
                    cursor.close();
                }
            }
        }.start();
    }
}
