package lib.app.core.base.scripture.quiz;

import lib.app.core.base.scripture.render.ChapterHtmlBuilder;

/**
 * The pages of a quiz: a question with its answers, and the results.
 */
public class QuizHtmlBuilder {
    private final ChapterHtmlBuilder pageBuilder;
    private final Quiz quiz;

    public QuizHtmlBuilder(ChapterHtmlBuilder pageBuilder, Quiz quiz) {
        this.pageBuilder = pageBuilder;
        this.quiz = quiz;
    }

    /**
     * The question, its answers as Q-ANSWER-i links on elements answer-i, an empty explanation
     * and a hidden next button.
     */
    public String buildQuestionHtml(QuizQuestion question) {
        // Question and answer texts are escaped. Link Q-ANSWER-i and id answer-i carry the
        // answer's index in getAnswers().
        StringBuilder body = new StringBuilder("<div class=\"quiz-question\">").append(ChapterHtmlBuilder.escape(question.getText()))
            .append("</div>\n<div class=\"quiz-answers\">\n");
        for (int i = 0; i < question.getAnswers().size(); i++) {
            body.append("<a class=\"quiz-answer\" id=\"answer-").append(i).append("\" href=\"Q-ANSWER-").append(i)
                .append("\">").append(ChapterHtmlBuilder.escape(question.getAnswers().get(i).getText())).append("</a>\n");
        }
        // The explanation starts empty and the next link hidden. The ids explanation and next let
        // page script reach them.
        body.append("</div>\n<div class=\"quiz-explanation\" id=\"explanation\"></div>\n")
            .append("<a class=\"quiz-next\" id=\"next\" href=\"Q-NEXT\" style=\"display: none\">&#10140;</a>\n");
        return pageBuilder.page(body.toString(), QUIZ_STYLES);
    }

    /**
     * The score, then each question marked right or wrong.
     */
    public String buildResultsHtml() {
        // Three right out of five questions shows "3 / 5". Unanswered questions count as wrong
        // here and below.
        StringBuilder body = new StringBuilder("<div class=\"quiz-score\" id=\"score\">")
            .append(quiz.getCorrectCount()).append(" / ").append(quiz.getQuestions().size()).append("</div>\n");
        for (QuizQuestion question : quiz.getQuestions()) {
            body.append("<div class=\"quiz-result ").append(question.isAnsweredCorrectly() ? "right" : "wrong")
                .append("\">").append(question.isAnsweredCorrectly() ? "&#10004; " : "&#10008; ")
                .append(ChapterHtmlBuilder.escape(question.getText())).append("</div>\n");
        }
        return pageBuilder.page(body.toString(), QUIZ_STYLES);
    }

    /**
     * The text as HTML that can stand inside a single-quoted JavaScript string.
     */
    public String formatExplanation(String text) {
        // Escaping comes first, so quotes are already entities and the result holds no ' or ".
        // Backslashes are then doubled, carriage returns dropped and line feeds made <br>, so
        // "a\nb" becomes "a<br>b" on one line.
        return ChapterHtmlBuilder.escape(text).replace("\\", "\\\\").replace("\r", "").replace("\n", "<br>");
    }

    /**
     * Placed after the settings' style sheet, so these rules win over equal selectors there.
     */
    private static final String QUIZ_STYLES = ".quiz-answer { display: block; margin: 8px; padding: 8px; "
        + "border-radius: 6px; background-color: silver; color: white; text-decoration: none; }\n"
        + ".quiz-next { display: block; text-align: center; font-size: 200%; text-decoration: none; }\n"
        + ".quiz-result.right { color: green; } .quiz-result.wrong { color: red; }\n";
}
