/*
 * A content item filled by Gson from the content list, turned into ready-to-use views. Subtitle
 * lines come either from caption entries or from two time-keyed maps set later through
 * setSimSubtitle. Dialogs pair the qa and qa_text lists by position, and audio pairs image and
 * source by position. The download list depends on gubun. Audio pairs and HTML-stripped subtitle
 * text are computed lazily on first use and cached in the object.
 */
package kr.calbeza.aiplayer.seed.api;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kr.calbeza.aiplayer.seed.utils.ContentTextUtils;

public class Content implements Serializable {

    public static final String TYPE_MP3 = "mp3";
    public static final String TYPE_MP4 = "mp4";

    /**
     * Indexes into the {image, src} arrays from getAudios, used as the part argument of
     * getAudio(index, part); these are not final.
     */
    public static int AUDIO_SOURCE = 1;
    public static int AUDIO_IMAGE = 0;

    /**
     * Kept as text; getContentSize parses it.
     */
    private String content_size;

    private String list_no;
    private String title;
    private String language;
    private String date;
    private String list_thum;
    private String gubun;

    /**
     * Only the exact string "yes" counts as recent.
     */
    private String recent;

    private List<String> img;

    private String mp4;

    private List<String> mp3;
    /**
     * Built lazily by getAudios from img and mp3, then reused.
     */
    private List<String[]> mp3s;

    private String ko;
    private String en;
    private String jp;
    private String cn;

    private List<Caption> caption;

    /**
     * Set through setSimSubtitle; when both are non-empty they take priority over caption in
     * getSubtitles.
     */
    private LinkedHashMap<Integer, String> sMain;
    private LinkedHashMap<Integer, String> sSub;

    private List<String> qa;
    private List<String> qa_text;

    public String getListNo() {
        return list_no;
    }

    public String getTitle() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    public String getDate() {
        return date;
    }

    public String getThumbnail() {
        return list_thum;
    }

    public String getType() {
        return gubun;
    }

