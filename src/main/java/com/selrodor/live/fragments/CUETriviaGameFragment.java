/*
 * Runs a timed trivia round over the camera screen and then collects the player's result and
 * contact details. When the observed game map arrives, startGame looks up the game for this
 * fragment's tone and calls nextQuestion. Each question first shows a gap screen, then a question
 * timed against the tone trigger time, then a countdown whose ticks lower the possible score, then
 * a reveal after which the next question is posted. After the last question, finishGame submits
 * the total score, shows the form and a loading animation. The score and form observers then set
 * the winner and submitted flags that drive the form button.
 */
package com.selrodor.live.fragments;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrodor.live.CUEResources;
import com.selrodor.live.TriviaGameListener;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.model.trivia.TriviaQuestion;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.media.LightShow;
import com.selrodor.live.utils.media.Playback;
import com.selrodor.live.utils.media.SoundEffects;
import com.selrodor.live.view.AnswersView;
import com.selrodor.live.view.CountdownProgressBar;
import com.selrodor.live.view.ScoreView;
import com.selrodor.live.viewmodel.CUEScoreViewModel;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Map;
import java.util.Random;

/**
 * Handles the trivia game logic. The fragment handles open/close actions and question progress scheduling.
 */
@Keep
public class CUETriviaGameFragment extends BaseCameraFragment {

    /**
     * Fraction of the question duration after which the progress bar switches to its expiring
     * color; a 10000 ms question gives a 7500 ms expiring timeout.
     */
    public static final double COUNT_DOWN_EXPIRING_SECTION = 0.75;
    /**
     * Tick period in milliseconds for both countdown timers, so score and progress update almost
     * continuously.
     */
    private static final int COUNT_DOWN_INTERVAL = 5;
    /**
     * Each dot step of the loading animation lasts 500 ms, and the whole loading bar fills over 20
     * seconds.
     */
    private static final int LOADING_RESULT_INTERVAL = 500;
    private static final int LOADING_RESULT_DURATION = 20000;
    /**
     * Once no more than 3000 ms remain, the strobe starts and runs for that same span with a 50 ms
     * period.
     */
    private final static int ENDING_ANSWER_TIMEOUT = 3000;
    private static final int ENDING_STROBE_PERIOD = 50;
    /**
     * Remaining-time thresholds in milliseconds, checked in order; each one triggers a single
     * vibration per question.
     */
    private static final int[] VIBRATION_TIMEOUTS = new int[]{3000, 2000, 1000};
    /**
     * Sentinel compared with the question's correct answer index at timeout, so with no selection
     * the incorrect path runs unless that index is itself -1.
     */
    private static final int NOT_SELECTED_ANSWER = -1;
    private static final int INVALID_QUESTION_NUMBER = -1;
    /**
     * Time the revealed answer stays on screen; it also counts once per past question in the
     * schedule computed by scheduleSponsorView.
     */
    private static final int REVEAL_ANSWER_DELAY = 2000;
    private static final int FIRST_QUESTION_START_DELAY = 1000;
    /**
     * Used as both max and progress in finishGame so the bar shows as full while results load.
     */
    private final static int DUMB_COUNT_DOWN_PROGRESS = 10;
    private final static int DOTS_NUMBER = 4;
    private final static String TAG = "CUETriviaGameFragment";

