/*
 * Hosts one or two ChapterFragment panes, each bound to a BookCollection through arrays indexed
 * like PANES, and acts on what those pages report. onCreate loads the library and audio, then
 * either shows the remembered or selected book or, after recreation, picks up the restored
 * fragments and the saved collection ids. The menu, the book list, links and collection switching
 * all end in showChapter, which maps the chapter onto a page of pages() and rebuilds each used
 * pane through showPane. activePane chooses the fragment that menu items and selection callbacks
 * act on.
 */
package org.renvaren.app.android.scripture.reader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core.shared.feature.main.PlaybackHooks;
import f.a.a.a.a.audio.AudioPlayer;
import f.a.a.a.a.connectivity.ColorUtils;
import f.a.a.a.a.connectivity.InternetCheck;
import lib.app.core.base.common.media.VideoItem;
import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.annotations.Annotation;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.BookCollection;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.ChapterContent;
import lib.app.core.base.scripture.model.Library;
import lib.app.core.base.scripture.model.Project;
import lib.app.core.base.scripture.positions.ScrollTarget;
import lib.app.core.base.scripture.positions.SelectedElements;
import lib.app.core.base.scripture.render.LayoutMode;

import org.json.JSONException;
import org.renvaren.app.android.common.components.FontSizeListener;
import org.renvaren.app.android.common.components.ScreenTapListener;
import org.renvaren.app.android.common.components.TextChangeListener;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderApp;
import org.renvaren.app.android.scripture.audio.AudioEventListener;
import org.renvaren.app.android.scripture.audio.AudioHelper;
import org.renvaren.app.android.scripture.audio.AudioMode;
import org.renvaren.app.android.scripture.ui.layout.LayoutListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The reader: shows the selected book's page in a ChapterFragment (two panes in two-pane
 * layout) and does what the pages ask.
 */
