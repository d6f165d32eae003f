/*
 * Tests ChapterHtmlBuilder and QuizHtmlBuilder on a library parsed from JSON with a share-link
 * template and one collection of GEN and EXO. The constructor parses a GEN book holding an
 * introduction reference, a footnote, a cross-reference, inline \xt references, a continued
 * paragraph and a \jmp audio link, so one fixture feeds the page, share and quiz tests. The tests
 * check ids and link targets in the page HTML, the note and reference texts the builder stores in
 * the chapter content, share text and links for a selection, and quiz HTML escaping.
 */
package lib.app.core.base.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.annotations.Annotation;
import lib.app.core.base.scripture.annotations.AnnotationType;
import lib.app.core.base.scripture.io.usfm.NoteWriter;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.BookCollection;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.ChapterContent;
import lib.app.core.base.scripture.model.Library;
import lib.app.core.base.scripture.positions.SelectedElements;
import lib.app.core.base.scripture.quiz.Quiz;
import lib.app.core.base.scripture.quiz.QuizHtmlBuilder;
import lib.app.core.base.scripture.render.ChapterHtmlBuilder;

import org.junit.Test;

public class PageBuilderTest {
    /**
     * JUnit builds a new instance for each test method, so these fields and the annotations one
     * test adds are not seen by another test.
     */
    private final Library library;
    private final BookCollection collection;
    private final Book book;
    private final ChapterHtmlBuilder builder;

    public PageBuilderTest() throws Exception {
        // The share-link template holds {book}, {chapter} and {verse} placeholders; EXO is given
        // no name.
        library = Library.parse("{\"settings\": {\"share-link\": \"https://x.org/{book}/{chapter}/{verse}\"},"
            + "\"collections\": [{\"id\": \"C\", \"books\": [{\"id\": \"GEN\", \"name\": \"Genesis\"}, {\"id\": \"EXO\"}]}]}");
        collection = library.getMainBookCollection();
        book = collection.getBook("GEN");
        // Unlike the model tests, this NoteWriter gets the library.
        new NoteWriter(library).parseBook(StringUtils.split("\\is Intro\n\\ip See \\xt EXO 3:2\\xt*.\n\\c 1\n\\s Start\n\\p\n"
            + "\\v 1 First.\\f + \\fr 1.1 \\ft Note one.\\f* \\x - \\xo 1.1 \\xt Jhn 1:1\\x*\n"
            + "\\v 2 See \\xt EXO 3:2\\xt* and \\xt LEV 1:1\\xt*.\n\\p more \\jmp here|link-href=\"A-ding.wav\"\\jmp*\n"
            + "\\s Next\n\\p\n\\v 3 Third.", '\n'), book);
        builder = new ChapterHtmlBuilder(library);
    }

    @Test
    public void aChapterPageHasTheContractsIdsAndLinks() {
        Chapter chapter = book.getChapter(1);
        chapter.getAnnotations().add(new Annotation("h", AnnotationType.HIGHLIGHT, "v2", 0xFFFFFF00, null));
        String html = builder.buildChapterHtml(collection, book, chapter);
        // The style block must come before the reader.js reference.
        assertTrue(html.indexOf("<style>") < html.indexOf("js/reader.js"));
        // Headings number s1 and s2 in order, and the paragraph continuing verse 2 gets id v2+1.
        // The footnote, the cross-reference and the LEV reference take indices 0, 1 and 2 of one
        // list, while the EXO reference, a book of the collection, takes index 0 of a separate
        // list.
        for (String part : new String[]{"id=\"s1\">Start", "id=\"s2\">Next", "id=\"v1\"", "id=\"v2+1\">more",
            "href=\"F-0\"", "href=\"E-1\"", "href=\"R-0\"", "href=\"X-2\"", "href=\"A-ding.wav\">here"}) {
            assertTrue(part, html.contains(part));
        }
        ChapterContent content = chapter.getContent();
        assertEquals("Note one.", content.getText(0));
        assertEquals("Jhn 1:1", content.getText(1));
        assertEquals("LEV 1:1", content.getText(2));
        assertEquals("EXO 3:2", content.getReference(0).toDisplayString());
        // Building the page leaves the extracted content cached on the chapter.
        assertTrue(chapter.hasCachedContent());
        // The colour 0xFFFFFF00 becomes rgba(255,255,0,1.0), alpha 0xFF giving 1.0, and the
        // selector also covers continuation ids such as v2+1.
        assertTrue(html.contains("#v2, [id^=\"v2+\"] { background-color: rgba(255,255,0,1.0); }"));
        // The introduction's \xt reference becomes an R-0 link as well.
        assertTrue(builder.buildIntroductionHtml(book).contains("href=\"R-0\">EXO 3:2</a>"));
    }

    @Test
    public void sharingTwoVersesGivesTheirReferenceAndText() {
        SelectedElements selected = new SelectedElements();
        selected.addElement("v2");
        // The verses are selected in reverse order, yet the reference is still 1-2.
        selected.addElement("v1");
        Chapter chapter = book.getChapter(1);
        assertEquals("1-2", builder.getSelectedReference(collection, book, chapter, selected).getVerse());
        // The share text is the book name and reference, then the verse text with footnote and
        // cross-reference markup dropped, the \xt reference text kept, and the v2+1 continuation
        // and the link text included.
        assertEquals("Genesis 1:1-2\nFirst. See EXO 3:2 and LEV 1:1. more here",
            builder.getShareText(collection, book, chapter, selected));
        // The template gets the book id GEN, chapter 1 and verse 1-2.
        assertEquals("https://x.org/GEN/1/1-2",
            library.getShareLink(builder.getSelectedReference(collection, book, chapter, selected)));
    }

    @Test
    public void aQuizShowsItsQuestionThenItsResults() throws Exception {
        Quiz quiz = Quiz.parse("{\"questions\": [{\"text\": \"Who?\", \"answers\": [{\"text\": \"A\"}, "
            + "{\"text\": \"B\", \"correct\": true}]}, {\"text\": \"Where?\", \"answers\": [{\"text\": \"C\"}]}]}");
        QuizHtmlBuilder quizBuilder = new QuizHtmlBuilder(builder, quiz);
        String question = quizBuilder.buildQuestionHtml(quiz.getQuestion(1));
        // Answer ids count from 0, so the second answer B is answer-1 with link Q-ANSWER-1.
        assertTrue(question.contains("id=\"answer-1\" href=\"Q-ANSWER-1\">B</a>"));
        // The Q-NEXT link is rendered hidden.
        assertTrue(question.contains("href=\"Q-NEXT\" style=\"display: none\""));
        assertTrue(question.contains("id=\"explanation\""));
        quiz.getQuestion(1).setAnsweredCorrectly(true);
        // The score counts questions answered correctly out of all questions: 1 / 2.
        assertTrue(quizBuilder.buildResultsHtml().contains("id=\"score\">1 / 2<"));
        // The input holds an apostrophe, quotes, angle brackets, a backslash and a newline: quotes
        // and brackets become entities, the backslash is doubled and the newline becomes <br>.
        String explanation = quizBuilder.formatExplanation("It's \"B\" <b>\\\nyes");
        assertEquals("It&#39;s &quot;B&quot; &lt;b&gt;\\\\<br>yes", explanation);
        assertFalse(explanation.contains("'"));
    }
}
