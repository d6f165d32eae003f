/*
 * Plain JUnit tests of the core scripture model, run without Android. NoteWriter parses USFM lines
 * into a Book's title, introduction and chapter markers and writes them back. The other tests
 * cover StringUtils helpers for verse ids and numbers, PositionIndex lookups by height, highlight
 * and bookmark annotations keyed by element id, quiz parsing and progress, and style values
 * resolved through the current colour theme.
 */
package lib.app.core.base.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.annotations.AnnotationType;
import lib.app.core.base.scripture.io.usfm.NoteWriter;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.Library;
import lib.app.core.base.scripture.positions.PositionIndex;
import lib.app.core.base.scripture.positions.SelectedElements;
import lib.app.core.base.scripture.quiz.Quiz;

import org.junit.Test;

import java.util.List;

public class ModelRulesTest {
    /**
     * Sample book: three title lines (\id, \h, \mt), a two-line introduction, chapter 1 with a
     * heading, a paragraph and two verses where verse 2 continues on the next line, and a
     * one-verse chapter 2.
     */
    private static final String USFM = "\\id GEN Test\n\\h Genesis\n\\mt Genesis\n\\is Intro\n\\ip About it.\n"
        + "\\c 1\n\\s Start\n\\p\n\\v 1 In the beginning.\\f + \\fr 1.1 \\ft A note.\\f*\n\\v 2 Then\nmore.\n"
        + "\\c 2\n\\p\n\\v 1 Rest.\n";

    private static Book parsed(String usfm) {
        Book book = new Book("GEN", "", "GEN.usfm", Book.TYPE_SCRIPTURE);
        // The NoteWriter is built with a null library; the text is split on newlines so each USFM
        // line is parsed separately.
        new NoteWriter(null).parseBook(StringUtils.split(usfm, '\n'), book);
        return book;
    }

    @Test
    public void usfmIsReadIntoMarkersAndWrittenBackTheSame() {
        Book book = parsed(USFM);
        // The three title markers are \id, \h and \mt; \is opens the introduction list instead.
        assertEquals(3, book.getTitleMarkers().size());
        assertEquals("Intro", book.getIntroductionMarkers().get(0).getText());
        Chapter first = book.getChapter(1);
        // Chapter 1 holds \c, \s, \p, \v 1 and \v 2, so index 3 is verse 1, and its footnote stays
        // inline in the verse text.
        assertEquals(5, first.getMarkers().size());
        assertEquals("1", first.getMarkers().get(3).getNumber());
        assertEquals("In the beginning.\\f + \\fr 1.1 \\ft A note.\\f*", first.getMarkers().get(3).getText());
        // The continuation line "more." is joined onto verse 2 with a single space.
        assertEquals("Then more.", first.getMarkers().get(4).getText());
        String written = new NoteWriter(null).write(book);
        // Writing, parsing and writing again gives the same text, so the written form is stable
        // after one pass.
        assertEquals(written, new NoteWriter(null).write(parsed(written)));
        assertTrue(written.contains("\\c 2\n\\p\n\\v 1 Rest.\n"));
    }

    @Test
    public void anEditedChapterReplacesOnlyItsOwnMarkers() {
        Book book = parsed(USFM);
        book.getTitleMarkers().clear();
        NoteWriter writer = new NoteWriter(null);
        // Reparsing chapter 1 from an edit picks up the \h line as the book name and replaces only
        // that chapter's markers: \c, \p, \v 1, so the new verse sits at index 2.
        writer.parseChapter(List.of("\\h Beginnings", "\\c 1", "\\p", "\\v 1 New text."), book, book.getChapter(1));
        assertEquals("Beginnings", book.getName());
        assertEquals("New text.", book.getChapter(1).getMarkers().get(2).getText());
        // Reparsing the book from title and introduction lines alone keeps both chapters; chapter
        // 2 still holds \c, \p, \v 1.
        writer.parseBook(List.of("\\mt Genesis", "\\ip Only the introduction."), book);
        assertEquals(2, book.getChapters().size());
        assertEquals("Rest.", book.getChapter(2).getMarkers().get(2).getText());
    }

    @Test
    public void verseIdsAndNumbersInText() {
        // A verse id is v plus a number, optionally followed by a letter or by + and a number; s
        // ids and null are not verse ids.
        assertTrue(StringUtils.isVerseId("v12"));
        assertTrue(StringUtils.isVerseId("v3a"));
        assertTrue(StringUtils.isVerseId("v3+2"));
        assertFalse(StringUtils.isVerseId("s1"));
        assertFalse(StringUtils.isVerseId(null));
        assertEquals("v3", StringUtils.stripVerseSuffix("v3+2"));
        assertEquals("v3", StringUtils.stripVerseSuffix("v3a"));
        assertEquals("s1", StringUtils.stripVerseSuffix("s1"));
        // parseFirstInt reads the first run of digits ("12" of "12.75", "1" of "G-1-5");
        // parseLastInt reads the last run ("5").
        assertEquals(12, StringUtils.parseFirstInt("12.75"));
        assertEquals(1, StringUtils.parseFirstInt("G-1-5"));
        assertEquals(5, StringUtils.parseLastInt("G-1-5"));
        // %20 decodes to a space but the + stays, unlike form decoding, so continuation ids such
        // as v3+1 survive.
        assertEquals("SELECT-v3+1 x", StringUtils.decodeUrl("SELECT-v3+1%20x"));
        // Empty pieces between back-to-back separators are kept.
        assertEquals(List.of("a", "", "b"), StringUtils.split("a\n\nb", '\n'));
    }

