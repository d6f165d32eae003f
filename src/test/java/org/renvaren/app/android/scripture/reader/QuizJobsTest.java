/*
 * Robolectric tests of a quiz book: answer colouring, explanations, moving to the next question,
 * the score and the timing tied to answer sounds. startQuiz sets audio on or off and opens the
 * quiz, place 2 in the books list. wait advances only the main looper's clock. Each step is
 * checked through the last script the app ran in the pane's web view.
 */
package org.renvaren.app.android.scripture.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.click;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.html;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.lastScript;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import lib.app.core.base.scripture.model.Library;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuizJobsTest {
    @After
    public void tearDown() {
        ReaderTestSupport.stopServer();
    }

    private ChapterFragment startQuiz(boolean audio) throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        Library library = activity.getFragment(0).getLibrary();
        // Set after startup but before the quiz opens, so the quiz uses it.
        library.getSettings().setAudioEnabled(audio);
        ReaderTestSupport.openBook(activity, 2);
        return activity.getFragment(0);
    }

    private static void wait(int millis) {
        // Runs tasks due within that much clock time; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aWrongAnswerThenTheNextQuestionThenTheResults() throws Exception {
        ChapterFragment quiz = startQuiz(false);
        assertTrue(html(quiz).contains("What did God create first?"));
        // The quiz hides the edit menu item.
        assertFalse(ReaderTestSupport.shown(quiz.getReaderActivity(), R.id.edit));
        click(quiz, "Q-ANSWER-1");
        assertEquals("changeAnswerColor('answer-1', 'white', 'red')", lastScript(quiz));
        // Without audio the explanation and next button come within a second of the answer.
        wait(1000);
        assertEquals("showExplanationAndNextButton('Animals came on the fifth and sixth days.')", lastScript(quiz));
        // Once answered, another answer runs no new script.
        click(quiz, "Q-ANSWER-0");
        assertEquals("showExplanationAndNextButton('Animals came on the fifth and sixth days.')", lastScript(quiz));
        click(quiz, "Q-NEXT");
        assertTrue(html(quiz).contains("On which day did God rest?"));
        click(quiz, "Q-ANSWER-1");
        // The quotes in the explanation reach the script as "&quot;" entities.
        assertEquals("showExplanationAndNextButton('God rested on the &quot;seventh&quot; day.')", lastScript(quiz));
        click(quiz, "Q-NEXT");
        // One wrong answer and one right give 1 / 2.
        assertTrue(html(quiz).contains("id=\"score\">1 / 2<"));
    }

    @Test
    public void eachStepWaitsForItsSoundToEnd() throws Exception {
        // Each sound lasts 1000 ms, so each step must wait that long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChapterFragment quiz = startQuiz(true);
        click(quiz, "Q-ANSWER-1");
        assertEquals("changeAnswerColor('answer-1', 'white', 'red')", lastScript(quiz));
        // At 900 ms the answer sound is still playing, so nothing new has run.
        wait(900);
        assertEquals("changeAnswerColor('answer-1', 'white', 'red')", lastScript(quiz));
        wait(200);
        assertEquals("showExplanation('Animals came on the fifth and sixth days.')", lastScript(quiz));
        // The explanation's own sound must also end before the next button appears.
        wait(1100);
        assertEquals("showNextButton()", lastScript(quiz));
    }
}
