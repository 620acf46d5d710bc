/*
 * Maps a Content item and its download URLs to files under a "contents" folder in the app's
 * external files directory, with one subfolder per list number, and manages those files.
 * Downloaded files keep the last path segment of their URL, while recordings get names starting
 * with "r_", which deletePastAllFile relies on to expire them after seven days. Every path getter
 * goes through getContentDir, which creates the folders on demand, so even a has-check leaves a
 * folder behind. getDownloadListArray and isDownloaded compare the content's download list with
 * what is already on disk.
 */
package kr.calbeza.aiplayer.seed.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kr.calbeza.aiplayer.seed.api.Content;

public class ContentFileUtils {
    /**
     * Age past which recordings are removed: seven days in milliseconds, compared with now minus
     * lastModified.
     */
    private static final long REMOVE_PAST_TIME_INTERVAL = TimeUnit.DAYS.toMillis(7);

    private static final String CONTENTS_PATH = "contents";

    public static boolean hasDialogRecordingFile(final Context context, final Content content, final String url) {
        final File file = getDialogRecordingFile(context, content, url);

        return file.isFile() && file.exists();
    }

    public static File getDialogRecordingFile(final Context context, final Content content, final String url) {
        return new File(getContentDir(context, content), "r_" + content.getListNo() + "_" + getFileName(url));
    }

    public static boolean hasSubtitleRecordingFile(final Context context, final Content content, final Content.Subtitle subtitle) {
        final File file = getSubtitleRecordingFile(context, content, subtitle);

        return file.isFile() && file.exists();
    }

    public static File getSubtitleRecordingFile(final Context context, final Content content, final Content.Subtitle subtitle) {
        // One file per subtitle line, named "r_<listNo>_<index>_<time>".
        return new File(getContentDir(context, content), "r_" + content.getListNo() + "_" + subtitle.getIndex() + "_" + subtitle.getTime());
    }

    public static boolean hasAllSubtitleRecordingFile(final Context context, final Content content) {
        final File file = getAllSubtitleRecordingFile(context, content);

        return file.isFile() && file.exists();
    }

    public static File getAllSubtitleRecordingFile(final Context context, final Content content) {
        // Plain "r_<listNo>", which differs from the per-line names because those add further
        // underscore parts.
        return new File(getContentDir(context, content), "r_" + content.getListNo());
    }

    public static String getContentSizeToMB(final Content content) {
        // Bytes to megabytes, rounded up to two decimals: 1,000,000 bytes is 0.9537 MB, times 100
        // gives 95.37, ceil gives 96, so the result is "0.96MB".
        return Math.ceil((content.getContentSize() / 1024.0 / 1024.0) * 100.0) / 100.0 + "MB";
    }

    public static Uri getDestination(final Context context, final Content content, final String url) {
        // Same path as getDestinationFile, returned as a file Uri.
        return Uri.fromFile(new File(getContentDir(context, content), getFileName(url)));
    }

    public static File getDestinationFile(final Context context, final Content content, final String url) {
        return new File(getContentDir(context, content), getFileName(url));
    }

    private static String getFileName(final String url) {
        // Keeps the text after the last separator; with no separator lastIndexOf gives -1 and the
        // whole string is returned, so "a/b/c.mp4" gives "c.mp4" and "c.mp4" stays as it is.
        return url.substring(url.lastIndexOf(File.separator) + 1);
    }

    private static boolean hasFileInStorage(final Context context, final Content content, final String url) {
        final File file = new File(getContentDir(context, content), getFileName(url));

        return file.isFile() && file.exists();
    }

    public static String[] getDownloadListArray(final Context context, final Content content) {
        final List<String> downloadList = content.getDownloadList();

        // Walks from the end so that removing index i does not shift the indexes still to be
        // visited.
        for (int i = downloadList.size() - 1; i >= 0; i--) {
            if (hasFileInStorage(context, content, downloadList.get(i))) {
                // The removal acts on whatever list getDownloadList returned.
                downloadList.remove(i);
            }
        }

        // Only URLs with no file on disk remain; an empty array means everything is present.
        return downloadList.toArray(new String[downloadList.size()]);
    }

    public static boolean isDownloaded(final Context context, final Content content) {
        return getDownloadListArray(context, content).length == 0;
    }

    public static boolean isNotEnoughStorage(final Context context, final Content content) {
        // Compares the free space of the volume holding the root folder with the full content
        // size; equal values count as not enough, and files already downloaded are not subtracted.
        return getRootDir(context).getFreeSpace() <= content.getContentSize();
    }

    public static void deletePastAllFile(final Context context) {
        final long now = System.currentTimeMillis();

        deleteFileAndChild(getRootDir(context), new DeleteFilter() {
            @Override
            public boolean filtering(File file) {
                // Both conditions must hold, so only "r_" files untouched for more than seven days
                // go and downloaded content files are never matched.
                return REMOVE_PAST_TIME_INTERVAL < now - file.lastModified() && file.getName().startsWith("r_");
            }
        });
    }

    public static void deletePastAllFileAsync(final Context context) {
        // Runs on a bare thread with no result or callback, so callers cannot tell when it
        // finishes.
        new Thread(() -> deletePastAllFile(context)).start();
    }

    public static void deleteContentFiles(final Context context, final Content content) {
        // No filter, so every file in the content's folder is deleted and then the folder itself.
        deleteFileAndChild(getContentDir(context, content), null);
    }

    /**
     * Recursive delete: a file goes when the filter is null or accepts it; a folder is walked
     * first and then removed if it ended up empty, which also removes folders that were already
     * empty, the root included.
     */
    private static void deleteFileAndChild(final File file, final DeleteFilter filter) {
        if (file.isFile()) {
            if (filter == null) {
                file.delete();
            } else if (filter.filtering(file)) {
                file.delete();
            }
        } else if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteFileAndChild(child, filter);
            }

            // Lists again after the walk, because only now is it known whether any child survived.
            if (file.list().length == 0) {
                file.delete();
            }
        }
    }

    private static File getRootDir(final Context context) {
        // getExternalFilesDir(null) is the app-specific external folder; the "contents" folder is
        // created here if absent, which recreates it after a cleanup removed it.
        final File file = new File(context.getExternalFilesDir(null), CONTENTS_PATH);

        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    private static File getContentDir(final Context context, final Content content) {
        // The list number is the folder name, so all files of one content live together and
        // deleteContentFiles can clear them in one call.
        final File file = new File(getRootDir(context), content.getListNo());

        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    private interface DeleteFilter {
        public boolean filtering(File file);
    }
}
