/*
 * Runs a tone-triggered light show with a scoring game on top of the base light-show fragment.
 * Tones equal to the demo trigger are ignored. A type-45 cue submits points to an activity-scoped
 * CUEScoreViewModel. Its score result either releases the show at once, when it is not a new best,
 * or is kept until the show ends, when a winner form is inflated from a stub. The form is
 * validated and sent through the same view model, and its answer result either releases the show
 * or re-enables the form. mWaitForScore, mScoreResult and mSubmitted carry state across these
 * callbacks, and releaseLightShow resets all three.
 */
package com.selrodor.live.fragments;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.selrodor.live.CUEResources;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.analytics.AnalyticsTracker;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.model.alert.LightCue;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.viewmodel.CUEScoreViewModel;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Map;

@Keep
public class CUELightShowFragment extends BaseLightShowFragment {

    private static final String TAG = "CUELightShowFragment";

    /**
     * Matched case-insensitively against the CUEData version codes; any match switches the
     * directions label to the unavailable text.
     */
    private static final String VERSION_UNAVAILABLE = "UNAVAILABLE";

    /**
     * Taken from the activity's ViewModelProvider in onActivityCreated, so it is null before that
     * callback; onStart and onDetach both call into it.
     */
    private CUEScoreViewModel mScoreViewModel;
    /**
     * Latest score result; set only when the result is null or a new best, and cleared on release
     * and cancel.
     */
    private ScoreRepository.ScoreResult mScoreResult;
    /**
     * True from the first type-45 cue that carries points until release or cancel;
     * allowToneHandler uses it to admit tones while a score is pending.
     */
    private boolean mWaitForScore = false;
    /**
     * Mirrors the last non-null answer result; true means the winner form was accepted.
     */
    private boolean mSubmitted;

    private View mFormView;
    private EditText mFormFullname;
    private EditText mFormEmail;
    private EditText mFormPhone;
    private TextInputLayout mFormFullnameLayout;
    private TextInputLayout mFormEmailLayout;
    private TextInputLayout mFormPhoneLayout;
    private ViewStub mFormStub;

    private TextView mSubmitForm;
    private TextView mListeningLabel;
    private TextView mWinnerMessage;
    private TextView mLightShowDirectionsLabel;
    private SimpleDraweeView mLightShowImageBackground;
    private SimpleDraweeView mLightShowImageForeground;

    /**
     * A result that is not a new best ends the show at once and leaves mScoreResult untouched; a
     * null or new-best result is stored so onLightShowEnded can decide whether to show the winner
     * form.
     */
    private final Observer<ScoreRepository.ScoreResult> mWinnerObserver = new Observer<ScoreRepository.ScoreResult>() {
        @Override
        public void onChanged(@Nullable ScoreRepository.ScoreResult result) {
            if (result != null && !result.isNewBest()) {
                releaseLightShow();
            } else {
                mScoreResult = result;
            }
        }
    };

