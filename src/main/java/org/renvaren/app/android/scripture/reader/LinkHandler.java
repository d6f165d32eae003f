/*
 * Declares the listener that a page's link taps are reported through, with one method for each
 * kind of target. Each method carries the collection, an index into the chapter content, or the
 * reference needed to act on it, and ReaderActivity implements it.
 */
package org.renvaren.app.android.scripture.reader;

import lib.app.core.base.common.media.VideoItem;
import lib.app.core.base.scripture.annotations.Annotation;
import lib.app.core.base.scripture.model.BookCollection;
import lib.app.core.base.scripture.model.ChapterContent;
import lib.app.core.base.scripture.model.Project;

/**
 * What a link in a page leads to.
 */
public class LinkHandler {

    public interface PopupLinkListener {
        /**
         * ReaderActivity shows content.getText(index) for this kind and the next three.
         */
        void onFootnoteClicked(BookCollection collection, int index, ChapterContent content);

        void onCrossReferenceClicked(BookCollection collection, int index, ChapterContent content);

        void onMissingReferenceClicked(BookCollection collection, int index, ChapterContent content);

        void onIntroductionLinkClicked(int index, ChapterContent content);

        void onCollectionLinkClicked(BookCollection collection, int number);

        void onNoteClicked(Annotation annotation);

        void onReferenceClicked(BookCollection collection, Project project, int flags);

        void onVideoNotFound(VideoItem video);
    }
}