    @Test
    public void positionsAreFoundAtAndBeforeAHeight() {
        PositionIndex index = new PositionIndex();
        index.add("s1", 0);
        index.add("v1", 40);
        index.add("v2", 100);
        // At height 99 the last id at or above it is v1 at 40; exactly 100 already gives v2.
        assertEquals("v1", index.findIdAt(99, true));
        assertEquals("v2", index.findIdAt(100, true));
        // At height 10 the flag decides: true gives v1 at 40 and passes over s1 at 0, while false
        // gives s1.
        assertEquals("v1", index.findIdAt(10, true));
        assertEquals("s1", index.findIdAt(10, false));
        assertEquals(40, index.getPositionBefore(99));
        // An empty index gives position 0 and, below, a null id; an unknown id gives -1.
        assertEquals(0, new PositionIndex().getPositionBefore(50));
        assertEquals(-1, index.getPosition("v9"));
        assertNull(new PositionIndex().findIdAt(10, true));
    }

    @Test
    public void highlightsAndBookmarksComeAndGoByElement() {
        Chapter chapter = new Chapter(1);
        SelectedElements selected = new SelectedElements();
        selected.addElement("v1");
        selected.addElement("v2");
        // Adding v1 a second time does not duplicate it, so two highlights are created.
        selected.addElement("v1");
        assertEquals(2, chapter.addHighlights(selected, 0xFFFFFF00, "h").size());
        // The bookmark goes on element 0, v1, which then carries two annotations.
        chapter.addBookmark(selected.get(0), null, "b");
        assertEquals(2, chapter.getAnnotations().findByElementId("v1").size());
        selected.removeElement("v2");
        assertEquals("v1", chapter.removeHighlights(selected).get(0).getElementId());
        assertEquals(1, chapter.getAnnotations().removeByType(AnnotationType.BOOKMARK, "v1").size());
        // Once v1 has no annotations left, findByElementId gives null rather than an empty list.
        assertNull(chapter.getAnnotations().findByElementId("v1"));
        assertEquals("v2", chapter.getAnnotations().get(0).getElementId());
    }

    @Test
    public void quizQuestionsCountFromOneAndFinishWhenAllAreAnswered() throws Exception {
        Quiz quiz = Quiz.parse("{\"questions\": [{\"text\": \"A\", \"answers\": [{\"text\": \"x\"}, {\"text\": \"y\", "
            + "\"correct\": true}]}, {\"text\": \"B\", \"answers\": [{\"text\": \"z\"}]}]}");
        // Questions are numbered from 1, and 3 is past the end, so it gives null. Answer indices
        // count from 0: the second answer is 1, and -1 means no answer is marked correct.
        assertEquals("A", quiz.getQuestion(1).getText());
        assertNull(quiz.getQuestion(3));
        assertEquals(1, quiz.getQuestion(1).getCorrectAnswerIndex());
        assertEquals(-1, quiz.getQuestion(2).getCorrectAnswerIndex());
        quiz.getQuestion(1).setAnswered(true);
        // The quiz is finished only once every question is answered.
        assertFalse(quiz.isFinished());
        quiz.getQuestion(2).setAnswered(true);
        assertTrue(quiz.isFinished());
    }

    @Test
    public void styleValuesNamingAColourTakeItFromTheCurrentTheme() throws Exception {
        // The body colour value TextColor names an entry in each theme's colour map and is
        // resolved against the current theme.
        Library library = Library.parse("{\"styles\": {\"body\": {\"color\": \"TextColor\", \"margin\": \"4px\"}},"
            + "\"colors\": {\"Normal\": {\"TextColor\": \"#000000\"}, \"Dark\": {\"TextColor\": \"#EEEEEE\"}}}");
        // Before any theme is set, the value comes from the Normal entry.
        assertEquals("#000000", library.getSettings().getStyleValue("body", "color"));
        library.getSettings().setColorTheme("Dark");
        assertEquals("#EEEEEE", library.getSettings().getStyleValue("body", "color"));
        // A value that names no colour comes back unchanged, and a property the style lacks gives
        // an empty string.
        assertEquals("4px", library.getSettings().getStyleValue("body", "margin"));
        assertEquals("", library.getSettings().getStyleValue("body", "padding"));
    }
}
