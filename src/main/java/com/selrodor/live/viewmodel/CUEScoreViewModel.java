package com.selrodor.live.viewmodel;

import android.app.Application;
import android.arch.core.util.Function;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;

import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.media.ClientInfo;

import java.util.Random;

/**
 * Score ViewModel
 */
public class CUEScoreViewModel extends AndroidViewModel {

    private final MutableLiveData<ScoreRepository.ScoreSubmission> scoreInput;
    private final LiveData<ScoreRepository.ScoreResult> scoreResult;
    private final MutableLiveData<ScoreRepository.UserDetails> answerInput;
    private final LiveData<Boolean> answerResult;
    private ScoreRepository scorer;

    private final String deviceId;
    private final Random random;

    public CUEScoreViewModel(final Application application) {
        super(application);

        // Read once and sent with every score and answer submission from this instance.
        deviceId = ClientInfo.getAndroidId(application);
        // Seeded from the current time; it only supplies the user ids for submitScore.
        random = new Random(System.currentTimeMillis());

        scoreInput = new MutableLiveData<>();
        // scorer is read only when a submission arrives, so its assignment further down is already
        // in place. The same holds for answerResult.
        scoreResult = Transformations.switchMap(
                scoreInput,
                new Function<ScoreRepository.ScoreSubmission, LiveData<ScoreRepository.ScoreResult>>() {
                    @Override
                    public LiveData<ScoreRepository.ScoreResult> apply(final ScoreRepository.ScoreSubmission input) {
                        return scorer.submitScore(input);
                    }
                });

        answerInput = new MutableLiveData<>();
        answerResult = Transformations.switchMap(
                answerInput,
                new Function<ScoreRepository.UserDetails, LiveData<Boolean>>() {
                    @Override
                    public LiveData<Boolean> apply(final ScoreRepository.UserDetails input) {
                        return scorer.submitUserDetails(input);
                    }
                });

        scorer = new ScoreRepository(application);

    }

    /**
     * Starts scoring.
     */
    public void startScoring() {
        scorer.start();
    }

    /**
     * Stops scoring.
     */
    public void stopScoring() {
        scorer.stop();
    }

    /**
     * Returns ScoreResult.LiveData object.
     *
     * @return ScoreResult.LiveData
     */
    public LiveData<ScoreRepository.ScoreResult> getScoreResult() {
        return scoreResult;
    }

    /**
     * Returns submitUserDetails.LiveData object.
     *
     * @return Boolean based upon successful submission.
     */
    public LiveData<Boolean> getAnswerResult() {
        return answerResult;
    }

    /**
     * Sends incoming trigger to score a point with a random user id.
     *
     * @param serviceId Service id.
     * @param points Points achieved by the user.
     */
    public void submitScore(final String serviceId, final int points) {
        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, never negative. A new id is drawn on
        // every call, so repeated scores from one device are not tied to one user id.
        submitScoreWithId(serviceId, random.nextInt(Integer.MAX_VALUE), points);
    }

    /**
     * Sends incoming trigger to score a point.
     *
     * @param serviceId Service id.
     * @param userId Integer representing the user.
     * @param points Points achieved by the user.
     */
    public void submitScoreWithId(final String serviceId, final int userId, final int points) {
        // Only the latest submission drives scoreResult; a second call before the first completes
        // replaces its result stream.
        scoreInput.setValue(new ScoreRepository.ScoreSubmission(serviceId, userId, deviceId, points));
    }

    /**
     * Sends a submitted score answer.
     *
     * @param name User submitted name.
     * @param email User submitted email.
     * @param phone User submitted phone number.
     * @param mediaId Media ID
     */
    public void submitAnswer(final String name, final String email, final String phone, final String mediaId) {
        answerInput.setValue(new ScoreRepository.UserDetails(name, email, phone, deviceId, mediaId));
    }

}
