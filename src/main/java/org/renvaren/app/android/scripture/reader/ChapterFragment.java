package org.renvaren.app.android.scripture.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import lib.app.core.android.common.FontManager;
import f.a.a.a.a.audio.AudioPlayer;
import lib.app.core.android.common.fragments.FragmentIds;
import f.a.a.a.a.connectivity.ColorUtils;
import lib.app.core.base.common.ReaderSettings;
import lib.app.core.base.common.config.BorderImageInfo;
import lib.app.core.base.common.config.BorderPosition;
import lib.app.core.base.common.config.CssSelectorFilter;
import lib.app.core.base.common.config.ImageScaleMode;
import lib.app.core.base.common.config.KenBurnsSettings;
import lib.app.core.base.common.config.MediaClip;
import lib.app.core.base.common.config.MediaSource;
import lib.app.core.base.common.config.MediaSourceType;
import lib.app.core.base.common.config.MediaType;
import lib.app.core.base.common.config.Orientation;
import lib.app.core.base.common.config.PageSize;
import lib.app.core.base.common.config.styles.StyleRule;
import lib.app.core.base.common.json.JsonObject;
import lib.app.core.base.common.json.JsonParser;
import lib.app.core.base.common.media.VideoItem;
import lib.app.core.base.common.util.IdGenerator;
import lib.app.core.base.common.util.JsEscaper;
import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.annotations.Annotation;
import lib.app.core.base.scripture.annotations.AnnotationCreator;
import lib.app.core.base.scripture.annotations.AnnotationList;
import lib.app.core.base.scripture.annotations.AnnotationType;
import lib.app.core.base.scripture.io.usfm.NoteWriter;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.BookCollection;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.ChapterAudio;
import lib.app.core.base.scripture.model.ChapterContent;
import lib.app.core.base.scripture.model.PhraseList;
import lib.app.core.base.scripture.model.Project;
import lib.app.core.base.scripture.model.UsfmMarker;
import lib.app.core.base.scripture.positions.PositionIndex;
import lib.app.core.base.scripture.positions.ScrollTarget;
import lib.app.core.base.scripture.positions.SelectedElement;
import lib.app.core.base.scripture.positions.SelectedElements;
import lib.app.core.base.scripture.positions.VersePosition;
import lib.app.core.base.scripture.quiz.Quiz;
import lib.app.core.base.scripture.quiz.QuizAnswer;
import lib.app.core.base.scripture.quiz.QuizHtmlBuilder;
import lib.app.core.base.scripture.quiz.QuizQuestion;
import lib.app.core.base.scripture.render.ChapterHtmlBuilder;
import lib.app.core.base.scripture.render.LayoutMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.renvaren.app.android.common.components.ContentWebView;
import org.renvaren.app.android.common.components.FontSizeListener;
import org.renvaren.app.android.common.components.ScreenTapListener;
import org.renvaren.app.android.common.components.ShareDialog;
import org.renvaren.app.android.common.components.TappableImageView;
import org.renvaren.app.android.common.components.TextChangeListener;
import org.renvaren.app.android.common.components.TextEditorHelper;
import org.renvaren.app.android.common.components.WebViewListener;
import org.renvaren.app.android.common.components.ZoomableImageView;
import org.renvaren.app.android.scripture.AnnotationSaver;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.android.scripture.audio.AudioEvent;
import org.renvaren.app.android.scripture.audio.AudioEventListener;
import org.renvaren.app.android.scripture.audio.AudioSearchTask;
import org.renvaren.app.android.scripture.components.UsfmEditor;
import org.renvaren.app.android.scripture.components.VideoEventListener;
import org.renvaren.app.android.scripture.ui.layout.LayoutListener;

/**
 * The fragment is its own gesture listener, which setupGestureDetectors hands to the
 * GestureDetector, and it passes itself to setTransitionListener in setupKenBurns.
 */
