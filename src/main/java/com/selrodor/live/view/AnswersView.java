/*
 * Vertical LinearLayout holding four inflated answer cards, each reporting its index 0 to 3 to a
 * listener when clicked. A round runs in three steps. setAnswers fills the labels and resets every
 * card to the normal, enabled look. selectAnswer highlights the picked card and disables all
 * cards. showResult then colors the correct and incorrect cards. The highlight colors start from
 * resources and can be replaced through the setters.
 */
package com.selrodor.live.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrodor.live.CUEResources;

public class AnswersView extends LinearLayout {
    /**
     * Parallel arrays: cards[i] and texts[i] belong to the same inflated answer row.
     */
    private final CardView[] cards = new CardView[4];

    private final TextView[] texts = new TextView[4];

    private int correctColor;
    private int incorrectColor;
    private int selectedColor;

    /**
     * Optional. While it is null, card clicks do nothing.
     */
    private OnAnswerSelectedListener listener;

    public AnswersView(Context context) {
        super(context);
        inflateViews(context);
    }

    public AnswersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews(context);
    }

    public AnswersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnswersView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateViews(context);
    }

    private void inflateViews(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < 4; i++) {
            // Inflated without attaching and then added, so the layout's own parameters are used.
            // The layout root must be a CardView for the cast below.
            View answerView = inflater.inflate(CUEResources.LayoutRes.cue_view_trivia_answer, this, false);
            addView(answerView);
            cards[i] = (CardView) answerView;

            // A per-iteration copy of i, because the anonymous listener can only capture an
            // effectively final variable.
            final int index = i;
            cards[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAnswerSelected(index);
                    }
                }
            });
            // texts[i] is the answer TextView found inside the same inflated row as cards[i].
            texts[i] = answerView.findViewById(CUEResources.IdRes.cue_trivia_answer_text);
        }

        // Defaults are read once here. The setters below replace them, and the new values take
        // effect the next time selectAnswer or showResult runs.
        correctColor = context.getResources().getColor(CUEResources.ColorRes.trivia_correct_answer);
        incorrectColor = context.getResources().getColor(CUEResources.ColorRes.trivia_incorrect_answer);
        selectedColor = context.getResources().getColor(CUEResources.ColorRes.trivia_selected_answer);
    }

    public void setCorrectColor(int correctColor) {
        this.correctColor = correctColor;
    }

    public void setIncorrectColor(int incorrectColor) {
        this.incorrectColor = incorrectColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setOnAnswerViewListener(OnAnswerSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * index must be 0 to 3. Disabling every card blocks further clicks until setAnswers enables
     * them again.
     */
    public void selectAnswer(int index) {
        cards[index].setCardBackgroundColor(selectedColor);
        texts[index].setTextColor(getResources().getColor(CUEResources.ColorRes.trivia_selected_answer_text));
        for (CardView card : cards) {
            card.setEnabled(false);
        }
    }

    /**
     * A negative selectedIndex means nothing was picked, and then only the correct card is
     * colored. For example, with selected 1 and correct 3, card 1 gets incorrectColor and card 3
     * gets correctColor.
     */
    public void showResult(int selectedIndex, int correctIndex) {
        if (selectedIndex == correctIndex) {
            cards[correctIndex].setCardBackgroundColor(correctColor);
        } else {
            if (selectedIndex >= 0) {
                cards[selectedIndex].setCardBackgroundColor(incorrectColor);
            }

            cards[correctIndex].setCardBackgroundColor(correctColor);
        }

        // Returns the picked answer's text to the normal text color, undoing the selected text
        // color set by selectAnswer.
        if (selectedIndex >= 0) {
            texts[selectedIndex].setTextColor(getResources().getColor(CUEResources.ColorRes.trivia_normal_answer_text));
        }
    }

    /**
     * Exactly four answers are required. Each is prefixed with its letter, so answers[2] "Paris"
     * becomes "c. Paris". Colors and enabled state are reset for a fresh question.
     */
    public void setAnswers(String[] answers) {
        if (answers.length != 4) {
            throw new IllegalArgumentException("Answers count doesn't match");
        }

        for (int i = 0; i < answers.length; i++) {
            String answerText = "abcd".charAt(i) + ". " + answers[i];
            texts[i].setText(answerText);

            cards[i].setEnabled(true);
            cards[i].setCardBackgroundColor(getResources().getColor(CUEResources.ColorRes.trivia_normal_answer));
            texts[i].setTextColor(getResources().getColor(CUEResources.ColorRes.trivia_normal_answer_text));
        }
    }

    public interface OnAnswerSelectedListener {
        void onAnswerSelected(int answerIndex);
    }
}
