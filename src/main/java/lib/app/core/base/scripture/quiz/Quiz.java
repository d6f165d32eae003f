/*
 * Loads a quiz from JSON and reports on its progress. parse builds the settings, the two answer
 * sounds and each question with its answers, in document order. Callers then mark questions as
 * answered through QuizQuestion, and isFinished and getCorrectCount read those marks back.
 * getQuestion maps numbers counted from 1 onto the list.
 */
package lib.app.core.base.scripture.quiz;

import lib.app.core.base.common.config.KeyValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A quiz book: questions (numbered from 1), its settings and its right and wrong sounds.
 */
public class Quiz {
    private final KeyValues settings = new KeyValues();
    private final List<QuizQuestion> questions = new ArrayList<>();
    private String rightAudio = "";
    private String wrongAudio = "";

    /**
     * Throws JSONException when the text is not an object, when questions, a question's text or
     * its answers are missing, or when an entry is not an object. Every other field falls back to
     * an empty string or false.
     */
    public static Quiz parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        Quiz quiz = new Quiz();
        JSONObject settings = root.optJSONObject("settings");
        if (settings != null) {
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every setting value is stored as its JSON text, so the number 3 becomes "3" and
                // a nested object becomes its serialized form.
                quiz.settings.put(key, settings.get(key).toString());
            }
        }
        quiz.rightAudio = root.optString("right-audio", "");
        quiz.wrongAudio = root.optString("wrong-audio", "");
        JSONArray questions = root.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            QuizQuestion question = new QuizQuestion(q.getString("text"), q.optString("explanation", ""),
                q.optString("audio", ""), q.optBoolean("audio-auto-play", false));
            JSONArray answers = q.getJSONArray("answers");
            for (int j = 0; j < answers.length(); j++) {
                JSONObject a = answers.getJSONObject(j);
                question.getAnswers().add(new QuizAnswer(a.getString("text"), a.optBoolean("correct", false),
                    a.optString("explanation", ""), a.optString("audio", ""), a.optString("feedback-audio", "")));
            }
            quiz.questions.add(question);
        }
        return quiz;
    }

    public KeyValues getSettings() {
        return settings;
    }

    public List<QuizQuestion> getQuestions() {
        return questions;
    }

    /**
     * The question at that number, counting from 1; null past the ends.
     */
    public QuizQuestion getQuestion(int number) {
        // Example: with 5 questions, number 1 gives index 0 and 5 gives index 4, while 0 or 6 give
        // null.
        return number >= 1 && number <= questions.size() ? questions.get(number - 1) : null;
    }

    public boolean isFinished() {
        // Returns true for a quiz with no questions, since then no question is unanswered.
        for (QuizQuestion question : questions) {
            if (!question.isAnswered()) {
                return false;
            }
        }
        return true;
    }

    public int getCorrectCount() {
        int count = 0;
        for (QuizQuestion question : questions) {
            if (question.isAnsweredCorrectly()) {
                count++;
            }
        }
        return count;
    }

    public String getAnswerAudio(boolean correct) {
        return correct ? rightAudio : wrongAudio;
    }
}