    private AnswersView mAnswersView;
    private CountDownTimer mCountDownTimer;
    private CountdownProgressBar mCountDownBar;
    private ImageView mCloseButton;
    private ScoreView mScoreView;
    private TextView mQuestionNumberText;
    private TextView mQuestionNumberDots;
    private TextView mQuestionText;
    private TriviaGameListener mListener;
    private TriviaGame mTriviaGame;
    /**
     * Index of the chosen answer for the current question; it is reset to the sentinel by
     * nextQuestion and startGame.
     */
    private int mSelectedAnswer = NOT_SELECTED_ANSWER;
    private int mCurrentQuestion = INVALID_QUESTION_NUMBER;
    private int mQuestionScore;
    private int mTotalScore;
    /**
     * Replaced by the game's own maximum in startGame; it is the score at full remaining time.
     */
    private int mQuestionMaxScore = 1000;
    private View mNavBarView;
    private View mQuestionLayout;
    private CountDownTimer mLoadingTimer;
    private View mFormView;
    private EditText mFormFullname;
    private EditText mFormEmail;
    private EditText mFormPhone;
    private TextInputLayout mFormFullnameLayout;
    private TextInputLayout mFormEmailLayout;
    private TextInputLayout mFormPhoneLayout;
    private TextView mSubmitForm;
    private View mQuestionGapLayout;
    private SimpleDraweeView mGapSponsorImage;
    private ScoreView mGapScoreView;
    private TextView mGapQuestionNumber;
    private TextView mGapQuestionTitle;
    private String[] mQuestionTitles;
    /**
     * Bound to the main looper so timer and schedule callbacks touch views on the UI thread, and
     * onDetach can drop every pending task at once.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads mCurrentQuestion when it runs, not when posted, so it always advances from the
     * question that just timed out.
     */
    private final Runnable mNextQuestionTask = new Runnable() {
        @Override
        public void run() {
            nextQuestion(mCurrentQuestion + 1);
        }
    };
    private CUEScoreViewModel mScoreViewModel;
    /**
     * Index into VIBRATION_TIMEOUTS of the next threshold still to fire.
     */
    private int mNextVibration = 0;
    private boolean mEnding = false;
    /**
     * Null until the score result arrives; getResultMessage, refreshFormButtonText and gotoPrize
     * all treat null as an unknown outcome.
     */
    private Boolean mWinner;
    /**
     * Trigger time and start offset anchor the whole question schedule to when the tone was heard.
     */
    private long mTriggerTime;
    private long mStartDelay;
    /**
     * Set from the answer result observer; it decides whether the form button submits or opens the
     * prize.
     */
    private boolean mSubmitted;
    /**
     * Receives the ranking after finishGame submits the score, stores whether it is a new best and
     * replaces the question text with the result title and rank.
     */
    private final Observer<ScoreRepository.ScoreResult> mWinnerObserver = new Observer<ScoreRepository.ScoreResult>() {
        @Override
        public void onChanged(@Nullable ScoreRepository.ScoreResult result) {
            // A null result is treated as a failed submission and only an error message is shown.
            if (result == null) {
                displayErrorMessage(getString(CUEResources.StringRes.cue_generic_error_message));
                return;
            }
            mWinner = result.isNewBest();
            String title;
            if (mWinner) {
                title = mTriviaGame.getResultViewTitleWinner();
            } else {
                title = mTriviaGame.getResultViewTitleLoser();
            }
            // The template gets the winner or loser title plus the rank and the total number of
            // ranked entries.
            mQuestionText.setText(getString(CUEResources.StringRes.trivia_form_result_title_template, title, result.getRanking().getRank(), result.getRanking().getTotal()));
            refreshFormButtonText();
            mQuestionNumberText.setVisibility(View.GONE);
            mQuestionNumberDots.setVisibility(View.GONE);
        }
    };

