/*
 * Shows one content item as four tabs, each backed by a child fragment that is swapped into a
 * single container. On view creation it reads the category and content from its arguments, logs
 * the study event, and then builds the tabs. If both subtitle files are already on disk, it first
 * parses them on a background thread under a progress dialog and stores the two time-keyed maps on
 * the content. Selecting a tab reports that tab's lecture code and shows its fragment.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import kr.calbeza.aiplayer.seed.R;
import kr.calbeza.aiplayer.seed.api.API;
import kr.calbeza.aiplayer.seed.api.Category;
import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;
import kr.calbeza.aiplayer.seed.utils.DAO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class ContentViewFragment extends Fragment implements View.OnClickListener {

    public static final String ARGS_CATEGORY = "ARGS_CATEGORY";
    public static final String ARGS_CONTENT = "ARGS_CONTENT";

    /**
     * Both objects are stored as Serializable arguments under the keys that onViewCreated reads
     * back, so they are available again when the fragment is recreated.
     */
    public static ContentViewFragment newInstance(final Category category, final Content content) {
        final Bundle args = new Bundle();
        args.putSerializable(ARGS_CATEGORY, category);
        args.putSerializable(ARGS_CONTENT, content);
        final ContentViewFragment fragment = new ContentViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Category category;
    private Content content;

    /**
     * tabViews, fragments and apiLectures are parallel arrays in the order video, recording,
     * dialog, vocabulary. They stay null until setContent fills them, and onClick relies on that
     * shared index.
     */
    private View[] tabViews;
    private Fragment[] fragments;
    /**
     * Holds the selected tab, so a second tap on it does nothing.
     */
    private View nowTabView;
    private String[] apiLectures;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_view, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        category = (Category) getArguments().getSerializable(ARGS_CATEGORY);
        content = (Content) getArguments().getSerializable(ARGS_CONTENT);
        init();
    }

    /**
     * Walks every tab: the clicked one is selected, reports its lecture and shows its fragment,
     * and every other tab is deselected.
     */
    @Override
    public void onClick(final View v) {
        if (v.equals(nowTabView)) {
            return;
        }
        for (int i = 0; i < tabViews.length; i++) {
            if (tabViews[i].equals(v)) {
                nowTabView = v;
                tabViews[i].setSelected(true);
                API.lecture(DAO.getId(), category.getNo(), content.getListNo(), apiLectures[i], null);
                setChildFragment(fragments[i]);
            } else {
                tabViews[i].setSelected(false);
            }
        }
    }

    private void setChildFragment(final Fragment fragment) {
        // replace keeps at most one child fragment in the container at a time.
        getChildFragmentManager().beginTransaction().replace(R.id.content_view_container, fragment).commit();
    }

    /**
     * Sim subtitles are parsed only when both URLs are non-empty and both files already exist
     * locally. If either URL is empty or either file is missing, the tabs are built straight away
     * without them.
     */
    private void init() {
        API.loggingForStudy(category, content);
        final String foreignSubtitleUrl = content.getForeignSubtitleUrl();
        final String koreaSubtitleUrl = content.getKoreaSubtitleUrl();
        if (TextUtils.isEmpty(foreignSubtitleUrl) || TextUtils.isEmpty(koreaSubtitleUrl)) {
            setContent();
        } else {
            final File foreignFile = ContentFileUtils.getDestinationFile(getActivity(), content, foreignSubtitleUrl);
            final File koreanFile = ContentFileUtils.getDestinationFile(getActivity(), content, koreaSubtitleUrl);
            if (foreignFile.exists() && koreanFile.exists()) {
                startSimParse(foreignFile, koreanFile);
            } else {
                setContent();
            }
        }
    }

    private void startSimParse(final File foreignFile, final File koreanFile) {
        // The dialog is indeterminate and not cancelable, so input is blocked until the UI
        // callback dismisses it just before setContent runs.
        final Dialog waitDialog = ProgressDialog.show(getActivity(), "", getString(R.string.msg_wait), true, false);
        final FragmentActivity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                // Parsing runs off the UI thread; setContent touches views, so it is posted back
                // to the UI thread of the activity taken before, as the fragment may be detached
                // by then.
                content.setSimSubtitle(parse(foreignFile), parse(koreanFile));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitDialog.dismiss();
                        setContent();
                    }
                });
            }
        }.start();
    }

    /**
     * Maps a start time in ms to its text, in document order. Returns an empty or partial map if
     * the file cannot be read or has no SYNC element.
     */
    private LinkedHashMap<Integer, String> parse(final File file) {
        final LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
        try {
            // Reads the file as EUC-KR and takes the first SYNC tag. If there is no SYNC tag,
            // get(0) throws IndexOutOfBoundsException, which is caught below, and the map stays
            // empty.
            final Element body = Jsoup.parse(file, "euc-kr").body();
            final Element element = body.getElementsByTag("SYNC").get(0);
            String text;
            // Elements without a valid start time keep the previous one
            int timeStartInt = 0;
            // getAllElements includes the SYNC element itself and all of its descendants. So the
            // first text taken is that of the whole SYNC element.
            for (int i = 0; i < element.getAllElements().size(); i++) {
                text = element.getAllElements().get(i).text();
                try {
                    // Keys are shifted 500 ms earlier and clamped at 0. For example, Start="1200"
                    // gives 700 and Start="300" gives 0. A missing or non-numeric Start makes
                    // parseInt throw, so the previous key is kept.
                    timeStartInt = Integer.parseInt(element.getAllElements().get(i).attr("Start")) - 500;
                    if (timeStartInt < 0) {
                        timeStartInt = 0;
                    }
                } catch (Exception ignored) {
                }
                // A repeated key replaces the text but keeps its first position. For example, SYNC
                // Start="1000" with a child P that has no Start stores key 500 twice, and only the
                // P's text remains.
                map.put(timeStartInt, text);
            }
        } catch (final IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return map;
    }

    private void setContent() {
        // The view can be gone once the background parse finishes; the activity is then closed,
        // unless the fragment has left it.
        if (getView() == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            // The order here must match the fragments and tabViews arrays below.
            apiLectures = new String[]{API.LECTURE_SPEAKING, API.LECTURE_RECORDING, API.LECTURE_QA, API.LECTURE_VOCABULARY};
            fragments = new Fragment[]{VideoFragment.newInstance(content), RecordingFragment.newInstance(content), DialogFragment.newInstance(category.getNo(), content), VocabularyFragment.newInstance(content)};
            tabViews = new View[]{getView().findViewById(R.id.content_view_tab_video), getView().findViewById(R.id.content_view_tab_recording), getView().findViewById(R.id.content_view_tab_dialog), getView().findViewById(R.id.content_view_tab_vocabulary)};
            // The dialog tab is hidden when the content has no dialogs, and the vocabulary tab
            // when it has no subtitles.
            tabViews[2].setVisibility(content.isDialogsEmpty() ? View.GONE : View.VISIBLE);
            tabViews[3].setVisibility(content.isSubtitlesEmpty() ? View.GONE : View.VISIBLE);
            for (final View view : tabViews) {
                view.setOnClickListener(this);
            }
            getActivity().setTitle(content.getTitle());
            // nowTabView is still null at this point, so this call opens the video tab and reports
            // its lecture.
            onClick(tabViews[0]);
        }

    }

}
