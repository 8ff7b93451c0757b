/*
 * Tests score handling three ways: a light show tone that leads to the winner form, a trivia game
 * played to its end, and ScoreRepository called directly. start launches the app, waits for the
 * light show and trivia maps, then may feed a tone id to CUEToneViewModel. Screens that follow the
 * show's timing are reached with skipUntil, which moves the looper clock without waiting in real
 * time. Network answers use AppHost.await, which also sleeps so background threads can finish.
 */
package com.selrodor.live;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrodor.live.fragments.CUETriviaGameFragment;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.model.trivia.TriviaQuestion;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEScoreViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScoreJobsTest {

    private CUEActivity mActivity;
    private CUEDataViewModel mData;
    private CUEScoreViewModel mScores;

    private void start(String tone) throws Exception {
        mActivity = AppHost.launchListening().get();
        mData = ViewModelProviders.of(mActivity).get(CUEDataViewModel.class);
        mScores = ViewModelProviders.of(mActivity).get(CUEScoreViewModel.class);
        AppHost.await("data", () -> mData.getLightShowMaps().getValue() != null && mData.getTriviaGameMaps().getValue() != null);
        if (tone != null) {
            // Built through CUEViewModelFactory over mData, so it works on the data already
            // loaded; a null tone skips this.
            ViewModelProviders.of(mActivity, new CUEViewModelFactory(mData)).get(CUEToneViewModel.class).processTone(tone);
        }
    }

    /** Runs the main looper's clock ahead until the condition holds, without waiting in real time. */
    private static void skipUntil(String what, Callable<Boolean> condition) throws Exception {
        // At 10 ms per step the limit is 60000 ms of looper time, about 6000 steps, and the
        // condition is checked before each step.
        for (int t = 0; !condition.call(); t += 10) {
            assertTrue("timed out waiting for " + what, t < 60000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    /**
     * Fills the name, email and phone fields that both winner forms share.
     */
    private void fillForm() {
        ((TextView) view(CUEResources.IdRes.cue_trivia_form_fullname)).setText("Ada Lovelace");
        ((TextView) view(CUEResources.IdRes.cue_trivia_form_email)).setText("ada@example.com");
        ((TextView) view(CUEResources.IdRes.cue_trivia_form_phone)).setText("+44 20 7946 0000");
    }

    @Test
    public void lightShowScoreCueDecidesTheWinnerFormAndPostsItsDetails() throws Exception {
        start("4271935");
        AppHost.await("score", () -> mScores.getScoreResult().getValue() != null);
        assertTrue(mScores.getScoreResult().getValue().isNewBest());
        skipUntil("form", () -> view(CUEResources.IdRes.cue_lightshow_winner_message) != null);
        assertEquals("You are a winner! Leave your details to claim your prize.",
                ((TextView) view(CUEResources.IdRes.cue_lightshow_winner_message)).getText().toString());
        fillForm();
        final View submit = view(CUEResources.IdRes.cue_trivia_form_submit);
        // With scoring stopped the post fails, so the button must first turn off and then come
        // back on; after scoring starts again the same click goes through and the winner message
        // hides.
        mScores.stopScoring();
        submit.performClick();
        assertFalse(submit.isEnabled());
        AppHost.await("re-enabled after a failed post", submit::isEnabled);
        mScores.startScoring();
        submit.performClick();
        AppHost.await("released", () -> !view(CUEResources.IdRes.cue_lightshow_winner_message).isShown());
        // After release the light show screen's listening label is visible again.
        assertEquals(View.VISIBLE, view(CUEResources.IdRes.fragment_light_show_listening_label).getVisibility());
    }

    @Test
    public void finishedTriviaGameSubmitsItsScoreAndPostsTheWinnersDetails() throws Exception {
        start("1590847");
        TriviaGame game = mData.getTriviaGameMaps().getValue().get("1590847");
        skipUntil("game", () -> AppHost.screen(mActivity) instanceof CUETriviaGameFragment);
        for (final TriviaQuestion question : game.getQuestions()) {
            final TextView text = view(CUEResources.IdRes.cue_trivia_question);
            skipUntil(question.getQuestion(), () -> question.getQuestion().contentEquals(text.getText()) && text.isShown());
            // Answered at once for the highest score, so no other submission ranks above it.
            ((ViewGroup) view(CUEResources.IdRes.cue_trivia_answers_layout)).getChildAt(question.getCorrectAnswer()).performClick();
        }
        skipUntil("form", () -> view(CUEResources.IdRes.cue_trivia_form_layout).isShown());
        AppHost.await("score", () -> mScores.getScoreResult().getValue() != null);
        assertTrue(mScores.getScoreResult().getValue().isNewBest());
        ScoreRepository.Ranking ranking = mScores.getScoreResult().getValue().getRanking();
        // The result title comes from a template filled with "You won!", the rank and the total.
        assertEquals(mActivity.getString(CUEResources.StringRes.trivia_form_result_title_template, "You won!", ranking.getRank(), ranking.getTotal()),
                ((TextView) view(CUEResources.IdRes.cue_trivia_question)).getText().toString());

        TextView submit = view(CUEResources.IdRes.cue_trivia_form_submit);
        fillForm();
        submit.performClick();
        assertFalse(submit.isEnabled());
        // After the details are posted the button turns into a claim button, and clicking it opens
        // an activity whose data is the game's coupon URL.
        AppHost.await("details posted", submit::isEnabled);
        assertEquals(mActivity.getString(CUEResources.StringRes.trivia_form_result_claim), submit.getText().toString());
        submit.performClick();
        Intent prize = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(game.getWinnerCouponUrl(), prize.getDataString());
    }

    /**
     * Returns the first value the LiveData delivers; the observer is never removed, so later
     * values pile up unread.
     */
    private static <T> T answer(LiveData<T> live) throws Exception {
        final List<T> values = new ArrayList<>();
        live.observeForever(values::add);
        AppHost.await("answer", () -> !values.isEmpty());
        return values.get(0);
    }

    @Test
    public void answersParseIntoScoreResultsAndFailedCallsGiveNullOrFalse() throws Exception {
        AppHost.launch(); // starts the server stand-in
        ScoreRepository scores = new ScoreRepository(AppHost.app());
        // A service name unique to each run keeps earlier submissions on the shared server out of
        // this ranking, so the first score ranks 1 of 1.
        String service = "rules-" + System.nanoTime();
        ScoreRepository.UserDetails details = new ScoreRepository.UserDetails("A", "a@example.com", "1", "d", service);
        scores.start();
        ScoreRepository.ScoreResult first = answer(scores.submitScore(new ScoreRepository.ScoreSubmission(service, 3, "d", 0)));
        ScoreRepository.ScoreResult second = answer(scores.submitScore(new ScoreRepository.ScoreSubmission(service, 7, "d", 1)));
        // Score 3 comes back as no new best at rank 1 of 1; score 7 then comes back as a new best
        // at rank 1 of 2.
        assertEquals("false 1 1", first.isNewBest() + " " + first.getRanking().getRank() + " " + first.getRanking().getTotal());
        assertEquals("true 1 2", second.isNewBest() + " " + second.getRanking().getRank() + " " + second.getRanking().getTotal());
        assertTrue(answer(scores.submitUserDetails(details)));

        // Once stopped, score calls give null and detail posts give false rather than throwing.
        scores.stop();
        assertNull(answer(scores.submitScore(new ScoreRepository.ScoreSubmission(service, 9, "d", 1))));
        assertFalse(answer(scores.submitUserDetails(details)));
    }
}
