/*
 * Trivia question with four answer strings and a correct-answer number. The answers are gathered
 * into an array on first request, and that array is reused afterwards.
 */
package com.selrodor.live.model.trivia;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess", "unused", "SpellCheckingInspection"})
public class TriviaQuestion {
    @SerializedName(value = "question")
    private String question;
    @SerializedName(value = "answerOne")
    private String answerOne;
    @SerializedName(value = "answerTwo")
    private String answerTwo;
    @SerializedName(value = "answerThree")
    private String answerThree;
    @SerializedName(value = "answerFour")
    private String answerFour;
    @SerializedName(value = "correctAnswer")
    private int correctAnswer;
    // Cache filled by getAnswers, holding answerOne to answerFour at indexes 0 to 3.
    private String[] answerArray;

    public String getQuestion() {
        return question;
    }

    public String[] getAnswers() {
        // The array is built only once, so every caller gets the same array and a change one
        // caller makes is seen by the rest; an absent answer stays null in its slot.
        if (answerArray == null) {
            answerArray = new String[4];
            answerArray[0] = answerOne;
            answerArray[1] = answerTwo;
            answerArray[2] = answerThree;
            answerArray[3] = answerFour;
        }
        return answerArray;
    }

    public int getCorrectAnswer() {
        return correctAnswer;
    }
}
