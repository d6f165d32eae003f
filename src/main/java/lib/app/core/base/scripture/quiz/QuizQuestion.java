/*
 * Holds one question's text, its fallback explanation, an optional sound and its answers, plus two
 * flags that the caller sets once the question is answered. Quiz fills the answer list through
 * getAnswers after construction, and Quiz.isFinished and getCorrectCount read the flags. The two
 * flags are set independently of each other.
 */
package lib.app.core.base.scripture.quiz;

import lib.app.core.base.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class QuizQuestion {
    private final String text;
    private final String explanation;
    private final String questionAudio;
    private final boolean audioAutoPlay;
    /**
     * getAnswers hands out this mutable list and Quiz.parse appends to it, so its order is the
     * JSON order and answer indexes follow it.
     */
    private final List<QuizAnswer> answers = new ArrayList<>();
    private boolean answered;
    private boolean answeredCorrectly;

    public QuizQuestion(String text, String explanation, String questionAudio, boolean audioAutoPlay) {
        this.text = text;
        this.explanation = explanation;
        this.questionAudio = questionAudio;
        this.audioAutoPlay = audioAutoPlay;
    }

    public String getText() {
        return text;
    }

    public List<QuizAnswer> getAnswers() {
        return answers;
    }

    /**
     * The index of the first correct answer, -1 when none is marked correct.
     */
    public int getCorrectAnswerIndex() {
        // Example: answers [wrong, right, right] give 1, the first correct one.
        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i).isCorrect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The answer's own explanation, else the question's.
     */
    public String getExplanation(QuizAnswer answer) {
        // Falls back to the question's explanation when the answer's own is empty, which is what
        // the parser stores when it is absent.
        return StringUtils.isNotEmpty(answer.getExplanation()) ? answer.getExplanation() : explanation;
    }

    public String getFeedbackAudio(QuizAnswer answer) {
        return answer.getFeedbackAudio();
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isAnsweredCorrectly() {
        return answeredCorrectly;
    }

    public void setAnsweredCorrectly(boolean answeredCorrectly) {
        this.answeredCorrectly = answeredCorrectly;
    }

    public boolean isAudioAutoPlay() {
        return audioAutoPlay;
    }

    public boolean hasQuestionAudio() {
        return StringUtils.isNotEmpty(questionAudio);
    }

    public String getQuestionAudio() {
        return questionAudio;
    }
}