public class ReaderActivity extends Activity implements ScreenTapListener, ChapterFragment.ScrollPositionListener,
    ChapterFragment.PageLoadedListener, FontSizeListener, TextChangeListener, LinkHandler.PopupLinkListener,
    ChapterFragment.VerseSelectedListener, AudioEventListener, LayoutListener, ChapterFragment.SelectedTextListener {
    /**
     * Layout ids of the pane containers; a pane number indexes this array and fragments,
     * paneCollections and relatedTabs, so all four stay the same length.
     */
    private static final int[] PANES = {R.id.pane1, R.id.pane2};
    private static final String STATE_PANE_COLLECTIONS = "pane-collections";

    /**
     * An entry stays null until showPane builds that pane or onCreate finds a restored one;
     * eachPane skips nulls.
     */
    private final ChapterFragment[] fragments = new ChapterFragment[PANES.length];
    /**
     * A null entry marks an unused pane, which showChapter skips; the second entry is set only in
     * two-pane layout or from a saved id.
     */
    private final BookCollection[] paneCollections = new BookCollection[PANES.length];
    private ReaderApp app;
    private Library library;
    private AudioHelper audioHelper;
    private AudioPlayer soundPlayer;
    /**
     * Changed by a touch inside a pane or by onPaneSelected.
     */
    private int activePane = 0;
    private boolean immersiveMode = false;
    private boolean textEdited = false;
    /**
     * Per pane, the related-book tab shown: reset to 0 by showPane, then stepped by the
     * relatedBook item.
     */
    private final int[] relatedTabs = new int[PANES.length];
    /**
     * Body line height in percent, cycled through 100, 150 and 200 by the lineSpacing item.
     */
    private int lineHeight;
    /**
     * Colour for new highlights: read from the theme, replaced by onAnnotationColorChanged until
     * the theme changes again.
     */
    private int highlightColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        app = (ReaderApp) getApplication();
        try {
            // Everything below needs library, so a failure ends the activity before audio or panes
            // are set up, and onDestroy then finds audioHelper null.
            library = app.getLibraryManager().loadLibrary();
        } catch (IOException | JSONException e) {
            Log.e("ReaderActivity", "Cannot read the app's configuration: " + e.getMessage());
            finish();
            return;
        }
        audioHelper = new AudioHelper(app);
        audioHelper.setAudioMode(library.getSettings().isAudioEnabled() ? AudioMode.ON : AudioMode.OFF);
        // the chapter audio moves the shown picture
        audioHelper.setPlaybackHooks(new PlaybackHooks() {
            @Override
            public void onStart() {
                eachPane(ChapterFragment::resumeImageAnimation);
            }

            @Override
            public void onStop() {
                eachPane(ChapterFragment::stopImageAnimation);
            }

            @Override
            public void onPause() {
                eachPane(ChapterFragment::pauseImageAnimation);
            }

            @Override
            public void onRelease() {
                eachPane(ChapterFragment::stopImageAnimation);
            }
        });
        // Floored at 100 so a missing or smaller stored value starts the line-spacing cycle at its
        // lowest step; the lineSpacing item stores it back with a percent sign, such as 150%.
        lineHeight = Math.max(100, StringUtils.parseFirstInt(library.getSettings().getStyleValue("body", "line-height")));
        highlightColor = themeHighlightColor();
        new InternetCheck(app::setInternetAvailable);

        List<BookCollection> collections = library.getBookCollections();
        // Pane 0 starts on the main collection; a remembered position or a saved id can replace it
        // below.
        paneCollections[0] = library.getMainBookCollection();
        if (library.getSettings().getLayoutMode() == LayoutMode.TWO_PANE) {
            // The second pane takes the second collection in the list, or the first when the
            // library has only one.
            paneCollections[1] = collections.get(collections.size() > 1 ? 1 : 0);
            findViewById(R.id.pane2).setVisibility(View.VISIBLE);
            // Stacking is chosen here for two-pane layout and again on each configuration change.
            arrangePanes();
        }
        if (savedInstanceState == null) {
            // the page last shown, else the first chapter of the first book
            Project position = app.getLibraryManager().getCurrentPosition();
            BookCollection remembered = position == null ? null : library.getBookCollection(position.getCollectionId());
            Book book = remembered == null ? null : remembered.getBook(position.getBookId());
            // The remembered position counts only if its collection and book still exist;
            // otherwise the selected book opens at its first chapter and the stale position is
            // dropped.
            if (book == null) {
                book = library.getSelectedBook();
                position = null;
            } else {
                paneCollections[0] = remembered;
            }
            app.getLibraryManager().loadBook(paneCollections[0], book);
            // showChapter maps this chapter onto a page and falls back to the book's first page
            // when it is not among the pages.
            showChapter(book, position == null ? book.getFirstChapter() : book.getChapter(position.getChapter()), null);
        } else {
            // The fragment manager has already restored the fragments, so they are looked up by
            // container id instead of being built again; a null saved id leaves the collection set
            // above.
            String[] collectionIds = savedInstanceState.getStringArray(STATE_PANE_COLLECTIONS);
            for (int pane = 0; pane < PANES.length; pane++) {
                fragments[pane] = (ChapterFragment) getFragmentManager().findFragmentById(PANES[pane]);
                if (collectionIds[pane] != null) {
                    paneCollections[pane] = library.getBookCollection(collectionIds[pane]);
                }
            }
        }
    }

    private int themeHighlightColor() {
        return ColorUtils.parseColor(library.getSettings().getStyleValue("highlighting", "background-color"), Color.YELLOW);
    }

    /**
     * Two panes are stacked on a tall screen and side by side on a wide one.
     */
    private void arrangePanes() {
        ((LinearLayout) findViewById(R.id.panes)).setOrientation(
            getResources().getDisplayMetrics().heightPixels >= getResources().getDisplayMetrics().widthPixels
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    /**
     * A turn of the device: every page is laid out again for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        arrangePanes();
        eachPane(ChapterFragment::refreshPageAndLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader, menu);
        return true;
    }

    /**
     * Only the items that apply to the active pane's page are shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false before any pane is shown keeps the menu from being displayed.
        ChapterFragment fragment = fragments[activePane];
        if (fragment == null) {
            return false;
        }
        Book book = fragment.getCurrentBook();
        List<Chapter> pages = pages(book);
        // For a book with an introduction and three chapters the list has four entries: the
        // introduction (null, index 0) hides previous and shows next, and the last chapter (index
        // 3) hides next.
        int page = pages.indexOf(fragment.getCurrentChapter());
        menu.findItem(R.id.previousPage).setVisible(page > 0);
        menu.findItem(R.id.nextPage).setVisible(page + 1 < pages.size());
        menu.findItem(R.id.relatedBook).setVisible(!relatedBooks(fragment).isEmpty());
        for (int id : new int[]{R.id.bookmark, R.id.highlight, R.id.removeHighlight, R.id.note}) {
            menu.findItem(id).setVisible(fragment.hasSelection());
        }
        String theme = library.getSettings().getColorTheme();
        // The theme item appears only when some theme other than the current one exists.
        menu.findItem(R.id.colourTheme).setVisible(library.getSettings().getColors().keySet().stream().anyMatch(other -> !other.equals(theme)));
        menu.findItem(R.id.hideText).setVisible(!fragment.isTextHidden());
        menu.findItem(R.id.showText).setVisible(fragment.isTextHidden());
        boolean editing = fragment.isEditorShown();
        // Edit is hidden while the editor is open and for the two excluded book kinds; done and
        // the insert items show only while editing.
        menu.findItem(R.id.edit).setVisible(!editing && !book.isQuiz() && !book.isBloomBook());
        for (int id : new int[]{R.id.done, R.id.insertVerse, R.id.insertFootnote}) {
            menu.findItem(id).setVisible(editing);
        }
        // At most one of play and pause is visible: play needs audio and no playback, pause needs
        // playback.
        menu.findItem(R.id.play).setVisible(audioHelper.hasAudio() && !audioHelper.isPlaying());
        menu.findItem(R.id.pause).setVisible(audioHelper.isPlaying());
        return true;
    }

    /**
     * Each item acts on the active pane's page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ChapterFragment fragment = fragments[activePane];
        switch (item.getItemId()) {
            case R.id.books:
                chooseBook();
                break;
            case R.id.previousPage:
                turnPage(-1);
                break;
            case R.id.nextPage:
                turnPage(1);
                break;
            case R.id.relatedBook:
                // Steps through tab 0 and one tab per related book, wrapping; with two related
                // books the sequence is 0, 1, 2, 0.
                relatedTabs[activePane] = (relatedTabs[activePane] + 1) % (relatedBooks(fragment).size() + 1);
                fragment.setTabIndex(relatedTabs[activePane]);
                fragment.refreshPageAndLayout();
                break;
            case R.id.bookmark:
                fragment.toggleBookmark();
                break;
            case R.id.highlight:
                fragment.saveHighlights();
                break;
            case R.id.removeHighlight:
                fragment.removeHighlight();
                break;
            case R.id.note:
                fragment.saveCurrentNote();
                break;
            case R.id.copy:
                if (fragment.hasSelection()) {
                    fragment.copyCurrentText();
                } else {
                    fragment.copySelection();
                }
                break;
            case R.id.share:
                if (fragment.hasSelection()) {
                    fragment.shareCurrentText();
                } else {
                    fragment.shareSelection();
                }
                break;
            case R.id.lookUp:
                fragment.lookUpSelection();
                break;
            case R.id.largerText:
                library.getSettings().increaseFontSize();
                onFontSizeChanged();
                break;
            case R.id.smallerText:
                library.getSettings().decreaseFontSize();
                onFontSizeChanged();
                break;
            case R.id.lineSpacing:
                // Cycles 100, 150, 200 and back to 100; any value of 200 or more restarts the
                // cycle. The setting is saved before the shown panes change.
                lineHeight = lineHeight >= 200 ? 100 : lineHeight + 50;
                library.getSettings().setStyleValue("body", "line-height", lineHeight + "%");
                eachPane(pane -> pane.changeLineHeight(lineHeight));
                break;
            case R.id.colourTheme:
                List<String> themes = new ArrayList<>(library.getSettings().getColors().keySet());
                // Next theme in key-set order, wrapping: with three themes and the current at
                // index 2, (2 + 1) % 3 gives 0; a current theme not among the keys gives -1, so
                // the first is chosen.
                library.getSettings().setColorTheme(themes.get((themes.indexOf(library.getSettings().getColorTheme()) + 1) % themes.size()));
                // Re-read from the new theme, so a colour set through onAnnotationColorChanged is
                // dropped here.
                highlightColor = themeHighlightColor();
                eachPane(ChapterFragment::applyColorScheme);
                break;
            case R.id.hideText:
                fragment.hideText();
                break;
            case R.id.showText:
                fragment.showText();
                break;
            case R.id.edit:
                fragment.showTextEditor();
                break;
            case R.id.done:
                fragment.closeTextEditor();
                break;
            case R.id.insertVerse:
                fragment.insertEditorText("\\v ", true);
                break;
            case R.id.insertFootnote:
                fragment.insertEditorText("\\f + \\f*", false);
                break;
            case R.id.play:
                audioHelper.play();
                break;
            case R.id.pause:
                audioHelper.pause();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Every handled item refreshes the menu so visibility matches the new state; unhandled ids
        // go to the superclass without it.
        invalidateOptionsMenu();
        return true;
    }

    /**
     * A list of the active pane's collection's books; the one picked shows its first page.
     */
    private void chooseBook() {
        // The collection is fixed when the list opens, so a later pick still loads from it even if
        // another pane has become active; showChapter then shows the book in every used pane.
        BookCollection collection = paneCollections[activePane];
        List<Book> books = collection.getBooks();
        String[] names = new String[books.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = books.get(i).getName();
        }
        new AlertDialog.Builder(this).setTitle(R.string.Books).setItems(names, (dialog, which) -> {
            Book book = books.get(which);
            app.getLibraryManager().loadBook(collection, book);
            List<Chapter> pages = pages(book);
            // A book without pages gets a null chapter, which pageShown passes through unchanged.
            showChapter(book, pages.isEmpty() ? null : pages.get(0), null);
        }).show();
    }

    /**
     * Shows the page so many steps after (or before) the one the active pane shows; nothing past
     * either end.
     */
    private void turnPage(int step) {
        Book book = fragments[activePane].getCurrentBook();
        List<Chapter> pages = pages(book);
        // A current chapter missing from the pages gives index -1, so a forward step lands on the
        // first page and a backward step does nothing.
        int page = pages.indexOf(fragments[activePane].getCurrentChapter()) + step;
        if (page >= 0 && page < pages.size()) {
            showChapter(book, pages.get(page), null);
        }
    }

    /**
     * The book's pages in order: the introduction (null) first when there is one, then its
     * chapters, less the empty ones when the feature hides them.
     */
    private List<Chapter> pages(Book book) {
        List<Chapter> pages = new ArrayList<>();
        if (book.hasIntroduction()) {
            // Null stands for the introduction page, matching the null chapter that showChapter
            // and pageIndexOf use.
            pages.add(null);
        }
        pages.addAll(library.getSettings().getFeatures().getBoolean("hide-empty-chapters")
            ? book.getNonEmptyChapters() : book.getChapters());
        return pages;
    }

    private List<Book> relatedBooks(ChapterFragment fragment) {
        return fragment.getCurrentCollection().getRelatedBooks(fragment.getCurrentBook());
    }

    /**
     * The page shown for the chapter: the book's first page when it has no such chapter.
     */
    private Chapter pageShown(Book book, Chapter chapter) {
        List<Chapter> pages = pages(book);
        // A chapter not in the list, such as an empty chapter hidden by the feature, becomes the
        // first page (the introduction when there is one); with no pages the chapter is returned
        // as given.
        return pages.contains(chapter) || pages.isEmpty() ? chapter : pages.get(0);
    }

    private void eachPane(Consumer<ChapterFragment> action) {
        for (ChapterFragment fragment : fragments) {
            if (fragment != null) {
                action.accept(fragment);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // One id per pane, null for an unused pane, read back by onCreate in the same order.
        String[] collectionIds = new String[PANES.length];
        for (int pane = 0; pane < PANES.length; pane++) {
            collectionIds[pane] = paneCollections[pane] == null ? null : paneCollections[pane].getId();
        }
        outState.putStringArray(STATE_PANE_COLLECTIONS, collectionIds);
    }

    /**
     * The pane touched last is the active one.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a press can change the active pane; a hidden second pane has no visible rectangle
        // and is skipped, and the event is always passed on.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Rect bounds = new Rect();
            for (int pane = 0; pane < PANES.length; pane++) {
                if (findViewById(PANES[pane]).getGlobalVisibleRect(bounds)
                    && bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                    activePane = pane;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // soundPlayer exists only after playAudio, and audioHelper is null when onCreate finishes
        // early.
        if (soundPlayer != null) {
            soundPlayer.release();
        }
        if (audioHelper != null) {
            audioHelper.release();
        }
        super.onDestroy();
    }

    public AudioHelper getAudioHelper() {
        return audioHelper;
    }

    public ChapterFragment getFragment(int pane) {
        return fragments[pane];
    }

    public boolean isImmersiveMode() {
        return immersiveMode;
    }

    /**
     * Only the flag changes here; onScreenDoubleTap updates the action bar and panes.
     */
    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

    public boolean isTextEdited() {
        return textEdited;
    }

    /**
     * Shows the chapter (null: the introduction) of the book in every pane, scrolled to the verse
     * when one is given.
     */
    public void showChapter(Book book, Chapter chapter, String verseId) {
        // The page is chosen once from the given book, and each pane then finds that chapter
        // number in its own collection. The pending verse id is set before the panes are rebuilt,
        // and null clears it.
        Chapter page = pageShown(book, chapter);
        library.setPendingVerseId(verseId);
        for (int pane = 0; pane < PANES.length; pane++) {
            if (paneCollections[pane] != null) {
                showPane(pane, book, page);
            }
        }
    }

    /**
     * Shows the book and chapter, or the collection's first book, in the pane; what the first
     * pane shows becomes the selected book and chapter before its page is made.
     */
    private void showPane(int pane, Book shown, Chapter page) {
        BookCollection collection = paneCollections[pane];
        // The pane's collection may hold another Book object for the same id, or none, in which
        // case its first book is used; the collection needs at least one book.
        Book book = collection.getBook(shown.getId());
        if (book == null) {
            book = collection.getBooks().get(0);
        }
        app.getLibraryManager().loadBook(collection, book);
        // Matched by chapter number, since another collection's chapters are different objects; a
        // number the book lacks falls back to its first page through pageShown.
        Chapter chapter = pageShown(book, page == null ? null : book.getChapter(page.getNumber()));
        if (pane == 0) {
            // Only pane 0 updates the library's selection, so the selected book and chapter follow
            // the first pane.
            library.setSelected(book, chapter);
        }
        ChapterFragment fragment = ChapterFragment.newInstance(book.getId(), collection.getId(),
            pageIndexOf(collection, book, chapter), pane);
        // commitNow attaches the new fragment before it is stored, replacing the one the pane
        // held.
        getFragmentManager().beginTransaction().replace(PANES[pane], fragment).commitNow();
        fragments[pane] = fragment;
        relatedTabs[pane] = 0;
    }

    /**
     * The page of the chapter: the introduction, when there is one, comes first; a collection in
     * reverse order counts from the end.
     */
    private int pageIndexOf(BookCollection collection, Book book, Chapter chapter) {
        List<Chapter> pages = pages(book);
        // A chapter that is not found counts as index 0. With four pages, index 1 becomes 4 - 1 -
        // 1 = 2 in a reverse-order collection, and a missing chapter becomes 3.
        int index = Math.max(0, pages.indexOf(chapter));
        return collection.isReverseOrder() ? pages.size() - index - 1 : index;
    }

    public void handleBack() {
        finish();
    }

    private void showText(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void onScreenTap() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    /**
     * Immersive mode on or off: the action bar hidden and, on a slideshow book, the picture alone
     * with its audio; the panes are drawn again.
     */
    @Override
    public void onScreenDoubleTap() {
        setImmersiveMode(!immersiveMode);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (immersiveMode) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
        // Only slideshow books are rebuilt, using the library's selection, which follows pane 0.
        if (Book.isSlideshowBook(library.getSelectedBook())) {
            showChapter(library.getSelectedBook(), library.getSelectedChapter(), null);
        }
    }

    /**
     * The pane of the other collection follows.
     */
    @Override
    public void onScrollPositionChanged(ScrollTarget target, String collectionId) {
        for (int pane = 0; pane < PANES.length; pane++) {
            // The reporting pane, known by its collection id, is skipped, so when both panes show
            // the same collection neither scrolls; a pane with a fragment must have a collection.
            if (fragments[pane] != null && !paneCollections[pane].getId().equals(collectionId)) {
                fragments[pane].scrollToPosition(target);
            }
        }
    }

    @Override
    public void onPageLoaded() {
        invalidateOptionsMenu();
    }

    @Override
    public void onFontSizeChanged() {
        // The new size is read from the settings, so callers change the setting first, as the menu
        // items do.
        eachPane(fragment -> fragment.changeFontSize(library.getSettings().getFontSize()));
    }

    @Override
    public void onTextChanged() {
        // Set only here and never cleared; read through isTextEdited.
        textEdited = true;
    }

    @Override
    public void onFootnoteClicked(BookCollection collection, int index, ChapterContent content) {
        showText(null, content.getText(index));
    }

    @Override
    public void onCrossReferenceClicked(BookCollection collection, int index, ChapterContent content) {
        showText(null, content.getText(index));
    }

    @Override
    public void onMissingReferenceClicked(BookCollection collection, int index, ChapterContent content) {
        showText(null, getString(R.string.Reference_Not_In_App, content.getText(index)));
    }

    @Override
    public void onIntroductionLinkClicked(int index, ChapterContent content) {
        showText(null, content.getText(index));
    }

    /**
     * Goes to the collection, at that chapter of its first book.
     */
    @Override
    public void onCollectionLinkClicked(BookCollection collection, int number) {
        // Only the active pane switches collection; showChapter then shows the chapter in every
        // used pane, each finding the book by id in its own collection.
        paneCollections[activePane] = collection;
        Book book = collection.getBooks().get(0);
        app.getLibraryManager().loadBook(collection, book);
        showChapter(book, book.getChapter(number), null);
    }

    @Override
    public void onNoteClicked(Annotation annotation) {
        showText(null, annotation.getText());
    }

    /**
     * Goes to the reference, its verse highlighted once.
     */
    @Override
    public void onReferenceClicked(BookCollection collection, Project project, int flags) {
        Book book = collection.getBook(project.getBookId());
        app.getLibraryManager().loadBook(collection, book);
        // Highlighting is switched on in the settings before showChapter rebuilds the panes.
        library.getSettings().setVerseHighlighting(true);
        // An empty verse gives a null id, so the page opens with no verse target; otherwise
        // parseFirstInt's number is passed as text.
        String verse = StringUtils.isNotEmpty(project.getVerse())
            ? Integer.toString(StringUtils.parseFirstInt(project.getVerse())) : null;
        showChapter(book, book.getChapter(project.getChapter()), verse);
    }

    @Override
    public void onVideoNotFound(VideoItem video) {
        showText(null, getString(R.string.Video_Not_Found, video.getFilename()));
    }

    @Override
    public void onVerseSelected(String verseId) {
        // Only the active pane scrolls, to the number parseFirstInt takes from the id.
        fragments[activePane].scrollToVerseNumber(StringUtils.parseFirstInt(verseId));
    }

    /**
     * Plays the sound from the assets' audio folder.
     */
    @Override
    public void playAudio(String name, final AudioPlayer.CompletionCallback callback) {
        if (soundPlayer != null) {
            // The previous sound is released first so only one player exists at a time; the new
            // player starts itself once prepared.
            soundPlayer.release();
        }
        soundPlayer = new AudioPlayer(this);
        soundPlayer.setPreparedListener(AudioPlayer::start);
        soundPlayer.setCompletionListener(player -> {
            if (callback != null) {
                callback.onCompletion(player);
            }
        });
        // Preparation runs only when setAssetSource reports success.
        if (soundPlayer.setAssetSource(getAssets(), "audio/" + name)) {
            soundPlayer.prepare();
        }
    }

    /**
     * The pane shows the next collection.
     */
    @Override
    public void onChangeViewer() {
        List<BookCollection> collections = library.getBookCollections();
        // Next collection in library order, wrapping: with three collections, index 2 goes to 0,
        // and a collection not in the list gives 0.
        paneCollections[activePane] = collections.get((collections.indexOf(paneCollections[activePane]) + 1) % collections.size());
        // The selection comes from the library, which pane 0 last set.
        showPane(activePane, library.getSelectedBook(), library.getSelectedChapter());
    }

    /**
     * Looked-up text is shown; for selected verses (a reference) the note's text is asked for and
     * saved on them.
     */
    @Override
    public void onTextShareRequested(Project reference, String text, String title) {
        if (reference == null) {
            showText(title, text);
            return;
        }
        EditText note = new EditText(this);
        // The fragment is captured when the dialog opens, so the note goes to that pane even if
        // another pane becomes active before OK.
        ChapterFragment fragment = fragments[activePane];
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setView(note)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> fragment.addNote(note.getText().toString()))
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onHighlightRequested(BookCollection collection, Book book, Chapter chapter, SelectedElements elements) {
        // The arguments are not used; the active pane highlights its selection with the current
        // colour.
        fragments[activePane].createHighlight(highlightColor);
    }

    @Override
    public void onAnnotationColorChanged(int color) {
        highlightColor = color;
    }

    @Override
    public void onVerseAnnotationRequested(BookCollection collection, Book book, String verseId, String annotationId) {
        Log.i("ReaderActivity", "Annotation " + annotationId + " on " + book.getId() + " " + verseId);
    }

    @Override
    public void onSelectionCleared() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean canHighlightSelection(BookCollection collection, boolean isBookmarkSelected) {
        return true;
    }

    @Override
    public void onPaneSelected(int paneIndex) {
        activePane = paneIndex;
    }

    @Override
    public void onSelectionFinished() {
        invalidateOptionsMenu();
    }
}
