/*
 * Holds one book of a collection: its id, name, file, type, config and property maps, USFM title
 * and introduction markers, and its chapters. Library.parseCollection fills the audio list, the
 * videos and the page pictures and Ken Burns settings while reading the configuration.
 * findOrAddChapter later copies a picture, Ken Burns settings and matching audio into each chapter
 * when it first creates it, and keeps the chapter list sorted by number. A page or audio entry
 * recorded after its chapter exists is therefore not copied into that chapter. The type checks
 * compare against the four constants with equals, so a type string that is none of them matches no
 * check.
 */
package lib.app.core.base.scripture.model;

import lib.app.core.base.common.config.KenBurnsSettings;
import lib.app.core.base.common.config.KeyValues;
import lib.app.core.base.common.config.MediaSourceType;
import lib.app.core.base.common.media.VideoItem;
import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.quiz.Quiz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A book of a collection: scripture or slideshow (USFM chapters), a quiz or a Bloom book.
 */
public class Book {
    /**
     * Library.parseCollection uses TYPE_SCRIPTURE when a book has no "type" member.
     */
    public static final String TYPE_SCRIPTURE = "scripture";
    public static final String TYPE_QUIZ = "quiz";
    public static final String TYPE_BLOOM = "bloom";
    public static final String TYPE_SLIDESHOW = "slideshow";

    private final String id;
    private final String name;
    private final String filename;
    private final String type;
    private final KeyValues config = new KeyValues();
    private final KeyValues properties = new KeyValues();
    private final List<String> relatedBookIds = new ArrayList<>();
    private final List<UsfmMarker> titleMarkers = new ArrayList<>();
    private final List<UsfmMarker> introductionMarkers = new ArrayList<>();
    private final List<Chapter> chapters = new ArrayList<>();
    /**
     * Made with number 0 up front and never put in chapters, so getChapter(0) does not return it
     * unless a chapter 0 is added through findOrAddChapter.
     */
    private final Chapter introductionChapter = new Chapter(0);
    private final List<ChapterAudio> audio = new ArrayList<>();
    /**
     * Keyed by chapter number, like pageImages and pageKenBurns below; these maps are filled while
     * parsing and read when a chapter is created or its videos are asked for.
     */
    private final Map<Integer, List<VideoItem>> videos = new HashMap<>();
    private final Map<Integer, String> pageImages = new HashMap<>();
    private final Map<Integer, KenBurnsSettings> pageKenBurns = new HashMap<>();
    private String imageFilename;
    private Quiz quiz;
    private boolean loaded;

    public Book(String id, String name, String filename, String type) {
        this.id = id;
        this.name = name;
        this.filename = filename;
        this.type = type;
    }

    public static boolean isQuizBook(Book book) {
        return book != null && book.isQuiz();
    }

    public static boolean isSlideshowBook(Book book) {
        return book != null && TYPE_SLIDESHOW.equals(book.type);
    }

