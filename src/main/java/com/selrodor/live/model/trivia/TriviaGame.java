/*
 * Settings for one trivia game, with each field tied to its JSON key through SerializedName:
 * trigger offsets, the question list, display durations, winner count, result titles, color
 * strings, and image and coupon links. The getters turn whole-second durations into milliseconds.
 * Color strings become Android color ints, with white used when a value is missing or empty.
 * Triggers are returned as a read-only view, but the question list is the object's own list.
 */
package com.selrodor.live.model.trivia;

import android.graphics.Color;
import android.text.TextUtils;

import com.selrodor.live.model.CUEToneModel;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TriviaGame implements CUEToneModel {
    @SerializedName(value = "Id")
    private String gameId;
    @SerializedName(value = "triggersJSON")
    private List<TriggerOffset> triggers;
    // These durations are whole seconds, unlike the fractional seconds used in TriggerOffset.
    @SerializedName(value = "questionDisplayDuration")
    private int questionDisplayDuration;
    @SerializedName(value = "questionTitleDisplayDuration")
    private int questionTitleDisplayDuration;
    @SerializedName(value = "rulesDisplayDuration")
    private int rulesDisplayDuration;
    @SerializedName(value = "numberOfWinners")
    private int numberOfWinners;
    @SerializedName(value = "resultViewTitleCalculating")
    private String resultViewTitleCalculating;
    @SerializedName(value = "resultViewTitleWinner")
    private String resultViewTitleWinner;
    @SerializedName(value = "resultViewTitleLoser")
    private String resultViewTitleLoser;
    @SerializedName(value = "questions")
    private List<TriviaQuestion> questions;
    // The color fields hold strings for Color.parseColor, such as #RRGGBB or #AARRGGBB, and are
    // null when the JSON omits them.
    @SerializedName(value = "navBarColor")
    private String navBarColor;
    @SerializedName(value = "selectedAnswerColor")
    private String selectedAnswerColor;
    @SerializedName(value = "xButtonColor")
    private String xButtonColor;
    @SerializedName(value = "timerViewColorNormal")
    private String timerViewColorNormal;
    @SerializedName(value = "timerViewColorExpiring")
    private String timerViewColorExpiring;
    @SerializedName(value = "timerViewColorForeground")
    private String timerViewColorForeground;
    @SerializedName(value = "sponsorImageURL")
    private String sponsorImageUrl;
    @SerializedName(value = "loserCouponURL")
    private String loserCouponUrl;
    @SerializedName(value = "winnerCouponURL")
    private String winnerCouponUrl;

    public String getGameId() {
        return gameId;
    }

    // Read-only view over the stored list; the triggersJSON key must be present, since wrapping
    // null throws.
    public List<TriggerOffset> getTriggers() {
        return Collections.unmodifiableList(triggers);
    }

    // Whole seconds times 1000, e.g. 8 gives 8000.
    public long getQuestionDisplayDurationMillis() {
        return questionDisplayDuration * 1000;
    }

    // Same scaling, e.g. 3 gives 3000.
    public long getQuestionTitleDisplayDurationMillis() {
        return questionTitleDisplayDuration * 1000;
    }

    // For example, a rules duration of 10 gives 10000.
    public long getRulesDisplayDurationMillis() {
        return rulesDisplayDuration * 1000;
    }

    public int getNumberOfWinners() {
        return numberOfWinners;
    }

    public String getResultViewTitleCalculating() {
        return resultViewTitleCalculating;
    }

    public String getResultViewTitleWinner() {
        return resultViewTitleWinner;
    }

    public String getResultViewTitleLoser() {
        return resultViewTitleLoser;
    }

    // Returns the stored list itself, not a read-only view, so changes made through it stay in
    // this game.
    public List<TriviaQuestion> getQuestions() {
        return questions;
    }

    // TextUtils.isEmpty covers both null and the empty string, and either gives Color.WHITE. Any
    // other text goes to Color.parseColor, which throws IllegalArgumentException if it cannot read
    // it; e.g. #FF0000 gives opaque red.
    public int getNavBarColor() {
        if (!TextUtils.isEmpty(navBarColor)) {
            return Color.parseColor(navBarColor);
        }
        return Color.WHITE;
    }

    public int getXButtonColor() {
        if (!TextUtils.isEmpty(xButtonColor)) {
            return Color.parseColor(xButtonColor);
        }
        return Color.WHITE;
    }

    public int getTimerViewColorNormal() {
        if (!TextUtils.isEmpty(timerViewColorNormal)) {
            return Color.parseColor(timerViewColorNormal);
        }
        return Color.WHITE;
    }

    // The normal and expiring timer colors both fall back to white, so without JSON values the
    // timer shows no color change as time runs out.
    public int getTimerViewColorExpiring() {
        if (!TextUtils.isEmpty(timerViewColorExpiring)) {
            return Color.parseColor(timerViewColorExpiring);
        }
        return Color.WHITE;
    }

    public int getTimerViewColorForeground() {
        if (!TextUtils.isEmpty(timerViewColorForeground)) {
            return Color.parseColor(timerViewColorForeground);
        }
        return Color.WHITE;
    }

    // Uses the same white fallback as the other color getters.
    public int getSelectedAnswerColor() {
        if (!TextUtils.isEmpty(selectedAnswerColor)) {
            return Color.parseColor(selectedAnswerColor);
        }
        return Color.WHITE;
    }

    public String getSponsorImageUrl() {
        return sponsorImageUrl;
    }

    public String getLoserCouponUrl() {
        return loserCouponUrl;
    }

    public String getWinnerCouponUrl() {
        return winnerCouponUrl;
    }
}