public class ChapterFragment extends BaseReaderFragment
    implements GestureDetector.OnGestureListener,
    d.b.a.b.a
{
    /**
     * Argument keys written by newInstance and read back in onCreateView; the book id, collection
     * id and tab index use literal keys in those two places instead.
     */
    private static final String ARG_PAGE_INDEX = "page-index";
    private static final String ARG_PANE_INDEX = "pane-index";

    // Ways to handle the text retrieved from the page selection
    private static final int COPY_TEXT = 1;
    /**
     * retrieveSelectedText writes the mode value into the selection script, and the page passes it
     * back to handleSelectedText, which switches on it; any other value is ignored there.
     */
    private static final int SHARE_TEXT = 2;
    private static final int LOOK_UP_TEXT = 3;

    /**
     * Keys for onSaveInstanceState; onCreateView reads them back when it is given a saved state
     * bundle.
     */
    private static final String STATE_POSITION_ID = "state-current-position-id";
    private static final String STATE_TEXT_HIDDEN = "state-text-hidden";
    private static final String STATE_QUIZ_QUESTION_INDEX = "state-current-quiz-question";

    // How a border image is sized from its drawable
    private final static int SIZE_HEIGHT = 1;
    /**
     * sizeBorderImage sets only the height for SIZE_HEIGHT (top and bottom edges, whose width
     * comes from their layout weight), only the width for SIZE_WIDTH (left and right edges) and
     * both for SIZE_BOTH (the corners).
     */
    private final static int SIZE_WIDTH = 2;
    private final static int SIZE_BOTH = 3;

    // Listeners implemented by the activity
    private ScreenTapListener screenTapListener = null;
    /**
     * All of these are assigned in onAttach by casting the activity, which throws when the
     * activity lacks any one of them, so the rest of the class calls them directly.
     */
    private PageLoadedListener pageLoadedListener = null;
    private FontSizeListener fontSizeListener = null;
    private TextChangeListener textChangeListener = null;
    private ScrollPositionListener scrollPositionListener = null;
    private LinkHandler.PopupLinkListener popupLinkListener = null;
    private VerseSelectedListener verseSelectedListener = null;
    private AudioEventListener audioEventListener = null;
    private LayoutListener layoutListener = null;
    private SelectedTextListener selectedTextListener = null;

    // Current chapter being displayed
    private Chapter currentChapter = null;
    // The chapter or introduction whose content the page shows, a related book's on its tab
    private Chapter shownChapter = null;

    // Identifies the book this chapter is for
    private String bookId = "";
    /**
     * Empty until onCreateView reads the arguments; getCurrentCollection falls back to the main
     * collection when this id finds no collection.
     */
    private String collectionId = "";

    // Index of the page within the book
    private int pageIndex = -1;
    /**
     * Pane 0 is the first or only pane: only it updates the library's current position in
     * refreshPage, and in two-pane mode the pane picks the ui.pane1 or ui.pane2 styles. The page
     * index above counts the introduction first and then the chapters, as getCurrentChapter maps
     * it.
     */
    private int paneIndex = 0;

    // Index of the related book tab, or 0 for the book itself
    private int tabIndex = 0;

    /** The contents of the view are made up of a webview and an editable textview, which are switched by a viewswitcher. */
    private ViewSwitcher viewSwitcher;

    private View rootView;
    private ContentWebView webView;
    private UsfmEditor textEditor;
    /**
     * getTopImageView returns the zoom view whenever it is set and this plain view otherwise.
     */
    private TappableImageView topImageView = null;
    private ZoomableImageView topZoomImageView = null;
    /**
     * The border views are created by the add*BorderRow methods; getBorderImageView maps border
     * positions onto them, with left and right swapped in right-to-left layouts.
     */
    private ImageView topLeftImage;
    private ImageView topBorderImage;
    private ImageView topRightImage;
    private ImageView leftBorderImage;
    private ImageView rightBorderImage;
    private ImageView bottomLeftImage;
    private ImageView bottomBorderImage;
    private ImageView bottomRightImage;
    /**
     * Created only by addViewerButton, so it stays null when there is a single collection or the
     * feature is off, and each use checks for null.
     */
    private TextView viewerButton = null;

    /**
     * Font size and line height last applied to the page; changeFontSize and changeLineHeight
     * compare against them to skip scripts for unchanged values, and 0 means none has been applied
     * yet.
     */
    private int fontSize = 0;
    private int lineHeight = 0;
    /**
     * Time of the last handled pinch in milliseconds; PinchZoomListener drops pinch events that
     * come within 100 ms of it.
     */
    private long lastScaleTime = 0;
    /**
     * Scroll flags stored by highlightAndScrollVerse; scrollToYPos always scrolls smoothly while
     * this is 2.
     */
    private int scrollMode = 0;
    /**
     * Set by handleMessageUrl after every link so that the same touch is not also reported as a
     * screen tap; onSingleTapConfirmed clears it after one tap.
     */
    private boolean ignoreNextTap = false;

    private PopupWindow popupWindow; // the popup window if one is showing or null if none is showing
    /**
     * Set when the font size or line height change, because the reflowed text moves every element;
     * the loaders clear them when they next fetch positions.
     */
    private boolean sectionHeadingPositionsStale = false;
    private boolean versePositionsStale = false;
    /**
     * True from loadVersePositions until the page calls finishedUpdatingVersePositions; while it
     * is true the index is only partly filled, so the methods that read versePositions skip it.
     */
    private boolean versePositionsLoading = false;
    private String pendingScrollVerse = null; // verse waiting to be scrolled to once the page is ready
    /**
     * Height of the page area covered by the toolbar, subtracted from the web view height in
     * computeViewportHeight.
     */
    private int toolbarHeight = 0;

    // The reading position restored from the saved state
    private String savedPositionId = null;
    /**
     * Handler for the delayed steps: scroll retries, clearing the selection after a bookmark
     * toggle, the delayed quiz answer reveal and quiz auto-advance.
     */
    private Handler uiHandler = new Handler();

    /**
     * Web view scale read when positions were last loaded. Positions are stored unscaled, so they
     * are multiplied by this to get scroll pixels, and scroll pixels are divided by it to look
     * positions up.
     */
    private float pageScale;
    /**
     * Last scroll offset read from the web view, in scaled pixels; 0 means the top of the page.
     */
    private int scrollYPosition = 0;
    /**
     * Time of the last touch on the web view, stamped by the touch listener; isRecentlyScrolled
     * compares the current time against it.
     */
    private long lastScrollTime = 0;
    /**
     * Unscaled top positions by element id, refilled by loadVersePositions; it can be null, or
     * only partly filled while versePositionsLoading is set.
     */
    private PositionIndex versePositions;
    private PositionIndex sectionHeadingPositions;
    /**
     * Both are made in onCreateView: the first retries a pending verse scroll, the second clears
     * the selection after a bookmark toggle.
     */
    private Runnable scrollRetryRunnable;
    private Runnable clearSelectionRunnable;
    /**
     * Elements the user has selected on the page; created in onCreateView and shared by the
     * highlight, bookmark, note, copy and share actions.
     */
    private SelectedElements selectedElements;

    private TextEditorHelper editorHelper;

    /**
     * Set by refreshPage whenever it builds chapter or introduction HTML; the share and note
     * methods use it to get the text and reference of the selection.
     */
    private ChapterHtmlBuilder htmlBuilder;

    private Typeface bodyTypeface;

    /**
     * Video last chosen by playVideoAt, kept so that playCurrentVideo can try again once the media
     * permission is granted.
     */
    private VideoItem currentVideo;

    // Indicates whether the text on the page is hidden
    private boolean textHidden = false;
    /**
     * One-based index of the current quiz question; getCurrentQuizQuestion turns 0 into 1 on first
     * use, and the value is saved with the instance state.
     */
    private int quizQuestionIndex = 0;

    /**
     * Created by setupGestureDetectors; the scale detector stays null when pinch zoom is disabled.
     */
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleGestureDetector = null;

    /**
     * Border cells stretch their drawable over the whole view (FIT_XY). The rows pass width 0 with
     * weight 1 for the edge that fills a row, and weight 0 for corners and sides, whose size then
     * comes from sizeBorderImage.
     */
    private ImageView createBorderImageView(int width, int height, float weight) {
        ImageView imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height, weight);
        imageView.setLayoutParams(layoutParams);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    private boolean hasActiveImage() {
        return getTopImageView() != null;
    }

    /**
     * The view is sized from the drawable's intrinsic size through sizeImageView before the
     * drawable is set, and taps on it go to the screen tap listener, so tapping the picture acts
     * like tapping the page.
     */
    private TappableImageView createTopImageView(Drawable img) {
        TappableImageView imageView = new TappableImageView(getActivity(), null);
        sizeImageView(imageView, img);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setOnScreenTapListener(screenTapListener);
        imageView.setImageDrawable(img);
        imageView.requestLayout();
        return imageView;
    }

    private boolean hasWebView() {
        return getWebView() != null;
    }

    public String getBookId() {
        return bookId;
    }

    /**
     * Changes the font size for the current page.
     */
    public void changeFontSize(int size) {
        // The script sets the body font size in pixels, e.g. 18 becomes '18px', and the text
        // editor takes the same number in scaled pixels. Nothing runs when the size is unchanged.
        if (size != this.fontSize) {
            String fontSizeStr = size + "px";
            runScript("(function changeFontSize() { var el = document.getElementsByTagName('body')[0]; el.style.fontSize = '" +
                fontSizeStr + "'; })()");
            fontSize = size;

            // update font size of text editor
            if (textEditor != null) {
                textEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }

            // mark the positions as stale so they can be updated next time a scroll occurs
            sectionHeadingPositionsStale = true;
            versePositionsStale = true;
        }
    }

    public void changeLineHeight(int height) {
        // Line height is applied to the body as a percentage, e.g. 150 becomes '150%'; as with
        // font size, verse and heading positions are marked stale because the text moves.
        if (height != this.lineHeight) {
            String heightStr = height + "%";
            runScript("(function changeLineHeight() { var el = document.getElementsByTagName('body')[0]; el.style.lineHeight = '" +
                heightStr + "'; })()");
            lineHeight = height;

            // mark the positions as stale so they can be updated next time a scroll occurs
            sectionHeadingPositionsStale = true;
            versePositionsStale = true;
        }
    }

    private void playAudioClip(String audioName, AudioPlayer.CompletionCallback callback) {
        // Audio goes through the activity's listener; the callback, when not null, is how the quiz
        // chains its next step after a clip ends.
        audioEventListener.playAudio(audioName, callback);
    }

    public void copySelection() {
        // The copy happens later: the selected text arrives in handleSelectedText with COPY_TEXT.
        retrieveSelectedText(COPY_TEXT);
    }

    public void createHighlight(final int highlightColor) {
        // The selection styling is removed first, and any highlights already on the selected
        // elements are removed from the chapter and the page, so the new color replaces the old
        // one instead of stacking on it; AnnotationCreator.prepare is then called before the
        // highlights are added.
        deselectAllElements();

        // Remove any old temporary highlighting
        removeSelectionHighlights();

        AnnotationCreator annotationCreator = new AnnotationCreator(getLibrary());
        annotationCreator.prepare(currentChapter, selectedElements);

        // Create and apply the highlighting
        AnnotationList annotations = currentChapter.addHighlights(selectedElements, highlightColor, IdGenerator.generate());
        // Each selected element is colored on the page by its id with the numeric color, matching
        // the annotations just added to the chapter.
        for (SelectedElement selectedElement : selectedElements) {
            runScript("highlightElements('" + selectedElement.getId() + "', " + highlightColor + ");");
        }

        // Clear the current selection
        selectedElements.clear();

        // The selection has been emptied by now, but saveAnnotations works from the annotation
        // list returned above, giving a reference to any annotation that lacks one before saving.
        saveAnnotations(annotations);
    }

    /**
     * Computes start and end rectangles for the top image's pan and zoom from the chapter's Ken
     * Burns settings. The image width and height it reads are the ones loadTopImage stores in
     * those settings, scaled by screen density.
     */
    public class KenBurnsGenerator implements d.b.a.e_2 {
        private KenBurnsSettings imageInfo = null;

        private d.b.a.d_2 transition;
        private Interpolator interpolator;
        private long duration;

        public KenBurnsGenerator(KenBurnsSettings imageInfo, long duration) {
            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setImage(imageInfo);
        }

        public void setImage(KenBurnsSettings imageInfo) {
            this.imageInfo = imageInfo;
        }

        /**
         * Returns a rectangle at the origin that matches the screen in one dimension and keeps the
         * image's proportions in the other: when the comparison holds it takes the screen height
         * and scales the width, otherwise the screen width and scales the height. For a 1000x500
         * image on a 1080 wide screen, the second branch gives 1080x540.
         */
        private RectF computeFitRect(RectF screenRect, RectF imageRect)
            {
            // Scale the image rect to match the screen width or height but maintaining the aspect ratio
            RectF fitRect;
            if (d.b.a.c_2.a(screenRect) > d.b.a.c_2.a(imageRect)) {
                float width = screenRect.height() / imageRect.height() * imageRect.width();
                fitRect = new RectF(0, 0, width, screenRect.height());
            }
            else {
                float height = screenRect.width() / imageRect.width() * imageRect.height();
                fitRect = new RectF(0, 0, screenRect.width(), height);
            }
            return fitRect;
        }

        private RectF computeTransitionRect(RectF screenRect, RectF imageRect, RectF fitRect, MediaClip videoRegion)
        {
            // Values between 0 and 2 are fractions of the image size, other values are pixels
            int clipX = (videoRegion.x > 0.0f && videoRegion.x < 2.0f) ? (int)(videoRegion.x * imageInfo.getImageWidth()) : (int)videoRegion.x;
            int width = (videoRegion.width > 0.0f && videoRegion.width < 2.0f) ? (int)(videoRegion.width * imageInfo.getImageWidth()) : (int)videoRegion.width;
            int clipY = (videoRegion.y > 0.0f && videoRegion.y < 2.0f) ? (int)(videoRegion.y * imageInfo.getImageHeight()) : (int)videoRegion.y;
            // The clip is mapped from image pixels to screen pixels: 250 image pixels of a 1000
            // wide image on a 1080 wide screen give a startX of 270.
            float scaleX = (screenRect.width() / imageInfo.getImageWidth());
            float scaleY = (screenRect.height() / imageInfo.getImageHeight());
            int startX = (int)(clipX * scaleX);
            int startY = (int)(clipY * scaleY);
            int clipWidth = (int)(width * scaleX);
            // Scaling the fit rectangle by clipWidth / fitWidth makes the result exactly clipWidth
            // wide with the fit rectangle's aspect ratio, e.g. a 1080x540 fit rectangle and a
            // clipWidth of 540 give 540x270.
            float scaleFactor = clipWidth / fitRect.width();
            float standardWidth = fitRect.width() * scaleFactor;
            float standardHeight = scaleFactor * fitRect.height();

            // the clip region must stay within the screen bounds, so adjust the x and y if necessary
            int maxX = (int)(screenRect.width() - standardWidth);
            // When the rectangle is as wide as the screen or wider, maxX is 0 or less and the
            // offset is pinned to 0; otherwise it is clamped so the right edge stays on screen,
            // e.g. screen 1080, width 540 and startX 700 give 540. The vertical offset works the
            // same way.
            int deltaX = maxX > 0 ? Math.min(startX, maxX) : 0;
            int maxY = (int)(screenRect.height() - standardHeight);
            int deltaY = maxY > 0 ? Math.min(startY, maxY) : 0;

            return new RectF(deltaX, deltaY, standardWidth + deltaX, standardHeight + deltaY);
        }

        /**
         * Without settings both rectangles stay null and the transition is built with them as they
         * are; otherwise the start and end come from the settings' start and end regions. The
         * result is kept in transition as well as returned.
         */
        @Override
        public d.b.a.d_2 a(RectF screenRect, RectF imageRect) {
            RectF startRect = null;
            RectF endRect = null;

            if (this.imageInfo != null) {
                RectF fitRect = computeFitRect(screenRect, imageRect);

                startRect = computeTransitionRect(screenRect, imageRect, fitRect, this.imageInfo.getStartRect());
                endRect = computeTransitionRect(screenRect, imageRect, fitRect, this.imageInfo.getEndRect());
            }

            transition = new d.b.a.d_2(startRect, endRect, duration, interpolator);
            return transition;
        }

        /**
         * Returns only the start region's rectangle, and reads imageInfo without a null check, so
         * settings must have been given through the constructor or setImage first.
         */
        @Override
        public RectF b(RectF screenRect, RectF imageRect) {
            RectF fitRect = computeFitRect(screenRect, imageRect);
            return computeTransitionRect(screenRect, imageRect, fitRect, this.imageInfo.getStartRect());
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }
    }

    /**
     * Only the page styling is removed; the selectedElements list is left for the caller to clear,
     * which lets createHighlight and removeHighlight keep using it afterwards.
     */
    private void deselectAllElements()
    {
        if (selectedElements != null) {
            for (SelectedElement selectedElement : selectedElements) {
                runScript("deselectElements('" + selectedElement.getId() + "');");
            }
        }
    }

    /**
     * Removes the highlights of the selected elements from the chapter model and then from the
     * page, and returns what the chapter removed so that callers can delete it from storage.
     */
    private AnnotationList removeSelectionHighlights()
    {
        AnnotationList oldAnnotations = currentChapter.removeHighlights(selectedElements);
        for (SelectedElement selectedElement : selectedElements) {
            runScript("removeHighlightingFromElements('" + selectedElement.getId() + "');");
        }
        return oldAnnotations;
    }

    /**
     * The builder comes from the app; the object it builds is given this fragment to call back
     * into, and setupWebView registers it with the web view under the interface name.
     */
    private Object createJsInterface()
    {
        ReaderJsInterfaceBuilder builder = (ReaderJsInterfaceBuilder)getApp().getJsInterfaceBuilder();
        return builder.build(getActivity(), this);
    }

    /**
     * Retrieves the text selected in the page and passes it back through the JS interface.
     */
    public void retrieveSelectedText(final int mode) {
        // Reads the page selection and hands it to JsInterface.retrievedSelectedText together with
        // the mode. It then clears the selection, so each selection is retrieved only once. The
        // result comes back asynchronously through handleSelectedText.
        runScript("(function retrieveSelectedText() {     var text = \"\";    if (window.getSelection) {        text = window.getSelection().toString();    }    else if (document.selection && document.selection.type != \"Control\") {        text = document.selection.createRange().text;    }    JsInterface.retrievedSelectedText(text, "
            + mode
            + ");    if (window.getSelection) {        window.getSelection().removeAllRanges();    }    else if (document.selection && document.selection.type != \"Control\") {        document.selection.empty();    } })()");
    }

    public void lookUpSelection() {
        // invokes handleSelectedText with the retrieved text
        retrieveSelectedText(LOOK_UP_TEXT);
    }

    /**
     * Single-pane pages use the ui.background style; in two-pane mode pane 0 uses ui.pane1 and any
     * other pane ui.pane2. White is the default passed to parseColor.
     */
    private int getPageBackgroundColor() {
        String settingName = "ui.background";
        if (getSettings().getLayoutMode() == LayoutMode.TWO_PANE) {
            settingName = (paneIndex == 0) ? "ui.pane1" : "ui.pane2";
        }

        String color = getSettings().getStyleValue(settingName, "background-color");
        return ColorUtils.parseColor(color, Color.WHITE);
    }

    /**
     * Lays out corner, stretching edge and corner in a row whose height wraps its cells; those
     * heights are set later by sizeBorderImage through loadBorderImages.
     */
    private void addTopBorderRow(LinearLayout rootLayout)
    {
        LinearLayout topRow = new LinearLayout(getActivity());
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        topLeftImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        topRow.addView(topLeftImage);
        topBorderImage = createBorderImageView(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        topRow.addView(topBorderImage);
        topRightImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        topRow.addView(topRightImage);
        rootLayout.addView(topRow);
    }

    /**
     * The middle row takes all the height the top and bottom rows leave (height 0, weight 1) and
     * puts the web view, with weight 1, between the side borders.
     */
    private void addCenterBorderRow(LinearLayout rootLayout)
    {
        LinearLayout middleRow = new LinearLayout(getActivity());
        middleRow.setOrientation(LinearLayout.HORIZONTAL);
        middleRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        middleRow.setGravity(Gravity.CENTER);
        leftBorderImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        middleRow.addView(leftBorderImage);
        addWebViewToLayout(middleRow, true);
        rightBorderImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        middleRow.addView(rightBorderImage);
        rootLayout.addView(middleRow);
    }

    /**
     * Same shape as the top row; the bottom edge and its corners are sized in loadBorderImages.
     */
    private void addBottomBorderRow(LinearLayout rootLayout)
    {
        LinearLayout bottomRow = new LinearLayout(getActivity());
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottomLeftImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        bottomRow.addView(bottomLeftImage);
        bottomBorderImage = createBorderImageView(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        bottomRow.addView(bottomBorderImage);
        bottomRightImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        bottomRow.addView(bottomRightImage);
        rootLayout.addView(bottomRow);
    }

    /**
     * Clearing the content layout removes the border rows, the web view and any top image
     * together, and the web view is released so that addWebViewToLayout makes a new one; the
     * viewer button sits in the frame instead and is removed separately.
     */
    private void detachViews(ViewGroup rootLayout, ViewGroup contentLayout)
    {
        // Remove the web view from whatever parent it is attached to
        if (contentLayout != null) {
            contentLayout.removeAllViews();
            releaseWebView();
        }

        // Remove the viewer button
        if (rootLayout != null && viewerButton != null) {
            rootLayout.removeView(viewerButton);
        }
    }

    /**
     * Picks the configured border image for the position and the current orientation; an empty
     * name means no image, which loadBorderImage skips.
     */
    private String getBorderImageName(BorderPosition borderPosition)
    {
        Orientation orientation;
        if (isPortrait()) {
            orientation = Orientation.PORTRAIT;
        } else {
            orientation = Orientation.LANDSCAPE;
        }

        String imageName = "";
        BorderImageInfo image = getLibrary().getConfig().getBorderImages().getImage(borderPosition, orientation);
        if (image != null) {
            imageName = image.getFilename();
        }
        return imageName;
    }

    private void setViewBackground(View view, Drawable drawable)
    {
        view.setBackground(drawable);
    }

    /**
     * Positions are logical: in right-to-left layouts LEFT and RIGHT trade views, and so does each
     * pair of top or bottom corners.
     */
    private ImageView getBorderImageView(BorderPosition region)
    {
        ImageView imageView = null;

        boolean rtlLayout = isRightToLeft();
        switch (region) {
            case TOP:
                imageView = topBorderImage;
                break;

            case BOTTOM:
                imageView = bottomBorderImage;
                break;

            case LEFT:
                imageView = rtlLayout ? rightBorderImage : leftBorderImage;
                break;

            case RIGHT:
                imageView = rtlLayout ? leftBorderImage : rightBorderImage;
                break;

            case TOP_LEFT:
                imageView = rtlLayout ? topRightImage : topLeftImage;
                break;

            case TOP_RIGHT:
                imageView = rtlLayout ? topLeftImage : topRightImage;
                break;

            case BOTTOM_LEFT:
                imageView = rtlLayout ? bottomRightImage: bottomLeftImage;
                break;

            case BOTTOM_RIGHT:
                imageView = rtlLayout ? bottomLeftImage: bottomRightImage;
                break;
        }

        return imageView;
    }

    /**
     * Scales the drawable's intrinsic size by the page-to-screen ratios, e.g. a 40 pixel tall edge
     * image with a heightRatio of 1.5 gets a 60 pixel tall view; the other dimension keeps its
     * layout value.
     */
    private void sizeBorderImage(ImageView imageView, Drawable drawable, int mode, float widthRatio, float heightRatio)
    {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        switch (mode) {
            case SIZE_HEIGHT:
                layoutParams.height = (int)(drawable.getIntrinsicHeight() * heightRatio);
                break;

            case SIZE_WIDTH:
                layoutParams.width = (int)(drawable.getIntrinsicWidth() * widthRatio);
                break;

            case SIZE_BOTH:
                layoutParams.width = (int)(drawable.getIntrinsicWidth() * widthRatio);
                layoutParams.height = (int)(drawable.getIntrinsicHeight() * heightRatio);
                break;
        }

        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Tinted drawables are cached under the image name, color theme and pane, because the tint
     * depends on the theme and on the pane's background; a cache hit skips decoding and tinting. A
     * failed read is logged and leaves the view without a background.
     */
    private void loadBorderImage(BorderPosition region, int mode, float widthRatio, float heightRatio)
    {
        String imageName = getBorderImageName(region);
        ImageView imageView = getBorderImageView(region);
        if (StringUtils.isNotEmpty(imageName) && imageView != null) {
            String key = imageName + "_" + getSettings().getColorTheme() + "_" + paneIndex;
            Drawable drawable = (Drawable)getLibraryManager().getImageCache().get(key);
            if (drawable != null) {
                sizeBorderImage(imageView, drawable, mode, widthRatio, heightRatio);
                setViewBackground(imageView, drawable);
            } else {
                // tintBitmapDrawable casts to a bitmap drawable, so border images must decode to
                // bitmaps.
                try (InputStream imageStream = getAssetManager().open(imageName)) {
                    drawable = Drawable.createFromStream(imageStream, null);
                    drawable = tintBitmapDrawable(drawable);
                    sizeBorderImage(imageView, drawable, mode, widthRatio, heightRatio);
                    setViewBackground(imageView, drawable);
                    getLibraryManager().getImageCache().put(key, drawable);
                } catch (IOException e) {
                    Log.e("Images", "Failed to load border image: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The ratios map the configured page size onto the screen. When the screen is portrait but the
     * page is defined wider than tall, the page's width and height are swapped: a 1280x720 page on
     * a 1080x1920 screen gives 1080 / 720 = 1.5 and 1920 / 1280 = 1.5.
     */
    private void loadBorderImages()
    {
        if (hasBorderLayout()) {
            PageSize pageSize = getSettings().getPageSize();
            int pageHeight = pageSize.getHeight();
            int pageWidth = pageSize.getWidth();
            float widthRatio;
            float heightRatio;
            if (isPortrait() && pageHeight < pageWidth) {
                widthRatio = (float)getScreenWidth() / pageHeight;
                heightRatio = (float)getScreenHeight() / pageWidth;
            } else {
                widthRatio = (float)getScreenWidth() / pageWidth;
                heightRatio = (float)getScreenHeight() / pageHeight;
            }

            loadBorderImage(BorderPosition.TOP, SIZE_HEIGHT, widthRatio, heightRatio);
            loadBorderImage(BorderPosition.TOP_LEFT, SIZE_BOTH, widthRatio, heightRatio);
            loadBorderImage(BorderPosition.TOP_RIGHT, SIZE_BOTH, widthRatio, heightRatio);

            loadBorderImage(BorderPosition.LEFT, SIZE_WIDTH, widthRatio, heightRatio);
            loadBorderImage(BorderPosition.RIGHT, SIZE_WIDTH, widthRatio, heightRatio);

            loadBorderImage(BorderPosition.BOTTOM, SIZE_HEIGHT, widthRatio, heightRatio);
            loadBorderImage(BorderPosition.BOTTOM_LEFT, SIZE_BOTH, widthRatio, heightRatio);
            loadBorderImage(BorderPosition.BOTTOM_RIGHT, SIZE_BOTH, widthRatio, heightRatio);
        }
    }

    public int getToolbarHeight() {
        return toolbarHeight;
    }

    public void setToolbarHeight(int toolbarHeight) {
        this.toolbarHeight = toolbarHeight;
    }

    private boolean canOpenVideoInPlayer()
    {
        return true;
    }

    public boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismissPopup() {
        if (isPopupShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Ignored while an earlier scroll is still waiting for the page to be ready, so that one is
     * not replaced; the number is turned into this chapter's element id first.
     */
    public void scrollToVerseNumber(int verseNumber) {
        if (!hasPendingScroll()) {
            String verseId = localizeVerseId(Integer.toString(verseNumber));
            scrollToVerse(verseId);
        }
    }

    public boolean isTextHidden() {
        return textHidden;
    }

    public void setTextHidden(boolean textHidden) {
        this.textHidden = textHidden;
    }

    /**
     * While the flag is set, refreshPage clears the web view instead of building HTML; showText
     * reverses this.
     */
    public void hideText() {
        setTextHidden(true);
        refreshPage();
    }

    /**
     * Only when colorOnly is true is the color applied: the background goes on the element with
     * the id, or on id + 'a' when there is none, and then on id+'+1', id+'+2' and so on until one
     * is missing, so a verse split into several elements is colored whole.
     */
    public void highlightAndScrollVerse(String verseId, String color, int scrollFlags, boolean colorOnly) {
        if (colorOnly) {
            String script = "(function colorElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  el.style.backgroundColor = '"
                + color + "';  i++;  el = document.getElementById(id + '+' + i); } })('" + verseId + "')";
            runScript(script);
        }

        // A nonzero scrollFlags is kept in scrollMode for scrollToYPos. In two-pane mode a verse
        // target is also passed to the scroll listener with its suffix stripped.
        if (scrollFlags != 0) {
            scrollMode = scrollFlags;
            scrollToVerse(verseId);
            if (getSettings().getLayoutMode() == LayoutMode.TWO_PANE && StringUtils.isVerseId(verseId)) {
                String sectionId = StringUtils.stripVerseSuffix(verseId);
                ScrollTarget highlightTarget = new ScrollTarget(sectionId);
                scrollPositionListener.onScrollPositionChanged(highlightTarget, collectionId);
            }
        }
    }

    /**
     * Positions are reloaded first when missing or stale, because scrollToYPos looks up section
     * headings. The script finds the same elements as highlightAndScrollVerse, takes the top of
     * the first and the bottom of the last, adds the page offset to make them page coordinates and
     * passes them to JsInterface.scrollToYPos.
     */
    private void scrollToVerse(String verseId) {
        if (hasWebView()) {
            if (getWebView().isReady()) {
                pageScale = getWebView().getScale();
                if (sectionHeadingPositionsStale || sectionHeadingPositions == null) {
                    loadSectionHeadingPositions();
                }
                if (versePositions == null || versePositionsStale) {
                    loadVersePositions();
                }

                String script = "(function scrollToElement(id) { var found = false; var i = 0; var el = document.getElementById(id); var yTop = 0; var yBottom = 0; if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    if (yTop == 0) { yTop = rect.top; }    yBottom = rect.bottom;    found = true;  }  i++;  el = document.getElementById(id + '+' + i); }if (found) {  yTop = yTop + window.pageYOffset;  yBottom = yBottom + window.pageYOffset;  JsInterface.scrollToYPos(yTop, yBottom); } })('"
                    + verseId + "')";
                runScript(script);
                pendingScrollVerse = null;
            } else {
                // the web view isn't ready to accept scrolling commands, so try again a bit later
                log("Not ready to scroll yet");
                // The verse waits in pendingScrollVerse and is retried every 100 ms through
                // scrollRetryRunnable, and also when the web view reports it is ready to scroll;
                // meanwhile hasPendingScroll makes scrollToVerseNumber do nothing.
                pendingScrollVerse = verseId;
                uiHandler.postDelayed(scrollRetryRunnable, 100);
            }
        }
    }

    /**
     * When the text is hidden, the web view is only cleared. Otherwise the chapter is resolved,
     * pane 0 records it as the library's current position, and the top image is loaded before the
     * HTML. On a related-book tab (tabIndex > 0) the related book at tabIndex - 1 is shown at the
     * same chapter number, or at its first chapter when it has no chapter with that number.
     */
    public void refreshPage()
    {
        Book currentBook = getCurrentBook();
        if (isTextHidden()) {
            if (hasWebView()) {
                getWebView().clear();
            }
        } else if (currentBook != null) {
            currentChapter = getCurrentChapter();
            if (paneIndex == 0) {
                getLibraryManager().setCurrentPosition(getCurrentCollection(), currentBook, currentChapter);
            }

            loadTopImage();

            Chapter currentPanelChapter = null;
            if (tabIndex > 0) {
                currentBook = getCurrentCollection().getRelatedBooks(currentBook).get(tabIndex - 1);
                if (currentBook != null) {
                    if (currentChapter != null) {
                        currentPanelChapter = currentBook.getChapter(currentChapter.getNumber());
                    }
                    if (currentPanelChapter == null) {
                        currentPanelChapter = currentBook.getFirstChapter();
                    }
                }
            } else {
                currentPanelChapter = currentChapter;
            }
            // Falls back to the book's introduction when no chapter resolved; getChapterContent
            // reads link indexes against this chapter.
            shownChapter = currentPanelChapter != null ? currentPanelChapter : currentBook.getIntroductionChapter();
            // In audio-only mode no HTML is built and the web view is left alone; only the audio
            // helper is pointed at the chapter, or at the introduction when there is no chapter.
            if (!isAudioOnlyMode()) {
                loadBorderImages();

                // calculate the html that we are going to display for the current book page, and then load it
                String html;
                // Quizzes take precedence over everything; the introduction is used only when the
                // book has one and no chapter resolved, and an empty page is loaded when no case
                // applies.
                if (currentBook.isQuiz()) {
                    html = getQuizHtml(currentBook);
                } else if (currentBook.hasIntroduction() && currentPanelChapter == null) {
                    getAudioHelper().setChapter(currentBook, currentBook.getIntroductionChapter());
                    htmlBuilder = getLibraryManager().getHtmlBuilder();
                    html = htmlBuilder.buildIntroductionHtml(currentBook);
                } else if (currentPanelChapter != null) {
                    // Showing the chapter the library has selected calls onSelectedChapterShown
                    // before the HTML is built.
                    if (currentPanelChapter == getLibrary().getSelectedChapter()) {
                        onSelectedChapterShown();
                    }
                    getAudioHelper().setChapter(currentBook, currentPanelChapter);
                    htmlBuilder = getLibraryManager().getHtmlBuilder();
                    html = htmlBuilder.buildChapterHtml(getCurrentCollection(), currentBook, currentPanelChapter);
                } else {
                    html = "";
                }

                // store the current font size before loading the new page
                fontSize = getSettings().getFontSize();
                if (hasWebView()) {
                    ContentWebView webView = getWebView();
                    webView.setFullyZoomedOut(false);
                    // Player books load a page by URL instead of HTML and hide the viewer button;
                    // every other book shows it again.
                    if (isBloomPlayerBook()) {
                        if (viewerButton != null) {
                            viewerButton.setVisibility(View.INVISIBLE);
                        }
                        webView.loadUrl(buildBloomPlayerUrl(currentBook));
                    } else {
                        if (viewerButton != null) {
                            viewerButton.setVisibility(View.VISIBLE);
                        }
                        webView.loadHtml(html);
                    }
                }
            } else {
                if (currentPanelChapter == null) {
                    currentPanelChapter = currentBook.getIntroductionChapter();
                }
                getAudioHelper().setChapter(currentBook, currentPanelChapter);
            }
        }
    }

    /**
     * Runs after the answer's feedback audio ends: either schedules the move to the next question
     * or shows the page's next button, as the quiz's auto-advance setting says.
     */
    private void advanceOrShowNext() {
        Book currentBook = getCurrentBook();
        if (currentBook.getQuiz().getSettings().getBoolean("auto-advance")) {
            scheduleAutoAdvance();
        } else {
            runScript("showNextButton()");
        }
    }

    /**
     * Returns at once if the question has changed since the answer was given, so late audio
     * callbacks do not act on a new question. With audio on and feedback audio for the answer, the
     * explanation is shown without a next button and the move on waits for the audio; with
     * auto-advance it is shown without the button and the move is scheduled; otherwise it is shown
     * with the next button.
     */
    private void showAnswerExplanation(final QuizQuestion quizQuestion, final QuizAnswer answer) {
        Book book = getCurrentBook();
        Quiz quiz = book.getQuiz();
        if (quizQuestion != getCurrentQuizQuestion()) {
            return;
        }

        String answerAudio = quizQuestion.getFeedbackAudio(answer);
        if (getSettings().isAudioEnabled() && StringUtils.isNotEmpty(answerAudio)) {
            // Play the audio for the selected answer
            showAnswerFeedback(quizQuestion, answer, false);
            playAudioClip(answerAudio, new AudioPlayer.CompletionCallback() {
                @Override
                public void onCompletion(AudioPlayer audioPlayer) {
                    advanceOrShowNext();
                }
            });
        } else if (quiz.getSettings().getBoolean("auto-advance")) {
            showAnswerFeedback(quizQuestion, answer, false);
            scheduleAutoAdvance();
        } else {
            showAnswerFeedback(quizQuestion, answer, true);
        }
    }

    private void selectElements(String elementId) {
        if (StringUtils.isNotEmpty(elementId)) {
            runScript("selectElements('" + elementId + "');");
        }
    }

    /** Handles a quiz answer once its feedback audio (if any) has been played. */
    private void handleQuizAnswerChecked(final QuizQuestion quizQuestion, final QuizAnswer selectedAnswer) {
        // Callbacks for an earlier question are dropped, as in showAnswerExplanation. For a wrong
        // answer the correct one is revealed in the right-answer colors; a question without a
        // correct answer (index below 0) stops here and shows no explanation.
        if (quizQuestion != getCurrentQuizQuestion()) {
            return;
        }

        if (!selectedAnswer.isCorrect()) {
            final int correctAnswerIndex = quizQuestion.getCorrectAnswerIndex();
            if (correctAnswerIndex < 0) {
                return;
            }
            if (!getSettings().isAudioEnabled()) {
                // The answer was wrong and audio is off, so show the correct answer after a short delay
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showQuizResult(correctAnswerIndex, true);
                        showAnswerExplanation(quizQuestion, selectedAnswer);
                    }
                }, 1000);
                return;
            }

            // With audio on the reveal is immediate, because the wrong-answer sound has already
            // played before this method was called.
            showQuizResult(correctAnswerIndex, true);
        }

        showAnswerExplanation(quizQuestion, selectedAnswer);
    }

    /**
     * Pages are the chapters plus one for an introduction, e.g. 10 chapters and an introduction
     * give 11.
     */
    private int getTotalPageCount(Book book, List<Chapter> chapters)
    {
        int count = chapters.size();

        if (book.hasIntroduction()) {
            // increase the count to account for the introduction
            count++;
        }

        return count;
    }

    /**
     * Maps the page index to a chapter. Reverse-order collections count from the end: with 10
     * chapters and an introduction (11 pages), page 0 becomes 11 - 0 - 1 = 10, and the
     * introduction's slot then takes one away, leaving 9, the last chapter. An index that ends at
     * -1 or past the list returns null, which callers treat as the introduction page.
     */
    public Chapter getCurrentChapter() {
        Chapter currentChapter = null;
        Book book = getCurrentBook();
        if (book != null) {
            List<Chapter> adjustedChapters = null;
            // With hide-empty-chapters the index runs over the non-empty chapters only, so the
            // same page index can name a different chapter than it does without the feature.
            if (hasFeature("hide-empty-chapters")) {
                adjustedChapters = book.getNonEmptyChapters();
            } else {
                adjustedChapters = book.getChapters();
            }
            if (adjustedChapters != null) {
                int pageIndexToUse = getPageIndex();
                if (getCurrentCollection().isReverseOrder()) {
                    // if listing chapters from the bottom up, adjust the page to look up to account for this
                    int totalPageCount = getTotalPageCount(book, adjustedChapters);
                    pageIndexToUse = totalPageCount - pageIndexToUse - 1;
                }
                if (book.hasIntroduction()) {
                    // the introduction takes the first page, so skip it
                    pageIndexToUse--;
                }
                if (pageIndexToUse >= 0 && pageIndexToUse < adjustedChapters.size()) {
                    currentChapter = adjustedChapters.get(pageIndexToUse);
                }
            }
        }
        return currentChapter;
    }

    /**
     * Runs the script in the web view, if there is one.
     *
     * @param script Script to be executed
     */
    private void runScript(String script) {
        // Every page script goes through here, so while there is no web view, as in audio-only
        // mode or after release, scripts are dropped without notice.
        if (hasWebView()) {
            getWebView().runJavascript(script);
        }
    }

    private ContentWebView getWebView() {
        return webView;
    }

    /**
     * Splits the editor text into lines and parses them back into the book, a chapter page into
     * currentChapter and the introduction page into the book as a whole, then saves the book.
     */
    private void saveEditedText()
    {
        List<String> lines = StringUtils.split(textEditor.getText().toString(), '\n');

        Book book = getCurrentBook();
        NoteWriter noteWriter = new NoteWriter(getLibrary());
        // Null currentChapter means the introduction page. The introduction page, and the first
        // chapter of a book without one, show the title and introduction markers in the editor,
        // so these lists are cleared before being refilled from the edited text.
        boolean isIntroductionChapter = (currentChapter == null || currentChapter.isIntroduction());
        boolean isFirstChapter = (currentChapter != null && !book.hasIntroduction() && currentChapter == book.getFirstChapter());
        if (isIntroductionChapter || isFirstChapter) {
            // the introduction markers are rewritten from the edited text
            book.getTitleMarkers().clear();
            book.getIntroductionMarkers().clear();
        }

        if (currentChapter != null) {
            noteWriter.parseChapter(lines, book, currentChapter);
        } else {
            noteWriter.parseBook(lines, book);
        }

        getLibraryManager().saveBook(book);
    }

    /**
     * Runs a Javascript function to fade a verse
     *
     * @param verseId        ID of the verse to be faded
     * @param startColor     The color at the start of the fade
     * @param endColor       The color at the end of the fade
     * @param backgroundColor The background color passed to the fade
     */
    private void fadeVerse(String verseId, String startColor, String endColor, String backgroundColor) {
        // Uses the same element walk as highlightAndScrollVerse (the id, or id + 'a', then id+'+1'
        // onwards) and passes 3000 to the page's fade function for each element.
        String script = "(function fadeElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  fade(el, "
            + JsEscaper.quote(startColor) + ", " + JsEscaper.quote(endColor) + ", '" + backgroundColor
            + "', 3000);  i++;  el = document.getElementById(id + '+' + i); } })('" + verseId + "')";
        runScript(script);
    }

    /**
     * Returns true when there is no collection, when the collection does not set
     * bc-allow-long-press-select, or when the book is a quiz; setupWebViewLayout enables long
     * press on the web view only when this is true.
     */
    private boolean allowLongPressSelect() {
        BookCollection collection = getCurrentCollection();
        return collection == null || !collection.getFeatures().getBoolean("bc-allow-long-press-select") || Book.isQuizBook(getCurrentBook());
    }

    /**
     * Handles a link clicked in the web view.
     *
     * @param message The URL of the link.
     */
    private void handleMessageUrl(String message) {
        // Prefixes are tested on the decoded link in order, so Q-ANSWER- is matched before Q-NEXT,
        // and VIDEO- never reaches the V- case because its second character is not '-'. The web,
        // mail and phone cases test the raw message instead, and a link matching no case does
        // nothing but set ignoreNextTap.
        String link = StringUtils.decodeUrl(message);

        BookCollection collection = getCurrentCollection();

        Activity activity = getActivity();
        if (link.startsWith("SELECT-")) {
            selectElement(link.substring(7));
        } else if (link.startsWith("DESELECT-")) {
            deselectElement(link.substring(9));
        } else if (link.startsWith("A-")) {
            String soundId = link.substring(2);
            playAudioClip(soundId, null);
        } else if (link.startsWith("B-")) {
            // Bookmark item was clicked
            int index = Integer.parseInt(link.substring(2));
            // The number after B- is the bookmark's index in the shown content's annotation list,
            // the same index toggleBookmark passes to the page's addBookmark.
            Annotation annotation = getChapterContent().getAnnotations().get(index);

            // Remove any old selections and then select the bookmarked element
            clearAllSelections();
            selectedElements.addElement(annotation.getElementId());
            updateSelectionButtonState();
            selectElements(annotation.getElementId());
        } else if (link.startsWith("F-")) {
            int index = Integer.parseInt(link.substring(2));
            popupLinkListener.onFootnoteClicked(collection, index, getChapterContent());
        } else if (link.startsWith("E-")) {
            int index = Integer.parseInt(link.substring(2));
            popupLinkListener.onCrossReferenceClicked(collection, index, getChapterContent());
        } else if (link.startsWith("G-")) {
            // Collection links carry two numbers: the first is the collection index and the last
            // is passed to the listener; an index at or past the number of collections is ignored.
            int collectionIndex = StringUtils.parseFirstInt(link);
            int number = StringUtils.parseLastInt(link);
            // only go to the collection if the index is valid
            if (collectionIndex < getLibrary().getBookCollections().size()) {
                BookCollection targetCollection = getLibrary().getBookCollections().get(collectionIndex);
                popupLinkListener.onCollectionLinkClicked(targetCollection, number);
            }
        } else if (link.startsWith("I-")) {
            int index = Integer.parseInt(link.substring(2));
            popupLinkListener.onIntroductionLinkClicked(index, getChapterContent());
        } else if (link.startsWith("N-")) {
            int index = Integer.parseInt(link.substring(2));
            Annotation annotation = getChapterContent().getAnnotations().get(index);
            popupLinkListener.onNoteClicked(annotation);
        } else if (link.startsWith("X-")) {
            int index = Integer.parseInt(link.substring(2));
            popupLinkListener.onMissingReferenceClicked(collection, index, getChapterContent());
        } else if (link.startsWith("Q-ANSWER-")) {
            // The answer index is taken by StringUtils.extractNumber from the text after 'Q-'.
            int index = StringUtils.extractNumber(link.substring(2));
            onQuizAnswerSelected(index);
        } else if (link.startsWith("Q-NEXT")) {
            // Handle a user's request to go to the next quiz question
            advanceQuizQuestion();
        } else if (link.startsWith("R-")) {
            int index = Integer.parseInt(link.substring(2));
            Project project = getChapterContent().getReference(index);
            popupLinkListener.onReferenceClicked(collection, project, 0);
        } else if (link.startsWith("V-")) {
            // Verse link processing
            String verseId = link.substring(2);
            verseSelectedListener.onVerseSelected(verseId);
        } else if (link.startsWith("VIDEO-")) {
            // The number is the video's index in the shown content's video list; playVideoAt
            // ignores indexes past its end.
            playVideoAt(Integer.parseInt(link.substring(6)));
        } else if (message.startsWith("http://") || message.startsWith("https://") || message.startsWith("mailto:")) {
            // Web and mail links open through the system's view action and phone links open the
            // dialer; neither runs when the fragment has no activity.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(message));
            if (activity != null){
                activity.startActivity(intent);
            }
        } else if (message.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(message));
            if (activity != null){ activity.startActivity(intent);}
        }

        // The tap that opened the link should not also be handled as a screen tap
        ignoreNextTap = true;
    }

    /**
     * Adds an element unless selection is disabled or annotation-max-select elements are already
     * selected. The listener's canHighlightSelection decides, through updateSelectionButtonState,
     * whether the selection stands; when it says no, the element is removed again and is never
     * styled as selected.
     */
    private void selectElement(String elementId) {
        if (!isSelectionDisabled()) {
            int maxSelect = getAppSettings().getInt("annotation-max-select");
            if (selectedElements.size() < maxSelect) {
                selectedElements.addElement(elementId);
                selectedTextListener.onPaneSelected(paneIndex);
                if (updateSelectionButtonState()) {
                    runScript("modifyClassOfElements('" + elementId + "', 'selected', true);");
                } else {
                    selectedElements.removeElement(elementId);
                }
            }
        }
    }

    /**
     * When the last element is removed the listener is told the selection is cleared; the page
     * styling is removed in either case.
     */
    private void deselectElement(String elementId) {
        if (!isSelectionDisabled()) {
            selectedElements.removeElement(elementId);
            selectedTextListener.onPaneSelected(paneIndex);
            if (selectedElements.isEmpty()) {
                clearSelection();
            }
            runScript("modifyClassOfElements('" + elementId + "', 'selected', false);");
        }
    }

    private void clearSelection() {
        selectedTextListener.onSelectionCleared();
    }

    /**
     * Starts a load that completes later: the index is replaced by an empty one and marked
     * loading, then the script reports every div with an id, in document order, as top and bottom
     * page coordinates, followed by finishedUpdatingVersePositions. While the web view is missing
     * or not ready, nothing changes, including the stale flag.
     */
    private void loadVersePositions() {
        if (hasWebView() && getWebView().isReady()) {
            pageScale = getWebView().getScale();
            versePositions = new PositionIndex();
            versePositionsLoading = true;
            versePositionsStale = false;
            String script = "(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset;       JsInterface.addVersePosition(id, yTop, yBottom);     }  }}JsInterface.finishedUpdatingVersePositions(); })()";
            runScript(script);
        }
    }

    /**
     * Headings are found by trying ids s1, s2 and so on until one is missing, so their numbering
     * must be consecutive from 1. There is no loading flag here: the stale flag is cleared as soon
     * as the script is sent.
     */
    private void loadSectionHeadingPositions() {
        sectionHeadingPositions = new PositionIndex();
        String script = "(function getSectionHeadingPositions() { var i = 1; var el = document.getElementById('s' + i); var yTop = 0; var yBottom = 0; while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    yTop    = rect.top + window.pageYOffset;    yBottom = rect.bottom + window.pageYOffset;    JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom);   }  i++;  el = document.getElementById('s' + i); } })()";
        runScript(script);
        sectionHeadingPositionsStale = false;
    }

    /**
     * The question is marked answered before anything else, so further taps on any answer return
     * at the top. The chosen answer is colored right or wrong at once, and a correct answer also
     * shows its explanation now. With audio on, the right or wrong sound plays first and
     * handleQuizAnswerChecked continues when it ends.
     */
    private void onQuizAnswerSelected(int answerIndex) {
        Book book = getCurrentBook();
        Quiz quiz = book.getQuiz();
        final QuizQuestion quizQuestion = getCurrentQuizQuestion();
        if (quizQuestion == null || quizQuestion.isAnswered()) {
            return;
        }
        final QuizAnswer selectedAnswer = quizQuestion.getAnswers().get(answerIndex);
        boolean isAnswerCorrect = selectedAnswer.isCorrect();
        quizQuestion.setAnswered(true);
        quizQuestion.setAnsweredCorrectly(isAnswerCorrect);

        showQuizResult(answerIndex, isAnswerCorrect);
        if (isAnswerCorrect) {
            // Show the explanation if there is one and a next button if auto-advance isn't on
            showAnswerFeedback(quizQuestion, selectedAnswer, !quiz.getSettings().getBoolean("auto-advance"));
        }

        // Play feedback sound for the selected answer
        if (getSettings().isAudioEnabled()) {
            String answerKey = getQuizAnswerKey(isAnswerCorrect);
            playAudioClip(answerKey, new AudioPlayer.CompletionCallback() {
                @Override
                public void onCompletion(AudioPlayer audioPlayer) {
                    handleQuizAnswerChecked(quizQuestion, selectedAnswer);
                }
            });
        } else {
            handleQuizAnswerChecked(quizQuestion, selectedAnswer);
        }
    }

    public void playCurrentVideo() {
        playVideo(currentVideo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 202 is the request code playVideo asks for the media permission with
        if (requestCode == 202 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            playCurrentVideo();
        }
    }

    /**
     * Resolves a playable path by source type: asset videos use their filename, folder and
     * download sources need the media permission (request code 202) and use a local file when
     * there is one, and any other type plays nothing. Without a local file a MediaLoadTask fetches
     * it: on success playVideo runs again with the event's video, on failure a video with a URL is
     * opened instead, and a missing video is reported to the link listener.
     */
    private void playVideo(VideoItem video) {
        BaseReaderFragment.MediaLoadTask mediaLoadTask = null;
        MediaSource videoSource = getSettings().getMediaSources().getSource(video.getSourceId());
        MediaSourceType videoSourceType = (videoSource != null) ?
            videoSource.getSourceType() :
            MediaSourceType.NONE;
        String videoFilePath = null;
        switch (videoSourceType) {
            case ASSETS:
                videoFilePath = video.getFilename();
                break;

            case FOLDER:
            case DOWNLOAD:
                // When checkMediaPermission returns false the path stays empty and nothing plays
                // now; a grant delivered to onRequestPermissionsResult with code 202 plays
                // currentVideo.
                if (checkMediaPermission(videoSource, 202)) {
                    if (video.hasLocalFile()) {
                        String localPath = video.getLocalPath();
                        if (StringUtils.isNotEmpty(localPath)) {
                            videoFilePath = "file://" + localPath;
                        }
                    }
                    if (StringUtils.isEmpty(videoFilePath)) {
                        VideoEventListener videoEventListener = new VideoEventListener() {
                            @Override
                            public void onDownloaded(AudioEvent event) {
                                if (event.isDownloaded()) {
                                    playVideo(event.getVideo());
                                }
                            }

                            @Override
                            public void onFailed(AudioEvent event) {
                                if (event.getVideo().hasUrl()) {
                                    openVideo(event.getVideo());
                                }
                            }

                            @Override
                            public void onNotFound(AudioEvent event) {
                                if (event.getMediaType() == MediaType.VIDEO) {
                                    popupLinkListener.onVideoNotFound(event.getVideo());
                                }
                            }
                        };
                        AudioEvent audioEvent = new AudioEvent(videoSource, video);
                        mediaLoadTask = new MediaLoadTask(audioEvent, videoEventListener);
                        mediaLoadTask.execute();
                    }
                }
                break;

            default:
                break;
        }

        if (StringUtils.isNotEmpty(videoFilePath)) {
            // The page addresses videos as VIDEO followed by their index in the shown content's
            // list, the same index that VIDEO- links carry.
            String videoId = "VIDEO" + getChapterContent().getVideos().indexOf(video);
            runScript("playVideoFile('" + videoId + "', '" + videoFilePath + "')");
        }
    }

    /**
     * Highlight and choice colors differ only in their background, which lets showQuizExplanations
     * mark the answer whose audio is playing and restore it afterwards.
     */
    private void showQuizAnswerHighlight(int answerIndex) {
        String textColor = getThemeColor("QuizAnswerTextColor", "white");
        String backgroundColor = getThemeColor("QuizAnswerHighlightBackgroundColor", "grey");
        setQuizAnswerColor(answerIndex, textColor, backgroundColor);
    }

    private void showQuizAnswerChoice(int answerIndex) {
        String textColor = getThemeColor("QuizAnswerTextColor", "white");
        String backgroundColor = getThemeColor("QuizAnswerBackgroundColor", "silver");
        setQuizAnswerColor(answerIndex, textColor, backgroundColor);
    }

    /**
     * Right answers use the theme's right-answer colors with green as the default background,
     * wrong ones the wrong-answer colors with red; the text defaults to white in both.
     */
    private void showQuizResult(int answerIndex, boolean isCorrect) {
        String textColor;
        String backgroundColorName;
        String defaultBackgroundColor;
        if (isCorrect) {
            textColor = getThemeColor("QuizRightAnswerTextColor", "white");
            backgroundColorName = "QuizRightAnswerBackgroundColor";
            defaultBackgroundColor = "green";
        } else {
            textColor = getThemeColor("QuizWrongAnswerTextColor", "white");
            backgroundColorName = "QuizWrongAnswerBackgroundColor";
            defaultBackgroundColor = "red";
        }
        setQuizAnswerColor(answerIndex, textColor, getThemeColor(backgroundColorName, defaultBackgroundColor));
    }

    /**
     * Answers are addressed on the page as answer-0, answer-1 and so on by their zero-based index.
     */
    private void setQuizAnswerColor(int answerIndex, String textColor, String backgroundColor) {
        String answerId = "answer-" + answerIndex;
        runScript("changeAnswerColor('" + answerId + "', '" + textColor + "', '" + backgroundColor + "')");
    }

    /**
     * Looks the color up for the current theme and uses the default when the theme gives an empty
     * value.
     */
    private String getThemeColor(String colorName, String defaultColor) {
        String color = getSettings().getColors().getColor(colorName, getSettings().getColorTheme());
        return StringUtils.isNotEmpty(color) ? color : defaultColor;
    }

    /**
     * Plays the answers' audio in turn by calling itself from each clip's completion callback.
     * Step i restores answer i - 1 to its normal color, then highlights answer i and plays its
     * audio; the chain stops at the first answer without audio or after the last answer. With
     * three answers that all have audio, 0 is highlighted, then 1 (0 restored), then 2, and the
     * call with 3 only restores 2.
     */
    private void showQuizExplanations(final int answerIndex) {
        final QuizQuestion quizQuestion = getCurrentQuizQuestion();
        if (quizQuestion == null) {
            return;
        }

        if (answerIndex > 0) {
            // The previous answer no longer needs its highlight
            showQuizAnswerChoice(answerIndex - 1);
        }

        if (answerIndex < quizQuestion.getAnswers().size()) {
            final QuizAnswer quizAnswerExplanation = quizQuestion.getAnswers().get(answerIndex);
            if (quizAnswerExplanation.hasAudio()) {
                // Play the audio for this answer and then move on to the next one
                AudioPlayer.CompletionCallback completionCallback = new AudioPlayer.CompletionCallback()
                {
                    @Override
                    public void onCompletion(AudioPlayer audioPlayer)
                    {
                        showQuizExplanations(answerIndex + 1);
                    }
                };

                // Highlight the button to correspond with the playing audio
                showQuizAnswerHighlight(answerIndex);
                playAudioClip(quizAnswerExplanation.getAudio(), completionCallback);
            }
        }
    }

    /**
     * Runs only with audio enabled and a question set to play automatically; the question's own
     * audio, when it has some, plays before the answer explanations start at index 0.
     */
    private void playQuizQuestionAudio() {
        if (getSettings().isAudioEnabled()) {
            QuizQuestion quizQuestion = getCurrentQuizQuestion();
            if (quizQuestion != null && quizQuestion.isAudioAutoPlay()) {
                if (quizQuestion.hasQuestionAudio()) {
                    playAudioClip(quizQuestion.getQuestionAudio(), new AudioPlayer.CompletionCallback()
                    {
                        @Override
                        public void onCompletion(AudioPlayer audioPlayer)
                        {
                            showQuizExplanations(0);
                        }
                    });
                } else {
                    showQuizExplanations(0);
                }
            }
        }
    }

    /**
     * The delay comes from the quiz's auto-advance-delay setting, default 2000, and is passed to
     * postDelayed, so it is in milliseconds.
     */
    private void scheduleAutoAdvance() {
        int autoAdvanceDelay = getCurrentBook().getQuiz().getSettings().getInt("auto-advance-delay", 2000);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                advanceQuizQuestion();
            }
        }, autoAdvanceDelay);
    }

    /**
     * The explanation is formatted by the quiz HTML builder first; with no explanation only the
     * next button can be shown, and with neither nothing runs.
     */
    private void showAnswerFeedback(QuizQuestion quizQuestion, QuizAnswer quizAnswer, boolean showNext) {
        String answerExplanation = quizQuestion.getExplanation(quizAnswer);
        String script;
        if (StringUtils.isNotEmpty(answerExplanation)) {
            QuizHtmlBuilder builder = getLibraryManager().getQuizHtmlBuilder(getCurrentCollection(), getCurrentBook());
            answerExplanation = builder.formatExplanation(answerExplanation);
            script = showNext ?
                "showExplanationAndNextButton('" + answerExplanation + "')" :
                "showExplanation('" + answerExplanation + "')";
        } else if (showNext) {
            script = "showNextButton()";
        } else {
            // No explanation and no button to show
            return;
        }
        runScript(script);
    }

    private void advanceQuizQuestion() {
        Book book = getCurrentBook();
        Quiz quiz = book.getQuiz();
        // The index goes up to questions.size() at most. The page is then
        // rebuilt, and shows the results once the quiz reports it is finished.
        if (quizQuestionIndex < quiz.getQuestions().size()) {
            quizQuestionIndex++;
        }

        refreshPageAndLayout();
    }

    private void sendResumeMessage() {
        // Tell the Bloom Player to resume
        sendBloomPlayerMessage("{\"messageType\":\"control\", \"resume\":true}");
    }

    private void sendPauseMessage() {
        // Tell the Bloom Player to pause
        sendBloomPlayerMessage("{\"messageType\":\"control\", \"pause\":true}");
    }

    /**
     * Acts only for player books. The message is JSON, and its double quotes are escaped because
     * it is placed inside a double-quoted script string, so receiveMessage gets the original text
     * back. The script runs on the UI thread through the reader activity.
     */
    private void sendBloomPlayerMessage(final String message) {
        if (isBloomPlayerBook()) {
            getReaderActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String escapedMessage = message.replace("\"", "\\\"");
                    getWebView().runJavascript("window.BloomPlayer.receiveMessage(\"" + escapedMessage + "\")");
                }
            });
        }
    }

    /**
     * Used when the page changes shape, as for the next quiz question: the page is rebuilt first,
     * then the view state updated.
     */
    public void refreshPageAndLayout() {
        refreshPage();
        updateViewState();
    }

    /**
     * Gives the annotation a reference when it has none, saves it for this collection, book and
     * chapter, and tells the library manager that annotations changed.
     */
    private void saveAnnotation(final Annotation annotation) {
        AnnotationSaver annotationSaver = new AnnotationSaver(getApp(), getLibrary());
        ensureAnnotationReference(annotation);
        annotationSaver.saveAnnotation(getCurrentCollection(), getCurrentBook(), getCurrentChapter(), annotation);
        getLibraryManager().onAnnotationsChanged();
    }

    /**
     * Needs currentChapter to be set, since the reference takes its chapter number; the
     * reference's verse is set to the annotation's element id.
     */
    private void ensureAnnotationReference(Annotation annotation)
    {
        if (!annotation.hasReference()) {
            Project project = new Project(getCurrentCollection().getId(), getCurrentBook().getId(), currentChapter.getNumber());
            project.setVerse(annotation.getElementId());
            annotation.setReference(project);
        }
    }

    private void ensureAnnotationReferences(AnnotationList annotations)
    {
        Iterator<Annotation> iterator = annotations.iterator();
        while (iterator.hasNext()) {
            ensureAnnotationReference(iterator.next());
        }
    }

    /**
     * Removes the given annotations from storage.
     */
    private void removeAnnotations(AnnotationList annotations)
    {
        AnnotationSaver annotationSaver = new AnnotationSaver(getApp(), getLibrary());
        annotationSaver.removeAnnotations(getCurrentCollection(), getCurrentBook(), getCurrentChapter(), annotations);
        getLibraryManager().onAnnotationsChanged();
    }

    /**
     * List form of saveAnnotation: each annotation gets a reference first, then all of them are
     * saved in one call.
     */
    private void saveAnnotations(AnnotationList annotations) {
        AnnotationSaver annotationSaver = new AnnotationSaver(getApp(), getLibrary());
        ensureAnnotationReferences(annotations);
        annotationSaver.saveAnnotations(getCurrentCollection(), getCurrentBook(), getCurrentChapter(), annotations);
        getLibraryManager().onAnnotationsChanged();
    }

    /**
     * Hands the selection to the listener as a highlight request, then clears the selection here.
     */
    public void saveHighlights()
    {
        selectedTextListener.onHighlightRequested(getCurrentCollection(), getCurrentBook(), currentChapter, selectedElements);
        clearAllSelections();
    }

    /**
     * Stores the id at the top of the screen only when scrolled below the top; onCreateView
     * restores it as savedPositionId and handlePageLoaded scrolls back to it.
     */
    private void saveReadingPosition(Bundle outState) {
        if (scrollYPosition > 0) {
            String positionId = getCurrentPositionId(true);
            if (StringUtils.isNotEmpty(positionId)) {
                outState.putString(STATE_POSITION_ID, positionId);
                Log.d("ChapterFragment", "Save position: " + positionId);
            }
        }
    }

    /**
     * Retrieves the id of the element that is currently showing at the top of the screen,
     * adjusting the scroll position slightly so the verse isn't cut off on the next page load
     *
     * @return The topmost position id or null if the position couldn't be determined
     */
    private String getCurrentPositionId(boolean saveNewPosition) {
        String positionId = null;

        // With scrollYPosition 300 and pageScale 1.5 the lookup uses 300 / 1.5 - 10 = 190 unscaled
        // pixels. Null comes back while the scale is unknown or the positions are missing or still
        // loading.
        if (pageScale > 0 && versePositions != null && !versePositionsLoading) {
            // Adjust the scroll position slightly higher so the verse won't be cut off on the next load
            int unscaledScrollYPosition = (int)(scrollYPosition / pageScale) - 10;
            positionId = versePositions.findIdAt(unscaledScrollYPosition, saveNewPosition);
        }
        return positionId;
    }

    /**
     * Passes the selected text and its reference on to the listener.
     */
    public void saveCurrentNote() {
        // The text and the reference both come from htmlBuilder for the current selection, and the
        // title is the library's title for that reference.
        BookCollection collection = getCurrentCollection();

        String text = htmlBuilder.getSelectedText(collection, getCurrentBook(), currentChapter, selectedElements);
        Project project = htmlBuilder.getSelectedReference(getCurrentCollection(), getCurrentBook(), currentChapter, selectedElements);
        String title = getLibrary().getReferenceTitle(collection, project);
        selectedTextListener.onTextShareRequested(project, text, title);
    }

    /**
     * Saves the text as a note on the first selected verse, and shows the page with its link.
     */
    public void addNote(String text) {
        // The note is tied to the first selected element; the selection is cleared and then the
        // page rebuilt, so the new note's link appears.
        new AnnotationCreator(getLibrary()).prepare(currentChapter, selectedElements);
        Annotation note = new Annotation(IdGenerator.generate(), AnnotationType.NOTE, selectedElements.get(0).getId(), 0, text);
        currentChapter.getAnnotations().add(note);
        saveAnnotation(note);
        clearAllSelections();
        refreshPage();
    }

    /**
     * The image fills the width unless that makes it taller than the story image limit. On a
     * 1080x1920 screen with the default 45%, the cap is 864: an 800x600 image scales to 810 high
     * and keeps the full width, while a 600x800 image would be 1440 high, so it becomes 648 wide
     * and 864 high.
     */
    private Rect computeTopImageBounds(Drawable drawable)
    {
        // The device's width and height
        final int displayWidth = getScreenWidth();
        double displayHeight = getScreenHeight();

        final int maxImageHeight = (int) (displayHeight * getStoryImageMaxHeight() / 100);

        double imageHeight = drawable.getIntrinsicHeight();
        double imageWidth = drawable.getIntrinsicWidth();
        double imageRatio = imageHeight / imageWidth;

        int layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        int newImageHeight = (int) (displayWidth * imageRatio);
        if (newImageHeight > maxImageHeight) {
            // The scaled image is too high, so shrink the image to fit in the allotted height
            int newImageWidth = (int) (maxImageHeight / imageRatio);
            layoutWidth = newImageWidth;
            layoutHeight = maxImageHeight;
        }
        return new Rect(0, 0, layoutWidth, layoutHeight);
    }

    /**
     * The pan and zoom starts paused; setupKenBurns then gives it its generator, and loadTopImage
     * resumes it only when the chapter's own audio is playing.
     */
    private ZoomableImageView createTopZoomImageView(Drawable drawable)
    {
        ZoomableImageView imageView = new ZoomableImageView(getActivity());
        sizeImageView(imageView, drawable);
        imageView.setOnScreenTapListener(screenTapListener);
        imageView.pauseZoom();
        imageView.setImageDrawable(drawable);
        imageView.requestLayout();
        return imageView;
    }

    /**
     * Recolors a mutable copy of the bitmap for the theme. Sepia maps white to the page background
     * and black to the text color. Dark first moves white to a temporary color so that mapping
     * black to a white text color cannot be caught by the later step, then sends the temporary
     * color, with tolerance 0, to the background. Other themes only map white to the background.
     */
    private Drawable tintBitmapDrawable(Drawable drawable)
    {
        String style = getSettings().getColorTheme();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (style.equals("Sepia")) {
            // Replace white with the background color and black with the text color
            replaceColor(bitmap, Color.WHITE, getPageBackgroundColor(), 20);
            String textColor = getSettings().getColors().getColor("TextColor", style);
            int textColorInt = ColorUtils.parseColor(textColor, Color.BLACK);
            replaceColor(bitmap, Color.BLACK, textColorInt, 20);
        } else if (style.equals("Dark")) {
            // Move white to a temporary color, black to the text color, and then the temporary color to the background
            int temporaryColor = Color.rgb(197, 198, 199);
            replaceColor(bitmap, Color.WHITE, temporaryColor, 20);

            String textColor = getSettings().getColors().getColor("TextColor", style);
            int textColorInt = ColorUtils.parseColor(textColor, Color.WHITE);
            replaceColor(bitmap, Color.BLACK, textColorInt, 20);
            replaceColor(bitmap, temporaryColor, getPageBackgroundColor(), 0);
        } else {
            replaceColor(bitmap, Color.WHITE, getPageBackgroundColor(), 20);
        }
        drawable = new BitmapDrawable(getResources(), bitmap);
        return drawable;
    }

    private void replaceColor(Bitmap bitmap, int originalRgbaColor, int replaceRgbaColor, int tolerance)
    {
        ColorUtils.replaceColor(bitmap, originalRgbaColor, replaceRgbaColor, tolerance);
    }

    /**
     * Records the share with the current selection's reference, then opens the share dialog with a
     * localized title.
     */
    private void shareText(String text) {
        // Share the text to other apps
        ShareDialog dialog = new ShareDialog(getActivity(), getAppConfig());
        trackShare("text", getShareContent());
        dialog.share(getLocalizedString("Share_Via"), text);
    }

    /**
     * A value of 0 falls back to 45, which computeTopImageBounds reads as a percentage of the
     * screen height.
     */
    private int getStoryImageMaxHeight() {
        int maxHeight = getCurrentBook().getConfig().getInt("story-image-max-height");
        if (maxHeight == 0) {
            maxHeight = 45;
        }
        return maxHeight;
    }

    /**
     * The text is saved before switching back, and the layout is then rebuilt so the web view
     * shows the edited text.
     */
    public void closeTextEditor()
    {
        // Save the edited text and go back to the web view
        saveEditedText();
        viewSwitcher.showPrevious();
        reloadLayout();
    }

    /**
     * showNext brings the editor forward, and setupEditor then loads the page's USFM into it.
     */
    public void showTextEditor()
    {
        // Show the text editor
        viewSwitcher.showNext();
        setupEditor();
    }

    public boolean isEditorShown() {
        return viewSwitcher.getCurrentView().getId() == R.id.sourceTextEditor;
    }

    public void showText() {
        textHidden = false;
        refreshPage();
    }

    /**
     * Removes the highlighting from the selected elements.
     */
    public void removeHighlight() {
        // Removes the styling, then the highlights from the chapter and the page, then deletes the
        // returned annotations from storage; the selection is emptied between these steps.
        deselectAllElements();
        AnnotationList oldAnnotations = removeSelectionHighlights();
        selectedElements.clear();
        removeAnnotations(oldAnnotations);
    }

    /**
     * Clears the selected elements and their selection styling.
     */
    public void clearAllSelections() {
        deselectAllElements();
        selectedElements.clear();
    }

    /**
     * Shares the currently selected text (to other apps).
     */
    public void shareCurrentText() {
        // After sharing, both the page selection and the listener's selection state are cleared.
        String text = getShareText();
        shareText(text);
        clearAllSelections();
        clearSelection();
    }

    public void copyCurrentText() {
        // Same steps as shareCurrentText but to the clipboard, followed by a localized
        // confirmation.
        String text = getShareText();
        copyToClipboard(getActivity(), text);
        clearAllSelections();
        clearSelection();
        showMessage(getLocalizedString("Text_Copied"), -1);
    }

    /**
     * Returns the currently selected text with the share footer and reference link.
     */
    private String getShareText() {
        // The shared text is the selected text, then the collection's copy-share-message footer if
        // there is one, then the library's share link for the selection on its own line.
        String shareText = appendShareFooter(htmlBuilder.getShareText(getCurrentCollection(), getCurrentBook(), currentChapter, selectedElements));
        Project project = getShareContent();
        String text = getLibrary().getShareLink(project);
        if (StringUtils.isNotEmpty(text)) {
            shareText += "\n" + text;
        }
        return shareText;
    }

    private String appendShareFooter(String text)
    {
        String footer = getCurrentCollection().getConfig().getString("copy-share-message");
        if (StringUtils.isNotEmpty(footer)) {
            text += "\n" + footer;
        }
        return text;
    }

    /**
     * Builds the HTML for the quiz of the given book.
     */
    private String getQuizHtml(Book book) {
        // A finished quiz shows its results page; otherwise the page for the current question is
        // built.
        Quiz quiz = book.getQuiz();
        QuizHtmlBuilder builder = getLibraryManager().getQuizHtmlBuilder(getCurrentCollection(), book);
        return quiz.isFinished() ?
            builder.buildResultsHtml() :
            builder.buildQuestionHtml(getCurrentQuizQuestion());
    }

    /**
     * Question numbers start at 1, so a fresh index of 0 is moved to 1 here; this changes
     * quizQuestionIndex as well as looking the question up.
     */
    private QuizQuestion getCurrentQuizQuestion() {
        Book book = getCurrentBook();
        Quiz quiz = book.getQuiz();

        if (quizQuestionIndex == 0) {
            // Select the first question in the quiz
            quizQuestionIndex = 1;
        }

        return quiz.getQuestion(quizQuestionIndex);
    }

    private String getQuizAnswerKey(boolean isCorrect) {
        return getCurrentBook().getQuiz().getAnswerAudio(isCorrect);
    }

    /**
     * Local videos play through playVideo; others are opened only when they have a URL. The chosen
     * video is kept in currentVideo even when nothing plays.
     */
    private void playVideoAt(int n)
    {
        ChapterContent chapter = getChapterContent();
        if (n < chapter.getVideos().size()) {
            currentVideo = chapter.getVideos().get(n);
            if (currentVideo.isLocalVideo()) {
                playVideo(currentVideo);
            } else {
                if (currentVideo.hasUrl()) {
                    openVideo(currentVideo);
                }
            }
        }
    }

    /**
     * File URLs play as files; other URLs are turned into a player URL with the settings' video
     * options and played as online video, in the page element for this video's index.
     */
    private void openVideo(VideoItem video)
    {
        if (canOpenVideoInPlayer()) {
            String videoId = "VIDEO" + getChapterContent().getVideos().indexOf(video);
            String url = video.getUrl();
            if (video.isFileUrl()) {
                runScript("playVideoFile('" + videoId + "', '" + url + "')");
            } else {
                url = VideoItem.buildPlayerUrl(url, true, getSettings().getVideoOptions());
                runScript("playOnlineVideo('" + videoId + "', '" + url + "')");
            }
        } else {
            // Play video's URL externally
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(video.getUrl()));
            getActivity().startActivity(intent);
        }
    }

    private ChapterContent getChapterContent() {
        // A link reads the content of the page it is on: the chapter or introduction shown.
        return shownChapter.getContent();
    }

    /**
     * The editor takes the page background, and the body style's text color with black as
     * parseColor's default.
     */
    private void colorEditor(int backgroundColor) {
        textEditor.setBackgroundColor(backgroundColor);

        // Change the font color of the text editor
        String textColor = getSettings().getStyleValue("body", "color");
        textEditor.setTextColor(ColorUtils.parseColor(textColor, Color.BLACK));
    }

    /**
     * Recolors the views at once. A chapter with cached content is regenerated in full instead;
     * otherwise the color and background-color of each style rule not excluded by
     * CssSelectorFilter are added to the page's first stylesheet, and the border images are
     * reloaded, which picks up drawables cached for the new theme.
     */
    public void applyColorScheme() {

        int backgroundColor = getPageBackgroundColor();

        rootView.setBackgroundColor(backgroundColor);

        if (hasWebView()) {
            ContentWebView webView = getWebView();
            webView.setBackgroundColor(backgroundColor);
        }

        styleViewerButton();

        if (textEditor != null) {
            colorEditor(backgroundColor);
        }

        Chapter chapter = getCurrentChapter();
        if (chapter != null && chapter.hasCachedContent()) {
            // Regenerate the page so it picks up the new colors
            chapter.clearCachedContent();
            refreshPage();
        } else {
            StringBuilder sb = new StringBuilder();
            List<StyleRule> styleRules = getSettings().getStyleRules();
            for (StyleRule styleRule : styleRules) {
                String cssSelector = styleRule.getSelector();
                if (!CssSelectorFilter.isExcluded(cssSelector)) {
                    if (styleRule.hasProperty("color")) {
                        String componentTextColor = getSettings().getStyleValue(cssSelector, "color");
                        sb.append("ss.addRule('").append(cssSelector).append("', 'color:").append(componentTextColor).append("'); ");
                    }
                    if (styleRule.hasProperty("background-color")) {
                        String componentBackgroundColor = getSettings().getStyleValue(cssSelector, "background-color");
                        sb.append("ss.addRule('").append(cssSelector).append("', 'background-color:").append(componentBackgroundColor).append("'); ");
                    }
                }
            }

            final String colorSettingsStr = sb.toString();
            String script = "(function changeColors() { ss = document.styleSheets[0]; " + colorSettingsStr + " })()";
            runScript(script);

            // reapply the color to any border images
            loadBorderImages();
        }
    }

    /**
     * Styled from ui.pane1.name for pane 0 and ui.pane2.name otherwise; a missing background color
     * falls back to the pane's own background.
     */
    private void styleViewerButton() {
        if (viewerButton != null) {
            String settingName = paneIndex == 0 ? "ui.pane1.name" : "ui.pane2.name";

            // Apply a rounded background and border to it
            styleTextView(getLibrary(), viewerButton, settingName, getActivity());
            int paneColor = getPageBackgroundColor();
            int backgroundColor = ColorUtils.parseColor(getSettings().getStyleValue(settingName, "background-color"), paneColor);
            int borderColor = ColorUtils.parseColor(getSettings().getStyleValue(settingName, "border-color"), 0xFFCCCCCC);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(backgroundColor);
            drawable.setCornerRadius(6f);
            drawable.setStroke(dpToPx(1), borderColor);
            setViewBackground(viewerButton, drawable);
        }
    }

    /**
     * Appends the markers as USFM lines.
     */
    private void appendUsfmMarkers(List<UsfmMarker> markers, StringBuilder usfmBuilder) {
        // Each marker becomes one line: a backslash and the marker, then the number and the text
        // when they are not empty, each after a space, e.g. marker c with number 3 and no text
        // gives \c 3.
        for (UsfmMarker marker : markers) {
            usfmBuilder.append("\\");
            usfmBuilder.append(marker.getMarker());
            if (!marker.getNumber().isEmpty()) {
                usfmBuilder.append(" ");
                usfmBuilder.append(marker.getNumber());
            }
            if (!marker.getText().isEmpty()) {
                usfmBuilder.append(" ");
                usfmBuilder.append(marker.getText());
            }
            usfmBuilder.append("\n");
        }
    }

    /**
     * Built only when the library has more than one collection and
     * layout-config-change-viewer-button is on; it sits at the top end of the frame, shows the
     * current collection's name and asks the layout listener to change the viewer when clicked.
     */
    private void addViewerButton(FrameLayout rootLayout)
    {
        // Add the viewer button if there are multiple collections and the configuration setting enables it
        boolean viewerButtonVisible = hasFeature("layout-config-change-viewer-button");
        if (library.getBookCollections().size() > 1 && viewerButtonVisible) {
            viewerButton = new TextView(getActivity());
            viewerButton.setPadding(12, 3, 12, 3);
            FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(0, dpToPx(2), dpToPx(4), 0);
            buttonLayoutParams.gravity = Gravity.END | Gravity.TOP;
            viewerButton.setLayoutParams(buttonLayoutParams);

            styleViewerButton();
            BookCollection bookCollection = getCurrentCollection();
            if (bookCollection != null) {
                String label = bookCollection.getName();
                viewerButton.setText(label);
            }

            rootLayout.addView(viewerButton);
            viewerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutListener.onChangeViewer();
                }
            });
        }
    }

    /**
     * The field is nulled after the release, which makes hasWebView false, so runScript and the
     * scroll methods stop sending anything to the old view.
     */
    public void releaseWebView() {
        if (webView != null) {
            webView.release();
            webView = null;
        }
    }

    public void resumeWebView() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void pauseWebView() {
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Applies the font size from the settings if it has changed.
     */
    private void syncFontSize() {
        ReaderSettings settings = getSettings();
        if (settings != null) {
            int size = settings.getFontSize();
            if (fontSize != size) {
                changeFontSize(size);
            }
        }
    }

    /**
     * Puts the USFM text of the current chapter into the text editor.
     */
    private void loadPageContent()
    {
        // Builds the USFM in the same shape saveEditedText reads back: the introduction page gets
        // title, introduction and introduction chapter markers, and the first chapter of a book
        // without an introduction gets title and introduction markers before its own. Other
        // chapters get only their own markers, and a page with no chapter in a book without an
        // introduction gets empty text.
        StringBuilder usfmBuilder = new StringBuilder();
        Book book = getCurrentBook();

        // Set up the typeface for the text content
        FontManager fontManager = FontManager.INSTANCE;
        // bodyTypeface must already be set; setupEditor loads it just before calling this.
        fontManager.applyTypeface(library, textEditor, "body", bodyTypeface);

        if (book != null) {

            currentChapter = getCurrentChapter();
            Chapter chapter;
            if (book.hasIntroduction() && currentChapter == null) {
                appendUsfmMarkers(book.getTitleMarkers(), usfmBuilder);
                appendUsfmMarkers(book.getIntroductionMarkers(), usfmBuilder);
                chapter = book.getIntroductionChapter();
                appendUsfmMarkers(chapter.getMarkers(), usfmBuilder);
            } else if (currentChapter != null) {
                if (!book.hasIntroduction() && currentChapter == book.getFirstChapter()) {
                    appendUsfmMarkers(book.getTitleMarkers(), usfmBuilder);
                    appendUsfmMarkers(book.getIntroductionMarkers(), usfmBuilder);
                }

                chapter = currentChapter;
                appendUsfmMarkers(chapter.getMarkers(), usfmBuilder);
            }

            fontSize = getSettings().getFontSize(); // store the current font size
            textEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            textEditor.setText(usfmBuilder.toString());
            textEditor.refresh();

            editorHelper.update();
        }
    }

    /**
     * With onNewLine a newline goes first unless the cursor is at the start or already after one.
     * The text replaces the selection, ordered with min and max because the selection start can
     * come after its end. After text starting with \f the cursor is put five characters past the
     * old selection start.
     */
    public void insertEditorText(String text, boolean onNewLine) {
        String insertText;
        if (onNewLine && textEditor.getSelectionStart() > 0 && textEditor.getText().charAt(textEditor.getSelectionStart() - 1) != '\n') {
            insertText = "\n" + text;
        } else {
            insertText = text;
        }
        int start = Math.max(textEditor.getSelectionStart(), 0);
        int end = Math.max(textEditor.getSelectionEnd(), 0);
        textEditor.getText().replace(Math.min(start, end), Math.max(start, end), insertText, 0, insertText.length());
        if (text.startsWith("\\f")) {
            start += 5;
            textEditor.setSelection(start);
        }
        textEditor.refresh();
    }

    public TextEditorHelper getEditorHelper() {
        return editorHelper;
    }

    public void shareSelection() {
        retrieveSelectedText(SHARE_TEXT);
    }

    /**
     * Only taps matter here: these gesture callbacks return false or do nothing, and taps arrive
     * through the double tap listener set in setupGestureDetectors.
     */
    @Override
    public boolean onDown (MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onFling (MotionEvent mEvent, MotionEvent mEvent2, float v, float v2)
    {
        return false;
    }

    @Override
    public void onLongPress (MotionEvent motionEvent)
    {
    }

    @Override
    public boolean onScroll (MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2)
    {
        return false;
    }

    @Override
    public void onShowPress (MotionEvent motionEvent)
    {
    }

    @Override
    public boolean onSingleTapUp (MotionEvent motionEvent)
    {
        return false;
    }

    /**
     * Implemented by the activity, as onAttach checks; the answer of canHighlightSelection decides
     * whether selectElement keeps an element, and onPaneSelected reports which pane a selection is
     * in.
     */
    public interface SelectedTextListener {
        void onTextShareRequested(Project reference, String text, String title);
        void onHighlightRequested(BookCollection collection, Book book, Chapter chapter, SelectedElements elements);
        void onAnnotationColorChanged(int color);
        void onVerseAnnotationRequested(BookCollection collection, Book book, String verseId, String annotationId);
        void onSelectionCleared();
        boolean canHighlightSelection(BookCollection collection, boolean isBookmarkSelected);
        void onPaneSelected(int paneIndex);
        void onSelectionFinished();
    }

    /**
     * Receives the verse at the top of this pane, or an at-top target, from saveScrollPosition,
     * and the verse targeted by highlightAndScrollVerse in two-pane mode.
     */
    public interface ScrollPositionListener {
        void onScrollPositionChanged(ScrollTarget target, String collectionId);
    }

    public interface VerseSelectedListener {
        void onVerseSelected(String verseId);
    }

    public interface PageLoadedListener {
        void onPageLoaded();
    }

    /**
     * Each pinch step changes the font size by one settings step: a scale factor of 1.04 gives 104
     * and an increase, 0.97 gives 97 and a decrease, and exactly 1.00 changes nothing but still
     * notifies the font size listener. Returning true, even for dropped events, makes the detector
     * measure afresh from the next event.
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale (ScaleGestureDetector detector) {
            // ignore events that occur so close to each other that they should be considered the same zoom event
            if (System.currentTimeMillis() - lastScaleTime > 100) {
                int factor = (int) (detector.getScaleFactor() * 100.0f);
                ReaderSettings settings = getSettings();
                if (factor > 100) {
                    settings.increaseFontSize();
                    changeFontSize(settings.getFontSize());
                } else if (factor < 100) {
                    settings.decreaseFontSize();
                    changeFontSize(settings.getFontSize());
                }
                fontSizeListener.onFontSizeChanged();

                lastScaleTime = System.currentTimeMillis();
            }

            return true;
        }
    }

    /**
     * Called for every scroll change. It refreshes positions when needed and records the offset,
     * but only reports a target when the page was touched within the last second, so scrolls made
     * by code, such as scrollToPosition, are not passed back to the listener.
     */
    private void saveScrollPosition() {
        if (versePositions == null || versePositionsStale) {
            loadVersePositions();
        }

        if (hasWebView()) {
            scrollYPosition = getWebView().getScrollYPosition();

            // only pass the position on when the user touched the page recently
            if (isRecentlyScrolled()) {
                ScrollTarget highlightTarget = computeHighlightScrollTarget();
                if (highlightTarget != null) {
                    scrollPositionListener.onScrollPositionChanged(highlightTarget, collectionId);
                }
            }
        }
    }

    /**
     * Finds the first verse whose top is below 10 unscaled pixels above the viewport top and
     * records how far the viewport sits into the stretch from the previous position. Example:
     * scrollYPosition 1500 at scale 1.5 gives 1000; with verses at 900 and 1100, 1100 is the first
     * past 990, the previous is 900, and the offset is (1100 - 1000) * 100 / 200 = 50. Ids that
     * are not verses are never chosen but still serve as the previous position.
     */
    private ScrollTarget computeHighlightScrollTarget() {
        ScrollTarget highlightTarget = null;
        if (pageScale > 0 && versePositions != null && !versePositionsLoading) {
            highlightTarget = new ScrollTarget();
            if (scrollYPosition > 0) {
                highlightTarget.setAtTop(false);
                int viewportHeight = (int)(scrollYPosition / pageScale);

                VersePosition previousVersePosition = null;
                for (VersePosition versePosition : versePositions) {
                    if (versePosition.getPosition() > viewportHeight - 10 && StringUtils.isVerseId(versePosition.getId())) {
                        highlightTarget.setVerseId(versePosition.getId());
                        if (previousVersePosition != null) {
                            highlightTarget.setPreviousVerseId(previousVersePosition.getId());
                            int lengthOfSection = versePosition.getPosition() - previousVersePosition.getPosition();
                            if (lengthOfSection != 0) {
                                int topOfSectionOffset = versePosition.getPosition() - viewportHeight;
                                int offsetPercent = topOfSectionOffset * 100 / lengthOfSection;
                                highlightTarget.setOffsetPercent(offsetPercent);
                            }
                        }
                        break;
                    }
                    previousVersePosition = versePosition;
                }
            } else {
                // scroll must be at the top of the page
                highlightTarget.setAtTop(true);
            }
        }
        return highlightTarget;
    }

    private boolean isRecentlyScrolled() {
        // check if the page was touched less than a second ago
        return System.currentTimeMillis() - lastScrollTime < 1000;
    }

    /**
     * Reverses computeHighlightScrollTarget: with both ids known, the 50% example for verses at
     * 900 and 1100 gives 1100 - 200 * 50 / 100 = 1000 unscaled, scrolled to 1000 * 1.5 = 1500.
     * With only one id the verse is put a tenth of the viewport below the top. While positions are
     * loading nothing happens, so a target that arrives then is dropped, not queued.
     */
    public void scrollToPosition(ScrollTarget target) {
        if (target != null && hasWebView()) {
            if (target.isAtTop()) {
                getWebView().scrollToY(0, true);
            } else {
                if (versePositions == null || versePositionsStale) {
                    loadVersePositions();
                }
                if (versePositions != null && !versePositionsLoading) {
                    int scrollYPosition = -1;

                    int viewportHeight = computeViewportHeight();
                    String topVerseId = target.getPreviousVerseId();
                    String bottomVerseId = target.getVerseId();
                    // Ids that are not verse ids, such as an empty previous verse, count as
                    // absent; negative positions count as not found.
                    boolean sectionStart = StringUtils.isVerseId(target.getPreviousVerseId());
                    boolean sectionEnd = StringUtils.isVerseId(target.getVerseId());
                    if (sectionStart && sectionEnd) {
                        int firstPosition = versePositions.getPosition(topVerseId);
                        int secondPosition = versePositions.getPosition(bottomVerseId);
                        if (firstPosition >= 0 && secondPosition >= 0) {
                            int lengthOfSection = secondPosition - firstPosition;
                            int sectionOffset = lengthOfSection * target.getOffsetPercent() / 100;
                            secondPosition = Math.max(0, secondPosition - sectionOffset);

                            // adjust to a scaled position
                            scrollYPosition = (int) (secondPosition * pageScale);
                        }
                    } else if (!sectionStart && sectionEnd) {
                        int secondPosition = versePositions.getPosition(bottomVerseId);
                        if (secondPosition >= 0) {
                            scrollYPosition = (int) (secondPosition * pageScale) - (int)(viewportHeight * .10);
                        }
                    } else if (sectionStart) {
                        int firstPosition = versePositions.getPosition(topVerseId);
                        if (firstPosition >= 0) {
                            scrollYPosition = (int) (firstPosition * pageScale) - (int)(viewportHeight * .10);
                        }
                    }

                    if (scrollYPosition >= 0) {
                        getWebView().scrollToY(scrollYPosition, true);
                    }
                }
            }
        }
    }

    /**
     * Makes isRecentlyScrolled false until the next touch, so the scroll changes that follow are
     * not reported.
     */
    public void resetScrollTime() {
        lastScrollTime = 0;
    }

    /**
     * Takes effect at the next refreshPage; onCreateView also reads a tab-index argument into this
     * field.
     */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public BookCollection getCurrentCollection() {
        BookCollection collection = getLibrary().getBookCollection(collectionId);
        if (collection == null) {
            collection = getLibrary().getMainBookCollection();
        }
        return collection;
    }

    /**
     * Returns null until the library is loaded; a book that is not loaded yet is loaded here on
     * first access, so this call can do that work.
     */
    public Book getCurrentBook() {
        if (isLibraryLoaded()) {
            BookCollection collection = getCurrentCollection();
            if (collection != null) {
                Book book = collection.getBook(getBookId());
                if (book != null && !book.isLoaded()) {
                    getLibraryManager().loadBook(collection, book);
                }
                return book;
            }
        }
        return null;
    }

    private boolean isBloomPlayerBook() {
        Book book = getCurrentBook();
        return book != null && book.isBloomBook();
    }

    /**
     * Player books are set up with the interface named ParentProxy, all other books with
     * JsInterface.
     */
    private String getJsInterfaceName() {
        return isBloomPlayerBook() ? "ParentProxy" : "JsInterface";
    }

    /**
     * Points the bundled player page at the book's file in the assets, with spaces in that path
     * written as %20. The app bar options always apply, a back button is added when the library
     * asks for one, and independent=false is added when the player feature is not independent.
     */
    private String buildBloomPlayerUrl(Book book) {
        String bookUrl = ("file:///android_asset/books/" + getCurrentCollection().getId() + "/" + book.getId() + "/" + book.getFilename()).replace(" ", "%20");
        boolean showBackButton = getLibrary().showBloomBackButton();
        String options = "&allowToggleAppBar=true&initiallyShowAppBar=false&hideFullScreenButton=true&host=readerapp";
        if (showBackButton) {
            options = options + "&showBackButton=true";
        }
        return "file:///android_asset/bloom-player/bloomplayer.htm?url=" + bookUrl
            + (!getLibrary().getFeatures().getBloomPlayer().isIndependent() ? options + "&independent=false" : options);
    }

    /**
     * Parses the JSON message and switches on messageType: four types are ignored,
     * reportBookProperties sets the orientation rule, backButtonClicked runs the activity's back
     * handling on the UI thread, logError logs the page's message, and anything else is logged as
     * unexpected.
     */
    public void handleBloomPlayerMessage(String message) {
        log("Bloom Player Message: " + message);
        JsonObject json = new JsonParser().parse(message);
        String messageType = json.getString("messageType");
        String logMessage;
        String logTag;
        switch (messageType) {
            case "sendAnalytics":
            case "hideNavBar":
            case "showNavBar":
            case "updateBookProgressReport":
                return;
            case "reportBookProperties":
                applyBookProperties(json);
                return;
            case "backButtonClicked":
                getReaderActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getReaderActivity().handleBack();
                    }
                });
                return;
            case "logError":
                logMessage = json.getString("message");
                logTag = "Error message received";
                break;
            default:
                logMessage = "Unexpected message: " + messageType;
                logTag = "receiveMessage";
                break;
        }
        Log.e(logTag, logMessage);
    }

    /**
     * canRotate takes precedence over landscape: a rotatable book unlocks rotation, otherwise the
     * orientation is locked to landscape or portrait.
     */
    private void applyBookProperties(JsonObject json) {
        JsonObject params = json.getObject("params");
        boolean canRotate = params.getBoolean("canRotate");
        boolean landscape = params.getBoolean("landscape");
        if (canRotate) {
            allowRotation();
        } else if (landscape) {
            lockLandscape();
        } else {
            lockPortrait();
        }
    }

    /**
     * Stores only the top, as an integer parsed from the string the page passed, into the index
     * loadSectionHeadingPositions created.
     */
    public void recordSectionHeading(String id, String top, String bottom)
    {
        sectionHeadingPositions.add(id, StringUtils.parseFirstInt(top));
    }

    /**
     * Continuation elements, whose ids contain '+', are skipped; the scroll and color scripts find
     * them from the main id. Verse ids are stored with their suffix stripped and only the first
     * part recorded, so a verse split into parts is indexed where it starts. Other ids are stored
     * as they come.
     */
    public void recordVersePosition(String id, String top, String bottom)
    {
        if (!id.contains("+")) {
            int topPosition = StringUtils.parseFirstInt(top);
            String positionId = id;
            if (StringUtils.isVerseId(id)) {
                positionId = StringUtils.stripVerseSuffix(id);

                // keep the first position recorded for the verse
                if (versePositions.contains(positionId)) {
                    return;
                }
            }
            versePositions.add(positionId, topPosition);
        }
    }

    public void logDebug(String message)
    {
        Log.d("ChapterFragment", message);
    }

    /**
     * Receives the page selection with the mode it was asked for and posts the matching action to
     * the UI thread: look-up hands the text to the listener with no reference or title, share adds
     * the footer and opens sharing, and copy puts it on the clipboard with a message. Unknown
     * modes and a fragment without an activity do nothing.
     */
    public void handleSelectedText(final String text, final int mode) {
        Log.i("Selected Text", text);

        Activity activity = getActivity();
        if (activity != null) {
            Runnable runnable;
            switch (mode) {
                case LOOK_UP_TEXT:
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            selectedTextListener.onTextShareRequested(null, text, "");
                        }
                    };
                    break;

                case SHARE_TEXT:
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            String verseText = appendShareFooter(text);
                            shareText(verseText);
                        }
                    };
                    break;

                case COPY_TEXT:
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            copyToClipboard(getActivity(), text);
                            String message = getLocalizedString("Text_Copied");
                            showMessage(message, -1);
                        }
                    };
                    break;

                default:
                    return;
            }
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Called once the page has sent all verse positions; until then the index is treated as
     * incomplete.
     */
    public void markVersePositionsUpdated()
    {
        versePositionsLoading = false;
    }

    /**
     * Takes page coordinates of a verse and scrolls only when it is not comfortably visible,
     * including the heading before it when both fit in the viewport. Example: top 800 and bottom
     * 850 at scale 2 give 1600 to 1700; a heading at 750 gives 1500, and 1700 - 1500 is under a
     * 1000 pixel viewport, so the target top is 1500. At scroll 0 the bottom 1700 is past 1000 -
     * 100, so it scrolls to 1500, smoothly because 1500 is under two viewports.
     */
    public void scrollToYPos(String top, String bottom) {
        if (hasWebView()) {
            int topPosition = StringUtils.parseFirstInt(top);
            int bottomPosition = StringUtils.parseFirstInt(bottom);
            int yTop = (int) (topPosition * pageScale);
            int yBottom = (int) (bottomPosition * pageScale);
            int elementHeight = yBottom - yTop;
            int viewportHeight = computeViewportHeight();
            int currentScrollY = getWebView().getScrollYPosition();
            int viewportBottom = currentScrollY + viewportHeight;
            int headingTop = (int) (sectionHeadingPositions.getPositionBefore(topPosition) * pageScale);

            // include the section heading if it fits on the screen with the element
            boolean includeHeading = yBottom - headingTop < viewportHeight;
            if (includeHeading) {
                yTop = headingTop;
            }
            double margin = viewportHeight * 0.1;
            if (yBottom > viewportBottom - margin || yTop < currentScrollY) {
                // A verse less than half the viewport tall, shown without its heading, gets a
                // tenth of the viewport of space above it, never going below 0.
                if (elementHeight * 2 < viewportHeight && !includeHeading) {
                    yTop = Math.max(yTop - (int) margin, 0);
                }
                int distance = Math.abs(currentScrollY - yTop);
                boolean smoothScroll = scrollMode == 2 || distance < viewportHeight * 2;
                getWebView().scrollToY(yTop, smoothScroll);
            }
        }
    }

    public void showJsMessage(Context context, String message) {
        showAlert(message);
    }

    @Override
    public void b(d.b.a.d_2 transition) {

    }

    @Override
    public void c(d.b.a.d_2 transition) {
        if (topZoomImageView != null) {
            topZoomImageView.pauseZoom();
        }
    }

    public void stopImageAnimation() {
        if (topZoomImageView != null) {
            topZoomImageView.g();
        }
    }

    public void resumeImageAnimation() {
        if (topZoomImageView != null) {
            topZoomImageView.resumeZoom();
        }
    }

    public void pauseImageAnimation() {
        if (topZoomImageView != null) {
            topZoomImageView.pauseZoom();
        }
    }

    /**
     * Only the first selected element decides whether an annotated element is selected, and an
     * annotation of any type on it counts. The listener's answer is returned, and selectElement
     * uses it to keep or undo the selection.
     */
    private boolean updateSelectionButtonState() {
        boolean isBookmarkSelected = false;
        if (!selectedElements.isEmpty()) {
            SelectedElement element = selectedElements.get(0);
            ArrayList<Annotation> annotations = currentChapter.getAnnotations().findByElementId(element.getId());
            isBookmarkSelected = (annotations != null && !annotations.isEmpty());
        }

        return selectedTextListener.canHighlightSelection(getCurrentCollection(), isBookmarkSelected);
    }

    /**
     * Acts on the first selected element: adds a bookmark when it has none, and otherwise removes
     * it from the page by its index and drops the element's bookmarks through removeByType. The
     * page gets the bookmark's index in the content's annotation list, which B- links use, and the
     * cached content is cleared so the next build shows the change. The listener's selection is
     * cleared 200 ms later.
     */
    public void toggleBookmark() {
        if (!selectedElements.isEmpty()) {
            SelectedElement element = selectedElements.get(0);
            String elementId = element.getId();
            ArrayList<Annotation> annotations = currentChapter.getAnnotations().findByElementId(elementId);
            // The element's bookmark, if it has one among its annotations. The bookmark's index in
            // the content list is passed to the page, so "B-" links can find it.
            Annotation bookmark = null;
            if (annotations != null) {
                for (Annotation annotation : annotations) {
                    if (annotation.getType() == AnnotationType.BOOKMARK) {
                        bookmark = annotation;
                    }
                }
            }
            if (bookmark == null) {
                new AnnotationCreator(getLibrary()).prepare(currentChapter, selectedElements);
                bookmark = currentChapter.addBookmark(element, null, IdGenerator.generate());
                runScript("addBookmark('" + elementId + "', " + getChapterContent().addAnnotation(bookmark) + ")");
                saveAnnotation(bookmark);
            } else {
                int indexOf = getChapterContent().getAnnotations().indexOf(bookmark);
                if (indexOf >= 0) {
                    runScript("removeBookmark(" + indexOf + ")");
                }
                removeAnnotations(currentChapter.getAnnotations().removeByType(AnnotationType.BOOKMARK, elementId));
            }
            currentChapter.clearCachedContent();
            updateSelectionButtonState();
            clearAllSelections();
            uiHandler.postDelayed(clearSelectionRunnable, 200);
        }
    }

    private int getPageIndex()
    {
        return pageIndex;
    }

    public void invalidateVideoView() {
        if (topZoomImageView != null) {
            topZoomImageView.postInvalidateDelayed(50);
        }
    }

    /**
     * Recomputes the layout of the current top image from its own drawable through sizeImageView.
     */
    public void resizeTopImage() {
        if (hasActiveImage()) {
            Drawable drawable = getTopImageView().getDrawable();
            sizeImageView(getTopImageView(), drawable);
            getTopImageView().requestLayout();
        }
    }

    private ImageView getTopImageView() {
        return topZoomImageView == null ? topImageView : topZoomImageView;
    }

    public boolean hasSelection() {
        return (selectedElements != null && !selectedElements.isEmpty());
    }

    public SelectedElements getSelectedElements() {
        return selectedElements;
    }

    /**
     * Null when nothing is selected; otherwise the reference of the selection, built by the
     * library manager's HTML builder.
     */
    public Project getShareContent() {
        return hasSelection() ? getLibraryManager().getHtmlBuilder().getSelectedReference(getCurrentCollection(), getBook(), getChapter(), getSelectedElements()) : null;
    }

    public void pausePlayback() {
        pauseWebView();
    }

    private String getHighlightColor() {
        return getSettings().getStyleValue("highlighting", "background-color");
    }

    /**
     * Turns a verse number or id into this chapter's element id; without a chapter, as on an
     * introduction page, the id is used unchanged.
     */
    private String localizeVerseId(String verseId) {
        return currentChapter != null ? currentChapter.getVerseElementId(verseId) : verseId;
    }

    /**
     * Borders need border images in the settings, the library's approval for this book and chapter
     * (the introduction when no chapter resolves), and the border-enabled feature, which defaults
     * to on.
     */
    private boolean hasBorderLayout() {
        boolean showBorder;
        if (getSettings().hasBorderImages()) {
            Chapter chapter = currentChapter;
            if (chapter == null) {
                chapter = getCurrentChapter();
            }
            Chapter borderChapter = chapter == null && getCurrentBook() != null ? getCurrentBook().getIntroductionChapter() : chapter;
            showBorder = getLibrary().showBorder(getCurrentBook(), borderChapter);
        } else {
            showBorder = false;
        }
        return showBorder && getSettings().getFeatures().getBoolean("border-enabled", true);
    }

    /**
     * True only for slideshow books in immersive mode; reloadLayout then builds no web view, and
     * sizeImageView fits the picture to the pane.
     */
    private boolean isAudioOnlyMode()
    {
        return isImmersiveMode() && Book.isSlideshowBook(getCurrentBook());
    }

    private boolean isPinchZoomEnabled() {
        return hasFeature("pinch-zoom");
    }

    private void searchForAudio() {
        Book book = getCurrentBook();
        // Searches at most once per book, because the property is set before the task runs. Only
        // when the book has a source that can be searched.
        if (book.hasAudio() && !book.getProperties().getBoolean("searched-for-audio", false)
            && (book.hasAudioSource(MediaSourceType.FCBH) || book.hasAudioSource(MediaSourceType.DOWNLOAD) || book.hasAudioSource(MediaSourceType.FOLDER))) {
            book.getProperties().setBoolean("searched-for-audio", true);
            if (getAudioHelper() != null) {
                AudioSearchTask searchTask = new AudioSearchTask();
                searchTask.setAudioHelper(getAudioHelper());
                searchTask.setLibrary(getLibrary());
                searchTask.setBook(book);
                searchTask.execute();
            }
        }
    }

    /**
     * Puts the chapter's image, or else the book's, at the top of the content layout, first
     * removing the previous top image view.
     */
    private void loadTopImage() {
        String imagePath = getTopImagePath();
        if (StringUtils.isNotEmpty(imagePath)) {
            LinearLayout rootLayout = rootView.findViewById(R.id.viewPagerCards);
            // a page shown again replaces its picture
            rootLayout.removeView(getTopImageView());
            try {
                Drawable drawable = getImageLoader().loadDrawable(imagePath);
                if (drawable != null) {
                    Chapter chapter = (currentChapter != null) ? currentChapter : getCurrentChapter();
                    // These stored sizes are what KenBurnsGenerator divides by when it maps
                    // regions to the screen, so they are set before setupKenBurns creates the
                    // generator.
                    if (chapter != null && chapter.hasKenBurns()) {
                        // Store the image size scaled by the screen density
                        float density = getResources().getDisplayMetrics().density;
                        int imageWidth = (int) (drawable.getIntrinsicWidth() * density);
                        int imageHeight = (int) (drawable.getIntrinsicHeight() * density);
                        chapter.getKenBurnsSettings().setImageWidth(imageWidth);
                        chapter.getKenBurnsSettings().setImageHeight(imageHeight);
                    }

                    // Pan and zoom needs Ken Burns settings on the chapter and a scale mode other
                    // than NONE; otherwise the picture is static.
                    boolean kenBurnsEnabled = chapter != null && chapter.hasKenBurns() && chapter.getKenBurnsSettings().getScaleMode() != ImageScaleMode.NONE;
                    if (kenBurnsEnabled) {
                        topZoomImageView = createTopZoomImageView(drawable);
                        rootLayout.addView(topZoomImageView, 0);
                        setupKenBurns(chapter);
                        // the picture moves on with its own chapter's audio that plays on
                        if (getAudioHelper().isPlaying() && getAudioHelper().getChapter() == chapter) {
                            resumeImageAnimation();
                        }
                    } else {
                        topImageView = createTopImageView(drawable);
                        rootLayout.addView(topImageView, 0);
                    }
                }

                int backgroundColor;
                // In audio-only mode the area around the picture is black; otherwise it takes the
                // page background.
                if (isAudioOnlyMode()) {
                    backgroundColor = Color.BLACK;
                } else {
                    backgroundColor = getPageBackgroundColor();
                }
                rootView.setBackgroundColor(backgroundColor);
                rootLayout.setBackgroundColor(backgroundColor);
            } catch (IOException e) {
                Log.e("Images", "Failed to load top image: " + e.getMessage());
            } catch (OutOfMemoryError err) {
                // An image too large for memory is logged, and the page goes on without it.
                Log.e("Images", "Out of memory error loading image '" + imagePath + "'");
            }
        }
    }

    /**
     * Normal pages use computeTopImageBounds, with 4 pixel side margins for a full-width image or
     * equal margins that center a narrower one, e.g. (1080 - 648) / 2 = 216. The top margin is 16
     * dp for books with a large top margin and 4 dp otherwise.
     */
    private void sizeImageView(ImageView imageView, Drawable drawable)
    {
        if (!isAudioOnlyMode()) {
            Rect bounds = computeTopImageBounds(drawable);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(bounds.width(), bounds.height());
            int horizontalMargins;
            if (bounds.width() == ViewGroup.LayoutParams.MATCH_PARENT) {
                horizontalMargins = 4;
            } else {
                // center the image
                horizontalMargins = (getScreenWidth() - bounds.width()) / 2;
            }
            imageParams.setMargins(horizontalMargins, getCurrentBook().hasLargeTopMargin() ? dpToPx(16) : dpToPx(4), horizontalMargins, 8);
            imageView.setLayoutParams(imageParams);
        } else {
            // fit the image into the available space, keeping its aspect ratio
            int videoHeight = getScreenHeight();
            int videoWidth = getScreenWidth();

            if (isStackedLayout()) {
                videoHeight -= getOtherPaneHeight();
            } else {
                videoWidth = getPaneWidth();
            }

            if (hasActionBar()) {
                videoHeight -= getActionBarHeight();
            }

            float videoScale = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            int newVideoWidth = (int) (videoHeight * videoScale);
            int horizontalMargins;
            if (newVideoWidth > videoWidth) {
                // The scaled image is too wide, so shrink the height to fit the width
                videoHeight = (int) (videoWidth / videoScale);
                horizontalMargins = 0;
            } else {
                // center the image
                horizontalMargins = (videoWidth - newVideoWidth) / 2;
                videoWidth = newVideoWidth;
            }
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(videoWidth, videoHeight);
            imageParams.setMargins(horizontalMargins, 4, horizontalMargins, 4);
            imageView.setLayoutParams(imageParams);
        }
    }

    /**
     * The generator runs for the page's duration, and the fragment registers itself to receive the
     * transition's events.
     */
    private void setupKenBurns(Chapter chapter)
    {
        if (chapter.hasKenBurns()) {
            long pageDuration = getPageDuration(chapter);
            KenBurnsGenerator kenBurnsGenerator = new KenBurnsGenerator(chapter.getKenBurnsSettings(), pageDuration);
            topZoomImageView.setTransitionGenerator(kenBurnsGenerator);
            topZoomImageView.setTransitionListener(this);
        }
    }

    /**
     * Duration of one pan and zoom pass. Books with synced audio load the chapter's timings and
     * use the phrase duration for this chapter number; other books use the chapter audio's
     * duration, or for video the media duration when it is positive. Without any of these, or with
     * a phrase or video duration that is not positive, 5000 is used.
     */
    private long getPageDuration(Chapter chapter)
    {
        long duration = 5000;

        if (Book.hasSyncedAudio(getCurrentBook())) {
            ChapterAudio chapterAudio = getCurrentBook().getChapterAudio(chapter);
            if (chapterAudio != null) {
                getAudioHelper().loadTimings(getCurrentBook(), chapter);
                PhraseList phrases = chapterAudio.getPhrases();
                if (phrases != null) {
                    int phraseDuration = phrases.getDuration(chapter.getNumber());
                    if (phraseDuration > 0) {
                        duration = phraseDuration;
                    }
                }
            }
        } else {
            ChapterAudio chapterAudio = chapter.getAudio();
            if (chapterAudio != null) {
                if (!chapterAudio.isVideo()) {
                    duration = chapterAudio.getDuration();
                } else {
                    long videoDuration = chapterAudio.getMedia().getDuration();
                    if (videoDuration > 0) {
                        duration = videoDuration;
                    }
                }
            }
        }

        return duration;
    }

    /**
     * A new web view is made on each call. Inside a border row it takes the width left by the side
     * borders; otherwise it fills the content layout, with a 12 pixel gap toward the other pane in
     * two-pane portrait mode.
     */
    private void addWebViewToLayout(LinearLayout layout, boolean borderedContent)
    {
        webView = createWebView();
        webView.setAllowFullScreen(hasFeature("video-allow-fullscreen"));
        int backgroundColor = getPageBackgroundColor();
        webView.setBackgroundColor(backgroundColor);
        LinearLayout.LayoutParams webViewParams;
        if (borderedContent) {
            webViewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        } else {
            webViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (getSettings().getLayoutMode() == LayoutMode.TWO_PANE && isPortrait()) {
                // leave a gap between the two panes
                if (paneIndex == 0) {
                    webViewParams.setMargins(0, 0, 0, 12);
                } else {
                    webViewParams.setMargins(0, 12, 0, 0);
                }
            }
        }
        webView.setLayoutParams(webViewParams);
        layout.addView(webView);
    }

    /**
     * Connects the web view to this fragment: clicked links go to handleMessageUrl, a finished
     * load to handlePageLoaded, readiness to any pending verse scroll, and scroll changes to
     * saveScrollPosition.
     */
    private void setupWebView(ContentWebView webView, String interfaceName)
    {
        // Enable the Javascript interface
        Object jsInterface = createJsInterface();
        webView.setup(new WebViewListener() {
            @Override
            public void onLinkClicked(String url) {
                handleMessageUrl(url);
            }

            @Override
            public void onPageLoaded() {
                handlePageLoaded();
            }

            @Override
            public void onReadyToScroll() {
                if (hasPendingScroll()) {
                    scrollToVerse(pendingScrollVerse);
                }
            }

            @Override
            public void onScrollChanged() {
                saveScrollPosition();
            }
        }, getActivity(), jsInterface, interfaceName);
    }

    /**
     * The chapter's image takes precedence over the book's; the file name is turned into a library
     * image path for this collection and book, and null or empty means no top image.
     */
    private String getTopImagePath()
    {
        String path = null;

        if (currentChapter != null && currentChapter.hasImage()) {
            path = currentChapter.getImageFilename();
        } else if (getCurrentBook().hasImage()) {
            path = getCurrentBook().getImageFilename();
        }

        if (StringUtils.isNotEmpty(path)) {
            path = getLibrary().getImagePath(path, getCurrentCollection(), getCurrentBook());
        }

        return path;
    }

    /**
     * setupGestureDetectors runs before the touch listener is set because the listener calls
     * gestureDetector without a null check; long press depends on allowLongPressSelect, and
     * finishSetup comes last.
     */
    private void setupWebViewLayout()
    {
        ContentWebView webView = getWebView();

        setupWebView(webView, getJsInterfaceName());

        webView.setBackgroundColor(getPageBackgroundColor());
        webView.applySettings();

        setupGestureDetectors();

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch feeds the pinch detector, when pinch zoom is on, and the tap
                // detector, then stamps lastScrollTime, which isRecentlyScrolled uses to tell the
                // user's scrolls from those made by code.
                if (scaleGestureDetector != null) {
                    scaleGestureDetector.onTouchEvent(event);
                }
                boolean result = gestureDetector.onTouchEvent(event);

                // track when the page was last touched
                lastScrollTime = System.currentTimeMillis();

                return result;
            }
        });

        if (allowLongPressSelect()) {
            webView.enableLongPress();
        }
        webView.finishSetup();
    }

    /**
     * Double taps go straight to the listener; single taps only once confirmed not to start a
     * double tap, and not right after a link was followed.
     */
    private void setupGestureDetectors()
    {
        // Detect double taps as well as single taps
        gestureDetector = new GestureDetector(getActivity(), this);
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                screenTapListener.onScreenDoubleTap();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!ignoreNextTap) {
                    screenTapListener.onScreenTap();
                }
                // Cleared whether or not the tap was suppressed, so one link press hides exactly
                // one tap.
                ignoreNextTap = false;
                return false;
            }
        });

        // use pinch to zoom only if it is enabled in configuration settings
        if (isPinchZoomEnabled()) {
            scaleGestureDetector = new ScaleGestureDetector(getActivity(), new ChapterFragment.PinchZoomListener());
        }
    }

    /**
     * Finds and colors the editor, attaches a helper and a watcher that reports each edit to the
     * text change listener, and loads the body typeface before loadPageContent, which applies it.
     */
    private void setupEditor() {
        textEditor = rootView.findViewById(R.id.sourceTextEditor);
        colorEditor(getPageBackgroundColor());

        editorHelper = new TextEditorHelper(textEditor);
        textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {
                textChangeListener.onTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
            }
        });

        // Switch the font for the body of the text box so the content appears correctly
        FontManager fontManager = FontManager.INSTANCE;
        bodyTypeface = fontManager.getTypeface(getApp(), getLibrary(), "body");

        loadPageContent();
    }

    /**
     * Visible page height: the web view's measured height less the part under the toolbar, e.g.
     * 1200 - 200 = 1000.
     */
    private int computeViewportHeight() {
        return getWebView().getMeasuredHeight() - getToolbarHeight();
    }

    private boolean hasPendingScroll() {
        return StringUtils.isNotEmpty(pendingScrollVerse);
    }

    /**
     * Only the page matching the library's selected chapter goes on: pane 0 compares chapter
     * objects, pane 1 compares chapter numbers with 0 for an introduction or missing chapter, and
     * any other pane never matches. That page resumes its web view, reports the load, scrolls to
     * the saved or pending verse, starts an audio search and plays the question audio of an
     * unfinished quiz.
     */
    private void handlePageLoaded() {
        updateViewState();
        Log.i("App", "Page loaded: " + new Project(collectionId, bookId, currentChapter != null ? currentChapter.getNumber() : 0).toDisplayString());
        boolean isCurrentPage;
        if (paneIndex == 0) {
            isCurrentPage = currentChapter == getLibrary().getSelectedChapter();
        } else if (paneIndex != 1) {
            isCurrentPage = false;
        } else {
            int chapterNumber = currentChapter != null ? currentChapter.getNumber() : 0;
            int selectedNumber = getLibrary().getSelectedChapter() != null ? getLibrary().getSelectedChapter().getNumber() : 0;
            isCurrentPage = chapterNumber == selectedNumber;
        }
        if (isCurrentPage) {
            resumeWebView();
            pageLoadedListener.onPageLoaded();
            // A position saved with the instance state takes priority over the library's pending
            // verse.
            String verseId = savedPositionId;
            if (verseId == null) {
                verseId = getLibrary().getPendingVerseId();
            }
            if (StringUtils.isNotEmpty(verseId)) {
                String localVerseId = localizeVerseId(verseId);
                log("Scroll to verse: " + localVerseId);
                log("Verse highlighting: " + StringUtils.booleanToString(getSettings().isVerseHighlighting()));
                // Highlighting runs once, since the flag is turned off after use, and the verse
                // then fades from the highlight color to the settings' end color when a highlight
                // color is set.
                if (getSettings().isVerseHighlighting()) {
                    String highlightColor = getHighlightColor();
                    highlightAndScrollVerse(localVerseId, highlightColor, 1, true);
                    getSettings().setVerseHighlighting(false);
                    if (StringUtils.isNotEmpty(highlightColor)) {
                        fadeVerse(localVerseId, highlightColor, getSettings().getHighlightEndColor(), "");
                    }
                } else {
                    scrollToVerse(localVerseId);
                }
            }
            searchForAudio();
            if (Book.isQuizBook(getCurrentBook()) && !getCurrentBook().getQuiz().isFinished()) {
                playQuizQuestionAudio();
            }
        }
    }

    /**
     * The arguments are read back in onCreateView, and each instance gets a new id from
     * FragmentIds.
     */
    public static ChapterFragment newInstance(String bookId, String bookCollectionId, int pageIndex, int paneIndex) {
        ChapterFragment fragment = new ChapterFragment();
        Bundle args = new Bundle();
        args.putInt("fragment-id", FragmentIds.nextId());
        args.putString("book-id", bookId);
        args.putString("book-collection-id", bookCollectionId);
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        args.putInt(ARG_PANE_INDEX, paneIndex);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only slideshow books rebuild their layout here; other pages keep theirs across configuration
     * changes.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("Configuration", "Configuration changed");

        if (Book.isSlideshowBook(getCurrentBook())) {
            // change the layout to match the new screen size
            reloadLayout();
        }
    }

    /**
     * Each listener is the activity itself cast to the interface; a missing one throws
     * ClassCastException naming it, so the activity must implement all ten.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            screenTapListener = (ScreenTapListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnScreenTapListener");
        }

        try {
            scrollPositionListener = (ScrollPositionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnScrollPositionChangedListener");
        }

        try {
            pageLoadedListener = (PageLoadedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnPageLoadedListener");
        }

        try {
            fontSizeListener = (FontSizeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnFontSizeChangedListener");
        }

        try {
            textChangeListener = (TextChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnTextChangedListener");
        }

        try {
            popupLinkListener = (LinkHandler.PopupLinkListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnPopupLinkListener");
        }

        try {
            verseSelectedListener = (VerseSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnVerseSelectedListener");
        }

        try {
            audioEventListener = (AudioEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnAudioEventListener");
        }

        try {
            layoutListener = (LayoutListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnLayoutListener");
        }

        try {
            selectedTextListener = (SelectedTextListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnSelectedTextListener");
        }
    }

    /**
     * Reads the arguments, restores saved state, inflates the view and builds either the editor or
     * the web layout. The editor opens only in editor mode and only on the page showing the
     * selected chapter, and nothing is built while the library is not loaded.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        initBase();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.bookId = bundle.getString("book-id");
            this.collectionId = bundle.getString("book-collection-id");
            this.pageIndex = bundle.getInt(ARG_PAGE_INDEX, 0);
            this.paneIndex = bundle.getInt(ARG_PANE_INDEX, 0);
            // tab-index is read when present and defaults to 0, the book itself.
            this.tabIndex = bundle.getInt("tab-index", 0);
        }

        initState();
        log("onCreateView");

        // Set up the persisted state for the fragment
        selectedElements = new SelectedElements();
        if (savedInstanceState != null) {
            savedPositionId = savedInstanceState.getString(STATE_POSITION_ID);
            textHidden = savedInstanceState.getBoolean(STATE_TEXT_HIDDEN);
            quizQuestionIndex = savedInstanceState.getInt(STATE_QUIZ_QUESTION_INDEX, 0);
        }

        rootView = inflater.inflate(R.layout.activity_reader_tab, container, false);
        viewSwitcher = rootView.findViewById(R.id.viewSwitcher);
        if (isLibraryLoaded()) {
            if (getLibrary().isEditorMode() && library.getSelectedChapter() == getCurrentChapter()) {
                showTextEditor();
            } else {
                reloadLayout();
            }
        }

        scrollRetryRunnable = new Runnable() {
            @Override
            public void run() {
                scrollToVerse(pendingScrollVerse);
            }
        };
        clearSelectionRunnable = new Runnable() {
            @Override
            public void run() {
                clearSelection();
            }
        };

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The web view is released before the view hierarchy is destroyed.
     */
    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    /**
     * Updates the view state, pauses the web view and tells a player book to pause; onResume
     * undoes the last two.
     */
    @Override
    public void onPause() {
        log("onPause");
        updateViewState();
        pausePlayback();
        sendPauseMessage();
        super.onPause();
    }

    /**
     * Saves the reading position only when one is found, along with the hidden-text flag and the
     * quiz question index.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        saveReadingPosition(outState);
        outState.putBoolean(STATE_TEXT_HIDDEN, isTextHidden());
        outState.putInt(STATE_QUIZ_QUESTION_INDEX, quizQuestionIndex);
    }

    @Override
    public void onResume() {
        log("onResume");

        super.onResume();
        resumeWebView();
        sendResumeMessage();
    }

    /**
     * A page that becomes visible catches up with any font size change made while it was off
     * screen.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            syncFontSize();
        }
    }

    /**
     * Rebuilds the content from scratch: the old views and web view go, and unless in audio-only
     * mode, border rows or a plain web view, the viewer button and the web view setup are added;
     * refreshPage then loads the content in every case.
     */
    private void reloadLayout() {
        FrameLayout rootLayout = rootView.findViewById(R.id.chapterFrame);
        LinearLayout contentLayout = rootView.findViewById(R.id.viewPagerCards);
        detachViews(rootLayout, contentLayout);

        if (!isAudioOnlyMode()) {
            if (hasBorderLayout()) {
                addTopBorderRow(contentLayout);
                addCenterBorderRow(contentLayout);
                addBottomBorderRow(contentLayout);
            } else {
                addWebViewToLayout(contentLayout, false);
            }
            addViewerButton(rootLayout);
            setupWebViewLayout();
        }

        refreshPage();
    }
}