    /**
     * A book whose audio comes with phrase timings.
     */
    public static boolean hasSyncedAudio(Book book) {
        // A null book gives false, and so does a book with no audio. The loop stops at the first
        // entry with a timings file; Library passes "" when "timings" is missing, so such entries
        // never count.
        if (book != null) {
            for (ChapterAudio chapterAudio : book.audio) {
                if (StringUtils.isNotEmpty(chapterAudio.getTimingsFilename())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    /**
     * The name the app's configuration gives, else the book's \h marker.
     */
    public String getName() {
        // Library passes "" for a missing name, so the title markers are then scanned in order and
        // the first \h wins. For example, name "" and an \h marker with text "Genesis" gives
        // "Genesis". With neither, the id is used.
        if (StringUtils.isNotEmpty(name)) {
            return name;
        }
        for (UsfmMarker marker : titleMarkers) {
            if (marker.getMarker().equals("h")) {
                return marker.getText();
            }
        }
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isQuiz() {
        return TYPE_QUIZ.equals(type);
    }

    public boolean isBloomBook() {
        return TYPE_BLOOM.equals(type);
    }

    public Quiz getQuiz() {
        return quiz;
    }

    public void setQuiz(Quiz quiz) {
        this.quiz = quiz;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public KeyValues getConfig() {
        return config;
    }

    public KeyValues getProperties() {
        return properties;
    }

    public List<String> getRelatedBookIds() {
        return relatedBookIds;
    }

    public List<UsfmMarker> getTitleMarkers() {
        return titleMarkers;
    }

    public List<UsfmMarker> getIntroductionMarkers() {
        return introductionMarkers;
    }

    public boolean hasIntroduction() {
        return !introductionMarkers.isEmpty();
    }

    public Chapter getIntroductionChapter() {
        return introductionChapter;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public List<Chapter> getNonEmptyChapters() {
        // Builds a new list on each call, so adding to or removing from the result leaves the
        // book's chapters as they are.
        List<Chapter> nonEmpty = new ArrayList<>();
        for (Chapter chapter : chapters) {
            if (!chapter.isEmpty()) {
                nonEmpty.add(chapter);
            }
        }
        return nonEmpty;
    }

    public Chapter getChapter(int number) {
        // Linear scan that returns the first chapter with that number, or null when there is none.
        for (Chapter chapter : chapters) {
            if (chapter.getNumber() == number) {
                return chapter;
            }
        }
        return null;
    }

    public Chapter getFirstChapter() {
        // When chapters are only added through findOrAddChapter, the list is sorted, so this is
        // the lowest-numbered chapter.
        return chapters.isEmpty() ? null : chapters.get(0);
    }

    /**
     * The chapter of that number, added in order with its picture and audio when it is new.
     */
    public Chapter findOrAddChapter(int number) {
        Chapter chapter = getChapter(number);
        if (chapter == null) {
            chapter = new Chapter(number);
            // Map lookups give null for a chapter with no page entry, which leaves the chapter
            // with no picture or Ken Burns settings.
            chapter.setImageFilename(pageImages.get(number));
            chapter.setKenBurnsSettings(pageKenBurns.get(number));
            // The loop does not stop at a match, so when several audio entries share a chapter
            // number, the last one is kept.
            for (ChapterAudio chapterAudio : audio) {
                if (chapterAudio.getChapterNumber() == number) {
                    chapter.setAudio(chapterAudio);
                }
            }
            // Finds the first chapter whose number is not below the new one. With chapters 1 and
            // 3, adding 2 stops at index 1, which gives 1, 2, 3.
            int index = 0;
            while (index < chapters.size() && chapters.get(index).getNumber() < number) {
                index++;
            }
            chapters.add(index, chapter);
        }
        return chapter;
    }

    /**
     * Each call replaces the picture for that number. A null kenBurns leaves any earlier Ken Burns
     * settings for the number in place.
     */
    public void setPage(int number, String image, KenBurnsSettings kenBurns) {
        pageImages.put(number, image);
        if (kenBurns != null) {
            pageKenBurns.put(number, kenBurns);
        }
    }

    public List<VideoItem> getVideos(int chapterNumber) {
        // For a chapter with no videos, this returns a fresh list that is not stored, so adding to
        // it registers nothing; addVideo is the way to add one.
        List<VideoItem> chapterVideos = videos.get(chapterNumber);
        return chapterVideos == null ? new ArrayList<>() : chapterVideos;
    }

    public void addVideo(int chapterNumber, VideoItem video) {
        // Creates the chapter's list on its first video and keeps videos in the order they are
        // added.
        videos.computeIfAbsent(chapterNumber, n -> new ArrayList<>()).add(video);
    }

    public boolean hasImage() {
        return StringUtils.isNotEmpty(imageFilename);
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    public boolean hasLargeTopMargin() {
        return config.getBoolean("large-top-margin");
    }

    public List<ChapterAudio> getAudio() {
        return audio;
    }

    public boolean hasAudio() {
        return !audio.isEmpty();
    }

    public ChapterAudio getChapterAudio(Chapter chapter) {
        // The audio is taken from the chapter, where findOrAddChapter put it, not looked up in the
        // audio list.
        return chapter == null ? null : chapter.getAudio();
    }

    public boolean hasAudioSource(MediaSourceType type) {
        for (ChapterAudio chapterAudio : audio) {
            // Entries without a source are skipped. The first entry whose source has the given
            // type gives true.
            if (chapterAudio.getSource() != null && chapterAudio.getSource().getSourceType() == type) {
                return true;
            }
        }
        return false;
    }
}
