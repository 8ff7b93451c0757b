/*
 * Shows the trivia instructions with a countdown that runs out when the trivia game should begin,
 * then swaps itself for the game fragment. newInstance stores the tone id and the trigger time in
 * the arguments. When the trivia game map arrives and the fragment is visible, the game for that
 * tone is looked up, and its trigger offset added to the trigger time gives the end point. A
 * CountDownTimer then drives the progress bar and text, plays a countdown sound once within the
 * last 5 seconds and starts a strobe once within the last 3. When it finishes with a view and a
 * parent still present, it pops the back stack and puts CUETriviaGameFragment, with the same
 * arguments, in the same container.
 */
package com.selrodor.live.fragments;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrodor.live.CUEResources;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.analytics.AnalyticsTracker;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.media.Playback;
import com.selrodor.live.utils.media.SoundEffects;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@Keep
public class CUETriviaInstructionsFragment extends BaseCameraFragment {

    /**
     * Keeps the first 23 characters of the class name as the log tag; the name is longer than
     * that, so substring does not throw.
     */
    private static final String TAG = CUETriviaInstructionsFragment.class.getSimpleName().substring(0, 23);

    /**
     * Milliseconds between ticks, so the bar and text update many times per second.
     */
    private static final int COUNT_DOWN_INTERVAL = 5;
    /**
     * Thresholds on the remaining time: the countdown sound plays at or below 5000 ms, and the
     * strobe starts at or below 3000 ms.
     */
    private static final int ENDING_TRIVIA_TIMEOUT = 5000;
    private static final int ENDING_STROBE_TIMEOUT = 3000;

    private CountDownTimer mCountDownTimer;
    private ProgressBar mCountDownProgressBar;
    private TextView mCountDownProgressText;
    private TriviaGame mTriviaGame;
    /**
     * One-shot flags, so the sound and the strobe start only on the first tick under their
     * thresholds; nothing resets them, so each fires at most once per instance.
     */
    private boolean mIsEnding = false;
    private boolean mIsStrobing = false;

    protected TextView mTitleLabel;
    protected TextView mBodyRightFirstLabel;
    protected TextView mBodyRightSecondLabel;
    protected TextView mBodyRightThirdLabel;

    public static CUETriviaInstructionsFragment newInstance(long triggerTime, String toneId) {
        Bundle arguments = new Bundle(2);
        // The data observer reads this timestamp back and treats 0 as not set.
        arguments.putLong("trigger.timestamp", triggerTime);
        arguments.putString(BUNDLE_ARG_TONE_ID, toneId);

        CUETriviaInstructionsFragment instructionsFragment = new CUETriviaInstructionsFragment();
        instructionsFragment.setArguments(arguments);
        return instructionsFragment;
    }

    @Override
    public void onDetach() {
        // Cancels the timer and all sounds on detach, so onFinish cannot swap fragments after this
        // one has left.
        resetCountDown();
        SoundEffects.stopAll();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(CUEResources.LayoutRes.cue_fragment_trivia_instructions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleLabel = view.findViewById(CUEResources.IdRes.instructionalview_title);
        mBodyRightFirstLabel = view.findViewById(CUEResources.IdRes.instructionalview_bodyright1);
        mBodyRightSecondLabel = view.findViewById(CUEResources.IdRes.instructionalview_bodyright2);
        mBodyRightThirdLabel = view.findViewById(CUEResources.IdRes.instructionalview_bodyright3);

        mCountDownProgressBar = view.findViewById(CUEResources.IdRes.instructionalview_progress);
        mCountDownProgressText = view.findViewById(CUEResources.IdRes.instructionalview_progress_text);
        View progressContainer = view.findViewById(CUEResources.IdRes.instructionalview_progress_container);
        // The progress container is made visible here rather than relying on the layout's default.
        progressContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same activity-scoped data view model the base class holds.
        CUEDataViewModel dataViewModel = ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class);
        LiveData<Map<String, TriviaGame>> triviaGameMaps = dataViewModel.getTriviaGameMaps();
        LiveDataUtils.reObserve(triviaGameMaps, this, mDataObserver);
    }

