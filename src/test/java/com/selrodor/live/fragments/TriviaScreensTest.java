/*
 * Robolectric tests of the trivia game, which a tone code opens. The tests follow the instructions
 * countdown, two questions with a falling score, the placing, the prize form and the claim. They
 * also check that the close button cancels the game and that a winner without a coupon is only
 * asked to submit. The game times questions on the wall clock but runs its timers on the looper's
 * clock. So launchHost pauses the Choreographer and records sClockBase, and idle and await advance
 * the looper by however far it lags the wall clock. Host logs each listener call as a string that
 * the tests compare as a whole.
 */
package com.selrodor.live.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrodor.live.AppHost;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;
import com.selrodor.live.TriviaGameListener;
import com.selrodor.live.view.ScoreView;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TriviaScreensTest {

    /**
     * Offset between wall time and looper uptime; idle keeps uptime + sClockBase equal to wall
     * time. Example: base 1000, wall 1500, uptime 400 gives a lag of 100 ms to run.
     */
    private static long sClockBase;

    /** A host app's activity, which hooks the game's listener where getOptionalListener finds it. */
    public static class Host extends CUEActivity implements TriviaGameListener {
        /**
         * Listener calls as text, in call order.
         */
        final List<String> told = new ArrayList<>();

        @Override
        public void onTriviaGameStarted(String code) {
            told.add("started " + code);
        }

        @Override
        public void onTriviaGameEnded(boolean feedbackDisplayed) {
            told.add("ended " + feedbackDisplayed);
        }

        @Override
        public void onTriviaGameCanceled() {
            told.add("canceled");
        }
    }

    @Test
    public void triviaToneCountsDownThenPlaysGameToPrize() throws Exception {
        Host host = launchHost();
        ViewModelProviders.of(host).get(CUEToneViewModel.class).processTone("1590847");
        idle(50);
        Fragment instructions = screen(host);
        assertTrue(instructions instanceof CUETriviaInstructionsFragment);
        assertEquals("Trivia time!", text(instructions, R.id.instructionalview_title));
        await("countdown", () -> text(instructions, R.id.instructionalview_progress_text).matches("Starting in \\d s"));

        await("game", () -> screen(host) instanceof CUETriviaGameFragment);
        Fragment game = screen(host);
        // The game screen sits on top of exactly one back stack entry.
        assertEquals(1, game.getFragmentManager().getBackStackEntryCount());
        View gap = game.getView().findViewById(R.id.cue_trivia_question_gap_layout);
        View question = game.getView().findViewById(R.id.cue_trivia_question_layout);
        ScoreView score = game.getView().findViewById(R.id.cue_trivia_score_view);
        ScoreView gapScore = game.getView().findViewById(R.id.cue_trivia_gap_score_view);
        ViewGroup answers = game.getView().findViewById(R.id.cue_trivia_answers_layout);
        await("first gap", () -> gap.getVisibility() == View.VISIBLE);
        assertEquals("Question 1", text(game, R.id.cue_trivia_gap_question_number));
        assertEquals(host.getResources().getStringArray(R.array.trivia_question_titles)[0],
                text(game, R.id.cue_trivia_gap_question_title));

        // The score falls from the maximum while the question runs; a pick freezes it.
        await("first question", () -> question.getVisibility() == View.VISIBLE && gap.getVisibility() == View.GONE);
        assertEquals("How many colours has a rainbow?", text(game, R.id.cue_trivia_question));
        assertEquals("c. Seven", ((TextView) answers.getChildAt(2).findViewById(R.id.cue_trivia_answer_text)).getText());
        await("falling score", () -> score.getScore() > 0 && score.getScore() < 700);
        answers.getChildAt(2).performClick();
        // The score frozen by the pick; 300 ms later it must be the same.
        int picked = score.getScore();
        assertTrue(picked > 0);
        idle(300);
        assertEquals(picked, score.getScore());
        int correct = host.getResources().getColor(R.color.trivia_correct_answer);
        // The picked card, c. Seven, turns the correct-answer colour.
        await("reveal", () -> ((CardView) answers.getChildAt(2)).getCardBackgroundColor().getDefaultColor() == correct);

        await("second gap", () -> gap.getVisibility() == View.VISIBLE);
        assertEquals("Question 2", text(game, R.id.cue_trivia_gap_question_number));
        // The gap screen carries the total after question 1.
        assertEquals(picked, gapScore.getScore());
        // No pick on the second question: it scores nothing and the total stays.
        await("second question", () -> question.getVisibility() == View.VISIBLE);
        assertEquals("Which note has 440 Hz?", text(game, R.id.cue_trivia_question));
        await("result", () -> text(game, R.id.cue_trivia_question).contains("You placed"));
        assertEquals(picked, score.getScore());
        assertEquals(View.VISIBLE, game.getView().findViewById(R.id.cue_trivia_form_layout).getVisibility());
        // Splits "<verdict> You placed N of M."; places 1 to 3 count as a win, which decides the
        // verdict and the prize URL checked below.
        Matcher result = Pattern.compile("(.*) You placed (\\d+) of \\d+\\.").matcher(text(game, R.id.cue_trivia_question));
        assertTrue(result.matches());
        boolean winner = Integer.parseInt(result.group(2)) <= 3;
        assertEquals(winner ? "You won!" : "Not this time.", result.group(1));

        // The form shows each error, then submits valid details; the same button then claims.
        TextView submit = game.getView().findViewById(R.id.cue_trivia_form_submit);
        assertEquals("Submit and claim prize", submit.getText());
        // An empty submit marks all three fields with an error.
        submit.performClick();
        for (int id : new int[]{R.id.cue_trivia_form_fullname_layout, R.id.cue_trivia_form_email_layout, R.id.cue_trivia_form_phone_layout}) {
            assertTrue(((TextInputLayout) game.getView().findViewById(id)).getError() != null);
        }
        ((EditText) game.getView().findViewById(R.id.cue_trivia_form_fullname)).setText("Ada Lovelace");
        ((EditText) game.getView().findViewById(R.id.cue_trivia_form_email)).setText("ada@example.com");
        ((EditText) game.getView().findViewById(R.id.cue_trivia_form_phone)).setText("+44 20 7946 0000");
        submit.performClick();
        await("submitted", () -> "Claim prize".equals(submit.getText().toString()));
        submit.performClick();
        // The claim starts an activity that views the prize URL.
        Intent prize = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(winner ? "http://localhost:38765/media/red.png" : "http://localhost:38765/media/blue.png",
                prize.getDataString());
        // Start then end, with no cancel in between.
        assertEquals("[started 1590847, ended " + winner + "]", host.told.toString());
        idle(50);
        assertTrue(screen(host) instanceof CUELightShowFragment);
    }

    @Test
    public void countdownRunsFromToneTimeAndCloseCancelsGame() throws Exception {
        Host host = launchHost();
        ViewModelProviders.of(host).get(CUEToneViewModel.class).processTone("1590847");
        // The screen comes up late; the game still starts the offset after the tone.
        Thread.sleep(500);
        idle(20);
        ProgressBar countdown = screen(host).getView().findViewById(R.id.instructionalview_progress);
        assertTrue("countdown " + countdown.getMax(), countdown.getMax() <= 2500);
        await("game", () -> screen(host) instanceof CUETriviaGameFragment);

        ImageView close = screen(host).getView().findViewById(R.id.cue_trivia_close);
        // Disabling adds a colour filter to the drawable's first layer; it is enabled again so the
        // click acts as usual.
        close.setEnabled(false);
        assertNotNull("the disabled tint", ((LayerDrawable) close.getDrawable()).getDrawable(0).getColorFilter());
        close.setEnabled(true);
        close.performClick();
        idle(50);
        assertEquals("[started 1590847, canceled]", host.told.toString());
        assertTrue(screen(host) instanceof CUELightShowFragment);
    }

    @Test
    public void winnerOfAGameWithoutWinnerCouponIsAskedToSubmit() throws Exception {
        Host host = launchHost();
        ViewModelProviders.of(host).get(CUEToneViewModel.class).processTone("1590847");
        await("game", () -> screen(host) instanceof CUETriviaGameFragment);
        Fragment game = screen(host);
        // Reflection clears winnerCouponUrl on the running game's data before the first question;
        // the field names must match the classes.
        Field gameData = CUETriviaGameFragment.class.getDeclaredField("mTriviaGame");
        gameData.setAccessible(true);
        Object trivia = gameData.get(game);
        Field winnerCoupon = trivia.getClass().getDeclaredField("winnerCouponUrl");
        winnerCoupon.setAccessible(true);
        winnerCoupon.set(trivia, null);

        View question = game.getView().findViewById(R.id.cue_trivia_question_layout);
        await("first question", () -> question.getVisibility() == View.VISIBLE);
        ((ViewGroup) game.getView().findViewById(R.id.cue_trivia_answers_layout)).getChildAt(2).performClick();
        await("result", () -> text(game, R.id.cue_trivia_question).startsWith("You won!"));
        // Without a coupon the button reads Submit, not the "Submit and claim prize" of the first
        // test.
        assertEquals("Submit", text(game, R.id.cue_trivia_form_submit));
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Starts the app with a host app's activity. */
    private static Host launchHost() throws Exception {
        // A display draws on its own clock: frames must not move time on by themselves.
        ShadowChoreographer.setPaused(true);
        Host host = AppHost.launch(Host.class, AppHost.LISTENING).get();
        CUEDataViewModel data = ViewModelProviders.of(host).get(CUEDataViewModel.class);
        // Set before the await because idle reads it, then set again after, so lag gathered during
        // launch and loading does not make the looper jump ahead at the tone.
        sClockBase = System.currentTimeMillis() - SystemClock.uptimeMillis();
        await("data", () -> data.getTriviaGameMaps().getValue() != null);
        sClockBase = System.currentTimeMillis() - SystemClock.uptimeMillis();
        return host;
    }

    private static Fragment screen(CUEActivity activity) throws Exception {
        return AppHost.screen(activity);
    }

    /**
     * Runs the main looper with its clock in step with the wall clock, as on a device (the game
     * times questions on the wall clock and its timers on the looper's clock).
     */
    private static void idle(long millis) throws Exception {
        // The do-while runs at least once, so idle(0) still catches the looper up.
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(5);
            long behind = System.currentTimeMillis() - sClockBase - SystemClock.uptimeMillis();
            // Math.max keeps the step non-negative, so the looper's clock never moves back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(behind, 0)));
        } while (System.currentTimeMillis() < end);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls for up to 15 s of wall time, running the caught-up looper between checks.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(0);
        }
    }
}
