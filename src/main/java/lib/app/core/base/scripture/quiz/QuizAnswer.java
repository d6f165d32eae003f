/*
 * Holds one answer's text, whether it is correct, its explanation and two sound names, all fixed
 * when the quiz is parsed.
 */
package lib.app.core.base.scripture.quiz;

import lib.app.core.base.common.util.StringUtils;

public class QuizAnswer {
    private final String text;
    private final boolean correct;
    private final String explanation;
    private final String audio;
    private final String feedbackAudio;

    public QuizAnswer(String text, boolean correct, String explanation, String audio, String feedbackAudio) {
        this.text = text;
        this.correct = correct;
        this.explanation = explanation;
        this.audio = audio;
        this.feedbackAudio = feedbackAudio;
    }

    public String getText() {
        return text;
    }

    public boolean isCorrect() {
        return correct;
    }

    public String getExplanation() {
        return explanation;
    }

    /**
     * The answer has audio when StringUtils.isNotEmpty accepts its name. Quiz.parse stores an
     * empty string when audio is absent, and the feedback sound gets no such test here.
     */
    public boolean hasAudio() {
        return StringUtils.isNotEmpty(audio);
    }

    public String getAudio() {
        return audio;
    }

    public String getFeedbackAudio() {
        return feedbackAudio;
    }
}