    private final Observer<Map<String, TriviaGame>> mDataObserver = new Observer<Map<String, TriviaGame>>() {
        @Override
        public void onChanged(@Nullable Map<String, TriviaGame> games) {
            // Updates while the fragment is not visible are skipped, and once mTriviaGame is set
            // later updates do nothing, so at most one countdown starts from here.
            if (games == null || !isVisible()) {
                return;
            }

            if (mTriviaGame == null) {
                Bundle arguments = getArguments();
                if (arguments == null) {
                    throw new IllegalStateException("Fail to find required arguments");
                }

                String toneId = arguments.getString(BUNDLE_ARG_TONE_ID);
                long triggerTime = arguments.getLong("trigger.timestamp");
                if (toneId == null) {
                    throw new IllegalStateException("tone_id required arguments is not set");
                }
                if (triggerTime == 0) {
                    throw new IllegalStateException("trigger.timestamp required arguments is not set");
                }

                mTriviaGame = games.get(toneId);

                long offsetMillis = Playback.getTriggerOffsetMillis(mTriviaGame, toneId);
                // An offset of -1 means no countdown; the game stays set, so later map updates do
                // not retry.
                if (offsetMillis != -1) {
                    long currentTime = System.currentTimeMillis();
                    // What is left of the offset since the tone.
                    long remainingMillis = triggerTime + offsetMillis - currentTime;
                    // Example: a trigger time of 10,000, an offset of 30,000 and a current time of
                    // 25,000 leave 15,000 ms for the countdown.
                    startCountDown(remainingMillis);
                }
            }
        }
    };

    @Override
    protected boolean allowToneHandler() {
        // Always true, so tone listening is paused on attach and resumed on detach for this
        // fragment.
        return true;
    }

    @Override
    protected boolean isToneRequired() {
        // The tone id argument is mandatory, so the base getToneId() throws when it is missing;
        // startCountDown reads it for the analytics event.
        return true;
    }

    @Override
    protected int getCameraType() {
        return -1;
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        // The labels come from fixed string resources; cueData itself is not read.
        mTitleLabel.setText(CUEResources.StringRes.trivia_game_instruction_title);
        mBodyRightFirstLabel.setText(CUEResources.StringRes.trivia_game_instruction_01);
        mBodyRightSecondLabel.setText(CUEResources.StringRes.trivia_game_instruction_02);
        mBodyRightThirdLabel.setText(CUEResources.StringRes.trivia_game_instruction_03);
    }

    private void startCountDown(long durationMillis) {
        Context context = requireContext();
        // An analytics event named trivia, with the tone as its trigger, is sent each time a
        // countdown starts.
        AnalyticsEvent event = new AnalyticsEvent.Builder("trivia")
                .put("trigger", getToneId())
                .build();
        AnalyticsTracker.send(context, event);

        // Any running timer is canceled first, so two timers never drive the same views.
        resetCountDown();
        // Max and secondary progress are both the full duration, cast to int; each tick then sets
        // the progress to the elapsed time.
        mCountDownProgressBar.setMax((int) durationMillis);
        mCountDownProgressBar.setSecondaryProgress((int) durationMillis);
        mCountDownTimer = new CountDownTimer(durationMillis, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: with 15,000 ms in total and 12,400 left, the progress is 2,600 of
                // 15,000 and the text shows 12 seconds, since toSeconds truncates.
                final int progressValue = (int) (durationMillis - millisUntilFinished);
                mCountDownProgressBar.setProgress(progressValue);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                String countDownText = getString(CUEResources.StringRes.trivia_game_instruction_countdown, seconds);
                mCountDownProgressText.setText(countDownText);
                if (millisUntilFinished <= ENDING_TRIVIA_TIMEOUT && !mIsEnding) {
                    SoundEffects.play(SoundEffects.RULES_DISPLAY_COUNTDOWN_SOUND_ID, false);
                    mIsEnding = true;
                }
                if (millisUntilFinished <= ENDING_STROBE_TIMEOUT && !mIsStrobing) {
                    getCameraController().strobe(0, ENDING_STROBE_TIMEOUT, 50);
                    mIsStrobing = true;
                }
            }

            @Override
            public void onFinish() {
                // The bar is filled even when the swap below is skipped.
                mCountDownProgressBar.setProgress(mCountDownProgressBar.getMax());
                Bundle arguments = getArguments();
                View fragmentView = getView();
                // Without a view, arguments or a parent the swap cannot be made, so this fragment
                // stays on screen.
                if (fragmentView == null || arguments == null) {
                    return;
                }

                ViewGroup parentView = (ViewGroup) fragmentView.getParent();
                if (parentView == null) {
                    return;
                }

                // The parent's id becomes the container for the game fragment, so the game takes
                // the slot this fragment held.
                int containerId = parentView.getId();

                FragmentManager supportFragmentManager = requireFragmentManager();
                // Pops the back stack, then adds the game fragment under this fragment's tag with
                // the same arguments, so it receives the same tone id and trigger time.
                supportFragmentManager.popBackStack();
                SupportFragmentUtils.replaceFragment(supportFragmentManager,
                        containerId,
                        CUETriviaGameFragment.newInstance(arguments),
                        getTag(),
                        true);
            }
        }.start();
    }

    private void resetCountDown() {
        // Cancel stops both further ticks and onFinish; nulling the field makes a second reset a
        // no-op.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

}