    /**
     * Null is ignored. True releases the show, which hides the form and clears mSubmitted again;
     * false re-enables the submit button that submitForm disabled, so the user can retry.
     */
    private final Observer<Boolean> mFormDataObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(@Nullable Boolean submitted) {
            if (submitted == null) {
                return;
            }

            mSubmitted = submitted;
            if (mSubmitted) {
                releaseLightShow();
            } else if (mSubmitForm != null) {
                mSubmitForm.setEnabled(true);
            }
        }
    };

    @Keep
    public static CUELightShowFragment newInstance() {
        return new CUELightShowFragment();
    }

    @Override
    protected int getTitle() {
        return CUEResources.StringRes.cue_app_name;
    }

    @Override
    protected int getCameraType() {
        return -1;
    }

    @Override
    protected boolean allowToneHandler() {
        boolean allowBase = super.allowToneHandler();
        if (allowBase)
            return true;

        //while a score is pending, handle tones only once the result is not a win or the form was submitted
        return mWaitForScore && ((mScoreResult != null && !mScoreResult.isNewBest()) || mSubmitted);
    }


    @Override
    public void onStart() {
        super.onStart();
        // stopScoring is only called in onDetach, so a stop/start cycle calls startScoring again
        // with no stopScoring in between.
        mScoreViewModel.startScoring();
    }

    @Override
    public void onDetach() {
        mScoreViewModel.stopScoring();
        super.onDetach();
    }

    @Override
    Alert getLightShowByTone(CUEData cueData, Map<String, Alert> alertMap, String tone) {
        // A non-empty trigger from CUEData takes precedence, otherwise the string resource is
        // used, so demoTrigger is never null at the equals check; with null cueData the resource
        // value applies.
        String demoTrigger = null;
        if (cueData != null && !TextUtils.isEmpty(cueData.getDemoTrigger())) {
            demoTrigger = cueData.getDemoTrigger();
        }
        if (demoTrigger == null) {
            demoTrigger = getString(CUEResources.StringRes.cue_demo_trigger);
        }
        //ignore the demo trigger
        if (demoTrigger.equals(tone)) return null;

        return super.getLightShowByTone(cueData, alertMap, tone);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Activity scope gives every fragment of this activity the same view model; this callback
        // runs before onStart, which relies on the field being set.
        mScoreViewModel = ViewModelProviders.of(requireActivity())
                .get(CUEScoreViewModel.class);

        // Both observers are registered through LiveDataUtils.reObserve with this fragment as the
        // lifecycle owner.
        LiveDataUtils.reObserve(mScoreViewModel.getScoreResult(), this, mWinnerObserver);
        LiveDataUtils.reObserve(mScoreViewModel.getAnswerResult(), this, mFormDataObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(CUEResources.LayoutRes.cue_fragment_light_show, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLightShowImageBackground = view.findViewById(CUEResources.IdRes.light_show_image_background);
        mLightShowImageForeground = view.findViewById(CUEResources.IdRes.light_show_image_foreground);
        mListeningLabel = view.findViewById(CUEResources.IdRes.fragment_light_show_listening_label);
        mLightShowDirectionsLabel = view.findViewById(CUEResources.IdRes.light_show_directions_label);

        // Kept as a stub so the winner form is inflated only once a new best is reached.
        mFormStub = view.findViewById(CUEResources.IdRes.light_show_winner_form);

        // Here the listening UI is shown only when permissions are held, whereas onResume shows it
        // unconditionally through resetListeningState.
        if (checkPermissions()) {
            displayListeningLabelWithFadeTime(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resetListeningState();
    }

    @Override
    protected void onCUEDataUpdate(CUEData cueData) {
        // cueData must be non-null here; empty label text keeps the layout's default.
        String listenerText = cueData.getListenerLabelText();
        if (!TextUtils.isEmpty(listenerText)) {
            mListeningLabel.setText(listenerText);
        }

        setDirectionsTextView(cueData);
    }

    private void setDirectionsTextView(CUEData cueData) {
        // Null versions leave the directions untouched. The loop stops at the first UNAVAILABLE
        // code, so {"v2","unavailable"} switches the text, while empty unavailable text keeps the
        // current label.
        String[] versionCodes = cueData.getVersions();
        if (versionCodes == null) {
            return;
        }
        for (String code : versionCodes) {
            if (code.equalsIgnoreCase(VERSION_UNAVAILABLE)) {
                String unavailableText = cueData.getUnavailableDirectionsText();
                if (!TextUtils.isEmpty(unavailableText)) {
                    mLightShowDirectionsLabel.setText(unavailableText);
                }
                break;
            }
        }
    }

    /**
     * Returns early when not added, because requireContext in the visible branch throws when the
     * fragment is detached. Showing starts the directions animation, and hiding clears it before
     * setting everything GONE.
     */
    private void displayListeningLabelWithFadeTime(boolean visible) {
        if (!isAdded()) {
            return;
        }

        if (visible) {
            mListeningLabel.setVisibility(View.VISIBLE);
            mLightShowDirectionsLabel.setVisibility(View.VISIBLE);
            mLightShowImageForeground.setVisibility(View.VISIBLE);
            mLightShowImageBackground.setVisibility(View.VISIBLE);
            mLightShowDirectionsLabel.startAnimation(AnimationUtils.loadAnimation(requireContext(), CUEResources.AnimRes.cue_ligthshow_direction_animation));
        } else {
            mLightShowDirectionsLabel.clearAnimation();
            mListeningLabel.setVisibility(View.GONE);
            mLightShowDirectionsLabel.setVisibility(View.GONE);
            mLightShowImageForeground.setVisibility(View.GONE);
            mLightShowImageBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the idle foreground and background images along with the listening UI; used on
     * resume, cancel and release.
     */
    private void resetListeningState() {
        displayListeningLabelWithFadeTime(true);
        mLightShowImageForeground.setActualImageResource(CUEResources.DrawableRes.cue_nm);
        mLightShowImageBackground.setActualImageResource(CUEResources.DrawableRes.cue_nmbg);
    }

    @Override
    protected void onLightShowStarted(Alert alert) {
        super.onLightShowStarted(alert);
        // The listening UI stays hidden while a show plays; the analytics event records the
        // alert's trigger id.
        displayListeningLabelWithFadeTime(false);
        AnalyticsTracker.send(requireContext(), new AnalyticsEvent.Builder("light_show")
                .put("trigger", alert.getTriggerId())
                .build());
    }

    @Override
    protected void onLightShowEnded(Alert alert) {
        super.onLightShowEnded(alert);
        // Nothing happens unless the stored result is a new best; a result that is not a best has
        // already released the show through mWinnerObserver.
        if (mScoreResult == null || !mScoreResult.isNewBest()) {
            return;
        }
        // inflate winner form once; a later win shows again the form that release hid
        if (mFormStub.getParent() != null) {
            mFormView = mFormStub.inflate();
        }
        mFormView.setVisibility(View.VISIBLE);
        // These lookups repeat on every win, against the same inflated form view.
        mFormFullname = mFormView.findViewById(CUEResources.IdRes.cue_trivia_form_fullname);
        mFormEmail = mFormView.findViewById(CUEResources.IdRes.cue_trivia_form_email);
        mFormPhone = mFormView.findViewById(CUEResources.IdRes.cue_trivia_form_phone);
        mSubmitForm = mFormView.findViewById(CUEResources.IdRes.cue_trivia_form_submit);
        mSubmitForm.setEnabled(true);
        mFormFullnameLayout = mFormView.findViewById(CUEResources.IdRes.cue_trivia_form_fullname_layout);
        mFormEmailLayout = mFormView.findViewById(CUEResources.IdRes.cue_trivia_form_email_layout);
        mFormPhoneLayout = mFormView.findViewById(CUEResources.IdRes.cue_trivia_form_phone_layout);
        mWinnerMessage = mFormView.findViewById(CUEResources.IdRes.cue_lightshow_winner_message);
        // A non-empty winner message from the alert is shown as is; otherwise the template string
        // is filled with the rank and total from the score result.
        String winnerMsg = alert.getWinnerMessage();
        if (!TextUtils.isEmpty(winnerMsg)) {
            mWinnerMessage.setText(winnerMsg);
        } else {
            mWinnerMessage.setText(getString(CUEResources.StringRes.trivia_form_result_title_template,
                    winnerMsg,
                    mScoreResult.getRanking().getRank(),
                    mScoreResult.getRanking().getTotal()
            ));
        }
        // The click listener is replaced on each win, so one click calls submitForm once.
        mSubmitForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    @Override
    protected void onLightshowCanceled() {
        // mWaitForScore is still true while super.onLightshowCanceled runs and is cleared only
        // afterwards; unlike releaseLightShow, this leaves mSubmitted and the form's visibility
        // unchanged.
        mScoreResult = null;
        resetListeningState();
        super.onLightshowCanceled();
        mWaitForScore = false;
    }

    /**
     * Cues are ignored while the fragment is not visible. The base class gets first chance; only
     * cue type 45 is handled here, and it counts as handled even when ext is empty.
     */
    @Override
    protected synchronized boolean executeFlash(Alert alert, LightCue lightCue) {
        if (!isVisible()) {
            return false;
        }

        if (super.executeFlash(alert, lightCue)) {
            return true;
        }

        switch (lightCue.getType()) {
            case 45:
                String ext = lightCue.getExt();
                if (!TextUtils.isEmpty(ext)) {
                    // update score count
                    mWaitForScore = true;
                    // ext is parsed in base 10, so "25" submits 25 points under this alert's id;
                    // text that is not a decimal integer makes parseInt throw
                    // NumberFormatException.
                    int points = Integer.parseInt(ext, 10);
                    mScoreViewModel.submitScore(alert.getAlertId(), points);
                }
                return true;
            default:
                return false;
        }
    }

    private void submitForm() {
        // All three fields are checked every time, so each one shows or clears its own error. A
        // valid name with a bad email and an empty phone marks two errors and sends nothing.
        String fullname = mFormFullname.getText().toString();
        String email = mFormEmail.getText().toString();
        String phone = mFormPhone.getText().toString();
        boolean canSubmit = true;
        if (TextUtils.isEmpty(fullname)) {
            canSubmit = false;
            mFormFullnameLayout.setError(getText(CUEResources.StringRes.trivia_form_fullname_error));
        } else {
            mFormFullnameLayout.setError(null);
            mFormFullnameLayout.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            canSubmit = false;
            mFormEmailLayout.setError(getText(CUEResources.StringRes.trivia_form_email_error));
        } else {
            mFormEmailLayout.setError(null);
            mFormEmailLayout.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(phone) || !Patterns.PHONE.matcher(phone).matches()) {
            canSubmit = false;
            mFormPhoneLayout.setError(getText(CUEResources.StringRes.trivia_form_phone_error));
        } else {
            mFormPhoneLayout.setError(null);
            mFormPhoneLayout.setErrorEnabled(false);
        }

        if (canSubmit) {
            // submit data to server
            mScoreViewModel.submitAnswer(fullname, email, phone, getLightShow().getAlertId());
            // Stays disabled until mFormDataObserver receives an answer: false re-enables it, and
            // true releases the show.
            mSubmitForm.setEnabled(false);
        }
    }

    @Override
    protected void releaseLightShow() {
        // Clears every piece of scoring state, so the next show starts with no pending score,
        // result or submission.
        super.releaseLightShow();
        if (mFormView != null) {
            mFormView.setVisibility(View.GONE);
        }
        mWaitForScore = false;
        mScoreResult = null;
        mSubmitted = false;
        resetListeningState();
    }
}