    /**
     * Returns -1 when the size is missing or not a valid long.
     */
    public long getContentSize() {
        try {
            return Long.parseLong(content_size);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isRecent() {
        return "yes".equals(recent);
    }

    /**
     * Reports empty only when captions are unusable and at least one of the two maps is unusable
     * too.
     */
    public boolean isSubtitlesEmpty() {
        if (caption == null || caption.isEmpty()) {
            if (sMain == null || sSub == null || sMain.size() == 0 || sSub.size() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 해석 콘텐츠 자막을 설정한다.
     */
    public void setSimSubtitle(LinkedHashMap<Integer, String> sMain, LinkedHashMap<Integer, String> sSub) {
        this.sMain = sMain;
        this.sSub = sSub;
    }

    public ArrayList<Subtitle> getSubtitles() {
        if (isSubtitlesEmpty()) return new ArrayList<>();

        ArrayList<Subtitle> subtitles = new ArrayList<>();

        // Captions are used only when a map is unusable; with both maps present, caption is
        // ignored.
        if (sMain == null || sSub == null || sMain.size() == 0 || sSub.size() == 0) {
            for (Caption line : caption) {
                subtitles.add(new Subtitle(line.no, line.start, line.end, line.main_txt, line.sub_txt));
            }
            return subtitles;
        }
        // 키는 시작/끝 시간이 번갈아 들어 있어 두 개씩 묶어 읽는다
        List<Integer> mKeys = new ArrayList<>(sMain.keySet());
        List<Integer> sKeys = new ArrayList<>(sSub.keySet());
        // Consecutive sMain keys hold a start and end time. For example, keys [1000, 2500, 3000,
        // 4200] give lines indexed 0 (1000 to 2500) and 2 (3000 to 4200). Translation text is read
        // from the sSub key at the same position, so sMain is expected to have an even number of
        // keys and sSub at least as many.
        for (int i = 0; i < sMain.size(); i += 2) {
            subtitles.add(new Subtitle(i, mKeys.get(i), mKeys.get(i + 1), sMain.get(mKeys.get(i)), sSub.get(sKeys.get(i))));
        }
        return subtitles;
    }

    /**
     * The subtitle lines that have text in both languages, the ones the tabs list.
     */
    public ArrayList<Subtitle> getTextSubtitles() {
        // Walks backwards so each removal does not shift entries still to be checked.
        ArrayList<Subtitle> subtitles = getSubtitles();
        for (int i = subtitles.size() - 1; i >= 0; i--) {
            if (!subtitles.get(i).hasText()) {
                subtitles.remove(i);
            }
        }
        return subtitles;
    }

    public boolean isDialogsEmpty() {
        // A length mismatch between qa and qa_text is treated as having no dialogs.
        return qa == null || qa.isEmpty() || qa_text == null || qa_text.isEmpty() || qa.size() != qa_text.size();
    }

    public ArrayList<Dialog> getDialogs() {
        if (isDialogsEmpty()) return new ArrayList<>();
        ArrayList<Dialog> dialogs = new ArrayList<>();
        for (int i = 0; i < qa.size(); i++) {
            // qa_text supplies the displayed text and qa the source path, matched by position.
            dialogs.add(new Dialog(qa_text.get(i), qa.get(i)));
        }
        return dialogs;
    }

    /**
     * 비디오인지 확인한다.
     */
    public boolean isVideo() {
        return TYPE_MP4.equals(gubun);
    }

    /**
     * 다운로드할 목록을 가져온다.
     */
    public List<String> getDownloadList() {
        List<String> download = new ArrayList<>();
        // mp4 content downloads the video plus qa files, mp3 content downloads audio, images and
        // qa files, and any other type downloads only subtitle files.
        if (TYPE_MP4.equals(gubun)) {
            if (!TextUtils.isEmpty(mp4)) {
                download.add(mp4);
            }
            if (qa != null) {
                download.addAll(qa);
            }
        } else if (TYPE_MP3.equals(gubun)) {
            if (mp3 != null) {
                download.addAll(mp3);
            }
            if (img != null) {
                download.addAll(img);
            }
            if (qa != null) {
                download.addAll(qa);
            }
        }
        // Subtitle URLs are appended in the order ko, en, jp, cn, and only when checkSmiFile
        // accepts them.
        if (checkSmiFile(ko)) {
            download.add(ko);
        }
        if (checkSmiFile(en)) {
            download.add(en);
        }
        if (checkSmiFile(jp)) {
            download.add(jp);
        }
        if (checkSmiFile(cn)) {
            download.add(cn);
        }
        return download;
    }

    /**
     * 외국어 자막 가져오기
     */
    public String getForeignSubtitleUrl() {
        // Prefers en, then jp, then cn, and returns null when all are empty; unlike downloads, no
        // http prefix is required.
        if (!TextUtils.isEmpty(en)) {
            return en;
        } else if (!TextUtils.isEmpty(jp)) {
            return jp;
        } else if (!TextUtils.isEmpty(cn)) {
            return cn;
        }
        return null;
    }

    /**
     * 한글 자막 가져오기
     */
    public String getKoreaSubtitleUrl() {
        return ko;
    }

    /**
     * 자막 파일 주소가 유효한지 확인한다.
     */
    private boolean checkSmiFile(String url) {
        if (TextUtils.isEmpty(url)) return false;
        // A prefix check only, so https URLs also pass.
        if (!url.startsWith("http")) return false;
        return true;
    }

    /**
     * 오디오를 가져온다.
     * <p>
     * {image, src}
     */
    public List<String[]> getAudios() {
        // Computed once, so later changes to img or mp3 are not reflected. The count follows img,
        // and mp3 is read at the same indices.
        if (mp3s == null) {
            mp3s = new ArrayList<>();
            for (int i = 0; i < img.size(); i++) {
                mp3s.add(new String[]{
                        img.get(i),
                        mp3.get(i)
                });
            }
        }
        return mp3s;
    }

    public int getAudioCount() {
        return getAudios().size();
    }

    public String[] getAudio(int index) {
        return getAudios().get(index);
    }

    /**
     * part 0 is the image and 1 the source, matching AUDIO_IMAGE and AUDIO_SOURCE.
     */
    public String getAudio(int index, int part) {
        return getAudios().get(index)[part];
    }

    /**
     * 이미지 소스들
     */
    public List<String> getAudioImages() {
        return img;
    }

    /**
     * 비디오 소스
     */
    public String getVideo() {
        return mp4;
    }

    public static class Subtitle implements Serializable {

        public Subtitle(int index, long time, long endTime, String original, String translation) {
            this.index = index;
            this.time = time;
            this.endTime = endTime;
            this.original = original;
            this.translation = translation;
        }

        private int index;
        private long time; // 시작 타임
        private long endTime; // 끝 타임
        private String original; // 원문 자막
        private String translation; // 해석 자막

        private String originalWithoutHtml;
        private String translationWithoutHtml;

        public int getIndex() {
            return index;
        }

        public long getTime() {
            return time;
        }

        /**
         * Duration in the same units as the times; for example, start 1000 and end 2500 give 1500.
         */
        public long getDuring() {
            return endTime - time;
        }

        public String getOriginal() {
            return original;
        }

        public String getOriginalWithoutHtml() {
            // Stripped text is computed on first call and cached.
            if (originalWithoutHtml == null) {
                originalWithoutHtml = ContentTextUtils.fromHtml(original).toString();
            }
            return originalWithoutHtml;
        }

        public String getTranslation() {
            return translation;
        }

        public String getTranslationWithoutHtml() {
            if (translationWithoutHtml == null) {
                translationWithoutHtml = ContentTextUtils.fromHtml(translation).toString();
            }
            return translationWithoutHtml;
        }

        public boolean hasText() {
            // True only when both texts are non-null and non-empty; getTextSubtitles keeps just
            // these lines.
            return original != null && translation != null && original.length() != 0 && translation.length() != 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Subtitle) {
                Subtitle subtitle = (Subtitle) obj;
                // Compares index, start time and both texts; endTime is not part of equality.
                return subtitle.index == index && subtitle.time == time && subtitle.original.equals(original) && subtitle.translation.equals(translation);
            }
            return false;
        }

        @Override
        public String toString() {
            return original;
        }
    }

    public static class Dialog implements Serializable {

        public Dialog(String text, String sourcePath) {
            this.text = text;
            this.sourcePath = sourcePath;
        }

        private String sourcePath;
        private String text;

        public String getText() {
            return text;
        }

        public String getSourcePath() {
            return sourcePath;
        }
    }

    /**
     * The JSON shape of one caption entry, copied field by field into a Subtitle by getSubtitles.
     */
    private static class Caption implements Serializable {
        private int no;
        private int start;
        private int end;
        private String main_txt; // 원문 자막
        private String sub_txt; // 해석 자막
    }
}
