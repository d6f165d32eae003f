package lib.app.core.base.scripture.model;

import java.util.ArrayList;

/**
 * The timed phrases of a chapter's audio, in milliseconds.
 */
public class PhraseList extends ArrayList<PhraseList.Phrase> {

    /**
     * Where the last phrase of the chapter ends, 0 when it has none.
     */
    public int getDuration(int chapterNumber) {
        // Takes the largest end among the chapter's phrases, not the end of the last one listed:
        // ends 1200 then 900 give 1200.
        int duration = 0;
        for (Phrase phrase : this) {
            if (phrase.chapter == chapterNumber) {
                duration = Math.max(duration, phrase.end);
            }
        }
        return duration;
    }

    /**
     * start and end are milliseconds; chapter ties the phrase to one chapter.
     */
    public static class Phrase {
        public final int chapter;
        public final int start;
        public final int end;

        public Phrase(int chapter, int start, int end) {
            this.chapter = chapter;
            this.start = start;
            this.end = end;
        }
    }
}