    /**
     * After a form submission, records the submitted flag and re-enables the button that
     * submitForm disabled.
     */
    private final Observer<Boolean> mFormDataObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(@Nullable Boolean submitted) {
            if (submitted == null) {
                return;
            }
            mSubmitted = submitted;
            mSubmitForm.setEnabled(true);
            refreshFormButtonText();
        }
    };
    /**
     * Starts the game once, only while visible and before a game is set, so later emissions of the
     * map do not restart a running round.
     */
    private final Observer<Map<String, TriviaGame>> mDataObserver = new Observer<Map<String, TriviaGame>>() {
        @Override
        public void onChanged(@Nullable Map<String, TriviaGame> games) {
            if (games == null) {
                return;
            }
            if (isVisible() && mTriviaGame == null) {
                String toneId = getToneId();
                if (toneId == null) {
                    throw new IllegalStateException("tone_id required arguments is not set");
                }
                Bundle arguments = getArguments();
                if (arguments == null) {
                    throw new IllegalStateException("trigger.timestamp required arguments is not set");
                }
                TriviaGame game = games.get(toneId);
                // The trigger timestamp and the per-tone offset from Playback become the base
                // times for scheduleSponsorView.
                long toneTriggeredAtMills = arguments.getLong("trigger.timestamp");
                long startDelay = Playback.getTriggerOffsetMillis(game, toneId);
                startGame(game, toneTriggeredAtMills, startDelay);
            }
        }
    };

    /**
     * Initialize the fragment
     *
     * @param args required arguments
     * @return a new instance of the view fragment
     */
    public static CUETriviaGameFragment newInstance(Bundle args) {
        // Both arguments are checked here because mDataObserver later needs them to start the
        // game.
        if (!args.containsKey(BUNDLE_ARG_TONE_ID)) {
            throw new IllegalArgumentException("tone_id required argument is not set");
        }
        if (!args.containsKey("trigger.timestamp")) {
            throw new IllegalArgumentException("trigger.timestamp required argument is not set");
        }
        CUETriviaGameFragment fragment = new CUETriviaGameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isToneRequired() {
        return true;
    }

    @Override
    protected boolean allowToneHandler() {
        return true;
    }

    @Override
    protected int getCameraType() {
        return -1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is optional, so every callback to it below checks for null first.
        mListener = SupportFragmentUtils.getOptionalListener(this, TriviaGameListener.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mScoreViewModel is assigned in onActivityCreated, which runs before onStart in the
        // fragment lifecycle.
        mScoreViewModel.startScoring();
    }

    @Override
    public void onDetach() {
        mListener = null;
        mTriviaGame = null;
        // Pending question and reveal tasks are removed first so none of them runs on the detached
        // fragment, then sounds and both timers are stopped.
        mMainHandler.removeCallbacksAndMessages(null);
        mScoreViewModel.stopScoring();
        SoundEffects.stopAll();
        resetCountDown();
        resetLoadingTimes();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(CUEResources.LayoutRes.cue_fragment_trivia_game, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mQuestionLayout = view.findViewById(CUEResources.IdRes.cue_trivia_question_layout);

        mCountDownBar = view.findViewById(CUEResources.IdRes.cue_trivia_count_down);
        mScoreView = view.findViewById(CUEResources.IdRes.cue_trivia_score_view);
        mQuestionNumberText = view.findViewById(CUEResources.IdRes.cue_trivia_question_number);
        mQuestionNumberDots = view.findViewById(CUEResources.IdRes.cue_trivia_question_number_dots);
        mQuestionText = view.findViewById(CUEResources.IdRes.cue_trivia_question);
        mAnswersView = view.findViewById(CUEResources.IdRes.cue_trivia_answers_layout);
        mNavBarView = view.findViewById(CUEResources.IdRes.cue_trivia_header_view);

        mQuestionGapLayout = view.findViewById(CUEResources.IdRes.cue_trivia_question_gap_layout);
        mGapSponsorImage = view.findViewById(CUEResources.IdRes.cue_trivia_gap_logo);
        mGapScoreView = view.findViewById(CUEResources.IdRes.cue_trivia_gap_score_view);
        mGapQuestionNumber = view.findViewById(CUEResources.IdRes.cue_trivia_gap_question_number);
        mGapQuestionTitle = view.findViewById(CUEResources.IdRes.cue_trivia_gap_question_title);

        mFormView = view.findViewById(CUEResources.IdRes.cue_trivia_form_layout);
        mFormFullname = view.findViewById(CUEResources.IdRes.cue_trivia_form_fullname);
        mFormEmail = view.findViewById(CUEResources.IdRes.cue_trivia_form_email);
        mFormPhone = view.findViewById(CUEResources.IdRes.cue_trivia_form_phone);
        mSubmitForm = view.findViewById(CUEResources.IdRes.cue_trivia_form_submit);
        mFormFullnameLayout = view.findViewById(CUEResources.IdRes.cue_trivia_form_fullname_layout);
        mFormEmailLayout = view.findViewById(CUEResources.IdRes.cue_trivia_form_email_layout);
        mFormPhoneLayout = view.findViewById(CUEResources.IdRes.cue_trivia_form_phone_layout);

        // The same button submits the form first and opens the prize once the submission is
        // confirmed.
        mSubmitForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSubmitted) {
                    gotoPrize();
                } else {
                    submitForm();
                }
            }
        });
        mQuestionTitles = getResources().getStringArray(CUEResources.ArrayRes.trivia_question_titles);
        mCloseButton = view.findViewById(CUEResources.IdRes.cue_trivia_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTriviaGameCanceled();
                }
                // Closing always pops this fragment, whether or not a listener is attached.
                requireFragmentManager().popBackStack();
            }
        });
        // Selecting an answer freezes the displayed score at the current question score;
        // calculateQuestionScore stops lowering it while a selection exists.
        mAnswersView.setOnAnswerViewListener(new AnswersView.OnAnswerSelectedListener() {
            @Override
            public void onAnswerSelected(int answer) {
                mSelectedAnswer = answer;
                mScoreView.setScore(mQuestionScore);
                mAnswersView.selectAnswer(answer);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observers are attached here, with the score view model scoped to the activity, so
        // results survive this fragment being recreated.
        LiveDataUtils.reObserve(getCueDataViewModel().getTriviaGameMaps(), this, mDataObserver);
        mScoreViewModel = ViewModelProviders.of(requireActivity()).get(CUEScoreViewModel.class);
        LiveDataUtils.reObserve(mScoreViewModel.getScoreResult(), this, mWinnerObserver);
        LiveDataUtils.reObserve(mScoreViewModel.getAnswerResult(), this, mFormDataObserver);
    }

    /**
     * Tints the close button and nav bar and sets the selected answer color, each only when the
     * game supplies a non-white value.
     */
    private void initColors() {
        // White marks an unset color
        int closeButtonColor = mTriviaGame.getXButtonColor();
        if (closeButtonColor != Color.WHITE) {
            Drawable closeButtonDrawable = mCloseButton.getDrawable();
            DrawableCompat.setTint(closeButtonDrawable, closeButtonColor);
        }

        int navBarColor = mTriviaGame.getNavBarColor();
        if (navBarColor != Color.WHITE) {
            Drawable navBarDrawable = mNavBarView.getBackground();
            DrawableCompat.setTint(navBarDrawable, navBarColor);
        }

        int selectedAnswerColor = mTriviaGame.getSelectedAnswerColor();
        if (selectedAnswerColor != Color.WHITE) {
            mAnswersView.setSelectedColor(selectedAnswerColor);
        }
    }

    /**
     * Called before each question and before the loading timer, so the bar regains the game's
     * colors after finishGame changes its state.
     */
    private void initCountDownColors() {
        int colorNormal = mTriviaGame.getTimerViewColorNormal();
        if (colorNormal != Color.WHITE) {
            mCountDownBar.setBackgroundColor(colorNormal);
        }

        int colorForeground = mTriviaGame.getTimerViewColorForeground();
        if (colorForeground != Color.WHITE) {
            mCountDownBar.setProgressColor(colorForeground);
        }

        int colorExpiring = mTriviaGame.getTimerViewColorExpiring();
        if (colorExpiring != Color.WHITE) {
            mCountDownBar.setTimeExpiringColor(colorExpiring);
        }

    }

    /**
     * Loads the sponsor logo shown on the gap screen between questions, when the game has one.
     */
    private void prepareGap() {
        String sponsorUrl = mTriviaGame.getSponsorImageUrl();
        if (sponsorUrl != null) {
            mGapSponsorImage.setImageURI(sponsorUrl);
        }
    }

    /**
     * Stores the timing base and max score, resets round state, applies colors and starts question
     * 0.
     */
    private void startGame(TriviaGame triviaGame, long toneTriggeredAtMills, long startDelayMillis) {
        mTriviaGame = triviaGame;
        mTriggerTime = toneTriggeredAtMills;
        mStartDelay = startDelayMillis;
        // Every countdown tick derives the question score from this maximum.
        mQuestionMaxScore = Playback.getMaxQuestionScore(mTriviaGame);
        // Resets state so a game started on a re-attached fragment does not carry over the old
        // score, selection or result.
        mCurrentQuestion = INVALID_QUESTION_NUMBER;
        mSelectedAnswer = NOT_SELECTED_ANSWER;
        mTotalScore = 0;
        mWinner = null;
        mSubmitted = false;
        if (mListener != null) {
            mListener.onTriviaGameStarted(getToneId());
        }
        initColors();
        prepareGap();
        nextQuestion(0);
    }

    /**
     * Computes when the question should appear from the trigger time; each earlier question used
     * one title display, one question display and one reveal delay.
     */
    private void scheduleSponsorView(int questionNumber) {
        long delay;

        // How long the questions are in front of us
        long questionTitleDuration = (questionNumber + 1) * mTriviaGame.getQuestionTitleDisplayDurationMillis();
        // Example: question 2 with 3000 ms titles and 10000 ms questions gives 9000 + 20000 + 4000
        // = 33000 ms, plus the 1000 ms first-question delay.
        long questionDuration = questionNumber * mTriviaGame.getQuestionDisplayDurationMillis();
        long rulesDuration = questionNumber * REVEAL_ANSWER_DELAY;

        long duration = questionTitleDuration + questionDuration + rulesDuration;

        // The first question started FIRST_QUESTION_START_DELAY later
        long initDelay = questionNumber > 0 ? FIRST_QUESTION_START_DELAY : 0;
        // If 30000 ms have passed since trigger plus offset, elapsedTime is 30000 - 33000 - 1000 =
        // -4000, so the question shows after 4000 ms.
        long elapsedTime = System.currentTimeMillis() - mTriggerTime - mStartDelay - duration - initDelay;
        Log.d(TAG, "Sponsor view delay: " + elapsedTime);
        // A positive elapsed time means the schedule is behind, and the negative delay makes the
        // Handler run the task as soon as possible.
        delay = -elapsedTime;
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showQuestion();
            }
        }, delay);
    }

    /**
     * Resets per-question state before the end check, so finishGame also sees no pending selection
     * or expiry state.
     */
    private void nextQuestion(int questionNumber) {
        if (!isAdded()) {
            return;
        }
        initCountDownColors();
        mNextVibration = 0;
        mEnding = false;
        mSelectedAnswer = NOT_SELECTED_ANSWER;
        mCurrentQuestion = questionNumber;
        // The score starts at the maximum and only falls as the countdown ticks.
        mQuestionScore = mQuestionMaxScore;

        // Moving past the last question index ends the round instead of scheduling a gap.
        if (mCurrentQuestion >= mTriviaGame.getQuestions().size()) {
            finishGame();
            return;
        }

        // The gap screen stays up until the scheduled showQuestion replaces it.
        showGapLayout();

        scheduleSponsorView(mCurrentQuestion);
    }

    /**
     * Fills the question and answers, sets the bar to the question duration in milliseconds and
     * starts the countdown, delayed by one second for the first question.
     */
    private void showQuestion() {
        if (!isAdded()) {
            return;
        }
        TriviaQuestion question = mTriviaGame.getQuestions().get(this.mCurrentQuestion);
        final int questionDuration = (int) mTriviaGame.getQuestionDisplayDurationMillis();
        mCountDownBar.setMax(questionDuration);
        mCountDownBar.setTimeExpiringTimeout((int) (questionDuration * COUNT_DOWN_EXPIRING_SECTION));
        mCountDownBar.setProgress(0);
        // Secondary progress covers the full bar while primary progress grows from zero as time
        // elapses.
        mCountDownBar.setSecondaryProgress(questionDuration);

        String questionNumber = getString(CUEResources.StringRes.trivia_question_number_template, this.mCurrentQuestion + 1);
        mQuestionNumberText.setText(questionNumber);
        mQuestionText.setText(question.getQuestion());
        mAnswersView.setAnswers(question.getAnswers());
        mQuestionLayout.setVisibility(View.VISIBLE);
        mQuestionGapLayout.setVisibility(View.GONE);

        // Delays first question 1 second
        if (this.mCurrentQuestion == 0) {
            // This extra second is the initDelay that scheduleSponsorView adds for every later
            // question.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchQuestionTimer(questionDuration);
                }
            }, FIRST_QUESTION_START_DELAY);
        } else {
            launchQuestionTimer(questionDuration);
        }
    }

    /**
     * Turns on the flash and the looping countdown sound, then starts the timer.
     */
    private void launchQuestionTimer(int questionDuration) {
        getCameraController().flashOn();
        SoundEffects.play(SoundEffects.QUESTION_COUNTDOWN_SOUND_ID, true);
        startCountDown(questionDuration);
    }

    /**
     * Shows the running total and a title for the coming question; indexes past the title array
     * fall back to a generic title.
     */
    private void showGapLayout() {
        if (!isAdded()) {
            return;
        }

        mGapScoreView.setScore(mTotalScore);
        String questionNumber = getString(CUEResources.StringRes.trivia_question_number_template, this.mCurrentQuestion + 1);
        mGapQuestionNumber.setText(questionNumber);

        String title;
        if (mCurrentQuestion < mQuestionTitles.length) {
            title = mQuestionTitles[mCurrentQuestion];
        } else {
            title = getString(CUEResources.StringRes.trivia_question_title_more);
        }
        mGapQuestionTitle.setText(title);
        mQuestionLayout.setVisibility(View.GONE);
        mQuestionGapLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the camera light, shows a random loading message, fills the bar, submits the total
     * score and swaps the answers for the form.
     */
    private void finishGame() {
        if (!isAdded()) {
            return;
        }
        getCameraController().stopFlash();
        getCameraController().flashOff();
        mCountDownBar.disableTimeExpiring();
        refreshFormButtonText();
        Random random = new Random(System.currentTimeMillis());
        String[] messages = getResources().getStringArray(CUEResources.ArrayRes.trivia_loading_messages);
        // The random index is always within the array because nextInt is bounded by its length.
        String message = messages[random.nextInt(messages.length)];
        mQuestionNumberText.setText(message);
        mQuestionNumberText.setVisibility(View.VISIBLE);
        mQuestionNumberDots.setVisibility(View.VISIBLE);
        mCountDownBar.setMax(DUMB_COUNT_DOWN_PROGRESS);
        mCountDownBar.setProgress(DUMB_COUNT_DOWN_PROGRESS);
        // Cancels any question timer still running so its ticks cannot overwrite the loading bar.
        resetCountDown();

        mScoreView.setScore(mTotalScore);
        mQuestionText.setText(mTriviaGame.getResultViewTitleCalculating());

        int winnerAmount = mTriviaGame.getNumberOfWinners();
        String gameId = mTriviaGame.getGameId();
        // The winner count and game id go with the score; the result arrives later through
        // mWinnerObserver.
        mScoreViewModel.submitScoreWithId(gameId, mTotalScore, winnerAmount);
        mAnswersView.setVisibility(View.GONE);
        mFormView.setVisibility(View.VISIBLE);
        startLoadingTimer();
    }

    /**
     * Validates all three fields in one pass so every invalid field shows its error at once, then
     * submits only if all pass.
     */
    private void submitForm() {
        String fullname = mFormFullname.getText().toString();
        String email = mFormEmail.getText().toString();
        String phone = mFormPhone.getText().toString();
        boolean valid = true;

        if (TextUtils.isEmpty(fullname)) {
            mFormFullnameLayout.setError(getText(CUEResources.StringRes.trivia_form_fullname_error));
            valid = false;
        } else {
            mFormFullnameLayout.setError(null);
            mFormFullnameLayout.setErrorEnabled(false);
        }

        // The email and phone fields must be non-empty and also match the platform patterns.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mFormEmailLayout.setError(getText(CUEResources.StringRes.trivia_form_email_error));
            valid = false;
        } else {
            mFormEmailLayout.setError(null);
            mFormEmailLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(phone) || !Patterns.PHONE.matcher(phone).matches()) {
            mFormPhoneLayout.setError(getText(CUEResources.StringRes.trivia_form_phone_error));
            valid = false;
        } else {
            mFormPhoneLayout.setError(null);
            mFormPhoneLayout.setErrorEnabled(false);
        }

        if (valid) {
            mScoreViewModel.submitAnswer(fullname, email, phone, mTriviaGame.getGameId());
            // Not allowing multiple submission until next phase
            mSubmitForm.setEnabled(false);
        }
    }

    private void startCountDown(final long time) {
        resetCountDown();
        // The timer runs on the calling thread's looper; ticks update progress and onFinish
        // resolves the question.
        mCountDownTimer = new CountDownTimer(time, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long remainingTime) {
                updateQuestionProgress(remainingTime, time);
            }

            @Override
            public void onFinish() {
                onQuestionTimeout();
            }
        }.start();
    }

    /**
     * Cancels and clears the timer; safe to call when none is running.
     */
    private void resetCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Called on each tick to update the score, progress, vibrations and expiry strobe; the
     * displayed score changes only while no answer is selected.
     */
    private void updateQuestionProgress(long remainingTime, long duration) {
        if (!isAdded()) {
            return;
        }
        mQuestionScore = calculateQuestionScore(remainingTime, duration);

        // Progress is elapsed time, so the bar fills from 0 toward the duration.
        mCountDownBar.setProgress((int) (duration - remainingTime));
        // Only one threshold is checked per tick, in order, so each vibration fires once even
        // though ticks arrive every 5 ms.
        if (mNextVibration < VIBRATION_TIMEOUTS.length && VIBRATION_TIMEOUTS[mNextVibration] >= remainingTime) {
            LightShow.vibrate(requireContext());
            mNextVibration++;
        }

        // mEnding keeps the strobe from restarting on every tick in the last three seconds.
        if (ENDING_ANSWER_TIMEOUT >= remainingTime && !mEnding) {
            onTimeExpiring();
        }

        if (mSelectedAnswer == NOT_SELECTED_ANSWER) {
            mScoreView.setScore(mQuestionScore);
        }
    }

    /**
     * Stops the strobe, scores the question, reveals the correct answer and posts the next
     * question after the reveal delay.
     */
    private void onQuestionTimeout() {
        if (!isAdded()) {
            return;
        }
        getCameraController().stopStrobe();
        mCountDownBar.setProgress(mCountDownBar.getMax());
        TriviaQuestion question = mTriviaGame.getQuestions().get(mCurrentQuestion);
        int correctAnswer = question.getCorrectAnswer();
        if (correctAnswer != mSelectedAnswer) {
            onIncorrectAnswer();
            mScoreView.setScore(0);
        } else {
            // Only a correct answer adds to the total, using the score frozen when the answer was
            // picked.
            mTotalScore += mQuestionScore;
            onCorrectAnswer();
        }
        mAnswersView.showResult(mSelectedAnswer, correctAnswer);
        mMainHandler.postDelayed(mNextQuestionTask, REVEAL_ANSWER_DELAY);
    }

    /**
     * Scales the maximum by remaining time while unanswered: 1000 max, 7500 of 10000 ms left gives
     * 750; once an answer is chosen the stored score is returned unchanged.
     */
    private int calculateQuestionScore(long remainingTime, long duration) {
        if (mSelectedAnswer == NOT_SELECTED_ANSWER) {
            mQuestionScore = (int) ((float) mQuestionMaxScore * remainingTime / duration);
        }
        return mQuestionScore;
    }

    private void onCorrectAnswer() {
        getCameraController().flashOn();
        SoundEffects.play(SoundEffects.ANSWER_CORRECT_SOUND_ID, false);
    }

    private void onIncorrectAnswer() {
        getCameraController().flashOff();
        SoundEffects.play(SoundEffects.ANSWER_INCORRECT_SOUND_ID, false);
    }

    /**
     * Strobes for the final window and marks the question as ending.
     */
    private void onTimeExpiring() {
        getCameraController().strobe(0, ENDING_ANSWER_TIMEOUT, ENDING_STROBE_PERIOD);
        mEnding = true;
    }

    /**
     * Runs a 20 second timer that animates the loading dots and fills the bar while the score
     * result is awaited.
     */
    private void startLoadingTimer() {
        resetLoadingTimes();
        initCountDownColors();
        mCountDownBar.setMax(LOADING_RESULT_DURATION);
        mCountDownBar.setSecondaryProgress(LOADING_RESULT_DURATION);
        mLoadingTimer = new CountDownTimer(LOADING_RESULT_DURATION, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The step index falls every 500 ms: 40 % 4 = 0 gives three dots, 39 % 4 = 3 gives
                // none, then one and two dots, repeating.
                int count = ((int) (millisUntilFinished / LOADING_RESULT_INTERVAL)) % DOTS_NUMBER;
                // A char array of the wanted length starts filled with null characters, which are
                // replaced with dots.
                String dots = new String(new char[DOTS_NUMBER - count - 1]).replace('\0', '.');
                mQuestionNumberDots.setText(dots);
                mCountDownBar.setProgress((int) (LOADING_RESULT_DURATION - millisUntilFinished));
            }

            @Override
            public void onFinish() {
                SoundEffects.stopAll();
                mCountDownBar.setProgress(mCountDownBar.getMax());
            }
        }.start();
    }

    private void resetLoadingTimes() {
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
            mLoadingTimer = null;
        }
    }

    /**
     * Does nothing until the winner is known; otherwise opens the winner or loser coupon and
     * closes the game.
     */
    private void gotoPrize() {
        if (mWinner == null) {
            return;
        }
        boolean isWinner = mWinner != null && mWinner;
        String url;
        if (isWinner) {
            url = mTriviaGame.getWinnerCouponUrl();
        } else {
            url = mTriviaGame.getLoserCouponUrl();
        }
        // Without a coupon URL the fragment just closes and the listener is not told the game
        // ended.
        if (url == null) {
            requireFragmentManager().popBackStack();
            return;
        }
        Playback.openUrl(requireContext(), url);
        if (mListener != null) {
            mListener.onTriviaGameEnded(isWinner);
        }

        requireFragmentManager().popBackStack();
    }

    /**
     * Keeps the button disabled while a submission is confirmed but the ranking is still pending,
     * and updates its label.
     */
    private void refreshFormButtonText() {
        int message = getResultMessage(mSubmitted, mWinner);
        boolean unknownWinner = mWinner == null;
        if (mSubmitted && unknownWinner) {
            mSubmitForm.setEnabled(false);
        } else {
            mSubmitForm.setEnabled(true);
        }
        mSubmitForm.setText(message);
    }

    /**
     * Picks the button label from the submitted flag, the winner state and which coupon URLs
     * exist; for example a loser who has not submitted, with only a winner URL, gets the plain
     * submit label.
     */
    private int getResultMessage(boolean submitted, Boolean isWinner) {
        String winnerUrl = mTriviaGame.getWinnerCouponUrl();
        String loserUrl = mTriviaGame.getLoserCouponUrl();
        boolean unknownWinner = isWinner == null;
        boolean aWinner = isWinner != null && isWinner;
        if (unknownWinner && !submitted) {
            // Default value
            if (winnerUrl != null && loserUrl != null) {
                // Prize for all coupons
                return CUEResources.StringRes.trivia_form_result_submit_and_claim;
            } else {
                // Submit only
                return CUEResources.StringRes.trivia_form_result_submit;
            }
        } else if (unknownWinner) {
            // Only submitted form
            return CUEResources.StringRes.trivia_form_result_submitted;
        } else if (aWinner && !submitted) {
            // Winner form
            if (winnerUrl != null) {
                // A known winner who has not submitted sees a claim option only when a winner
                // coupon exists.
                return CUEResources.StringRes.trivia_form_result_submit_and_claim;
            } else {
                return CUEResources.StringRes.trivia_form_result_submit;
            }
        } else if (aWinner) {
            // After submission a winner can claim when a winner URL exists and otherwise only
            // continue.
            if (winnerUrl != null) {
                return CUEResources.StringRes.trivia_form_result_claim;
            } else {
                return CUEResources.StringRes.trivia_form_result_continue;
            }
        } else {
            // A loser follows the same rules as the unknown case before submitting, then depends
            // only on the loser URL.
            if (!submitted) {
                if (winnerUrl != null && loserUrl != null) {
                    return CUEResources.StringRes.trivia_form_result_submit_and_claim;
                } else {
                    return CUEResources.StringRes.trivia_form_result_submit;
                }
            } else if (loserUrl != null) {
                return CUEResources.StringRes.trivia_form_result_claim;
            } else {
                return CUEResources.StringRes.trivia_form_result_continue;
            }
        }
    }
}
