/*
 * Sends score and winner-detail submissions to the score server. Each submit builds a JSON body,
 * hands it to post, and returns its own LiveData, which receives one value from OkHttp's callback.
 * post records each Call in a shared set under the object's lock, done removes it when it
 * finishes, and stop cancels whatever is left. start must come before any submission; while
 * stopped, post fails each submission at once through the same callback.
 */
package com.selrodor.live.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.selrodor.live.CUEResources;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts scores and winner details as JSON to the score server. Submissions are sent only between
 * start and stop; stop cancels the calls still in flight.
 */
public class ScoreRepository {

    /**
     * The body is json.toString() sent as UTF-8 under this content type.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Context appContext;
    /**
     * One client per repository, shared by every request it sends.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Guarded by this object's lock: it is read and written only inside synchronized methods.
     */
    private final Set<Call> calls = new HashSet<>();
    /**
     * False from construction, so submissions fail until start is called.
     */
    private boolean started;

    public ScoreRepository(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public synchronized void start() {
        started = true;
    }

    /**
     * A cancelled OkHttp call reports through onFailure, so every pending submission still
     * receives its null or false. That callback's done then finds the set already cleared and
     * removes nothing.
     */
    public synchronized void stop() {
        started = false;
        for (Call call : calls) {
            call.cancel();
        }
        calls.clear();
    }

    /**
     * Posts the server's ScoreResult, or null when stopped or on any failure.
     */
    public LiveData<ScoreResult> submitScore(ScoreSubmission submission) {
        final MutableLiveData<ScoreResult> result = new MutableLiveData<>();
        JSONObject json = new JSONObject();
        try {
            json.put("serviceId", submission.serviceId);
            json.put("userId", submission.userId);
            json.put("deviceId", submission.deviceId);
            json.put("points", submission.points);
        } catch (JSONException e) {
            result.postValue(null);
            return result;
        }
        // Only the string id is passed here; post resolves it to the URL when it sends.
        post(CUEResources.StringRes.cue_score_url, json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // done runs first, so the call leaves the set even when reading the answer fails.
                done(call);
                result.postValue(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                done(call);
                // Stays null unless the reply is 2xx and carries newBest, rank and total. For
                // example, a 500 reply posts null, while {"newBest":true,"rank":3,"total":40}
                // posts a new best at rank 3 of 40. A missing key makes getBoolean or getInt throw
                // JSONException, which also leaves score null.
                ScoreResult score = null;
                try {
                    if (response.isSuccessful()) {
                        JSONObject answer = new JSONObject(response.body().string());
                        score = new ScoreResult(answer.getBoolean("newBest"),
                                new Ranking(answer.getInt("rank"), answer.getInt("total")));
                    }
                } catch (IOException | JSONException e) {
                    // An unreadable answer posts null.
                } finally {
                    // Closing in finally frees the connection whether or not the body was read or
                    // parsed.
                    response.close();
                }
                // postValue works from any thread: from OkHttp's background thread, and from the
                // caller's thread on the stopped path in post.
                result.postValue(score);
            }
        });
        return result;
    }

    /**
     * Posts true when the server answered 2xx, else false.
     */
    public LiveData<Boolean> submitUserDetails(UserDetails details) {
        final MutableLiveData<Boolean> result = new MutableLiveData<>();
        JSONObject json = new JSONObject();
        try {
            json.put("name", details.name);
            json.put("email", details.email);
            json.put("phone", details.phone);
            json.put("deviceId", details.deviceId);
            json.put("mediaId", details.mediaId);
        } catch (JSONException e) {
            result.postValue(false);
            return result;
        }
        post(CUEResources.StringRes.cue_score_details_url, json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(call);
                result.postValue(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                done(call);
                // Only the status code is checked. Any 2xx gives true whatever the body says, and
                // the body is never read before close.
                result.postValue(response.isSuccessful());
                response.close();
            }
        });
        return result;
    }

    /**
     * Synchronized with stop, so checking started and adding the call happen as one step, and no
     * call can enter the set after stop has emptied it.
     */
    private synchronized void post(int urlRes, JSONObject json, Callback callback) {
        if (!started) {
            // On this path the callback runs on the caller's thread while the lock is held. Its
            // done(null) takes the same lock again, which Java allows because intrinsic locks are
            // reentrant. Removing null from a HashSet that holds no null changes nothing.
            callback.onFailure(null, new IOException("Scoring is stopped"));
            return;
        }
        Request request = new Request.Builder()
                .url(appContext.getString(urlRes))
                .post(RequestBody.create(JSON, json.toString()))
                .build();
        Call call = client.newCall(request);
        calls.add(call);
        // enqueue returns at once; OkHttp runs the callback later on one of its dispatcher
        // threads.
        call.enqueue(callback);
    }

    private synchronized void done(Call call) {
        calls.remove(call);
    }

    /**
     * The fields are package-private and final, so only this package can read them.
     */
    public static class ScoreSubmission {
        final String serviceId;
        final int userId;
        final String deviceId;
        final int points;

        public ScoreSubmission(String serviceId, int userId, String deviceId, int points) {
            this.serviceId = serviceId;
            this.userId = userId;
            this.deviceId = deviceId;
            this.points = points;
        }
    }

    public static class UserDetails {
        final String name;
        final String email;
        final String phone;
        final String deviceId;
        final String mediaId;

        public UserDetails(String name, String email, String phone, String deviceId, String mediaId) {
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.deviceId = deviceId;
            this.mediaId = mediaId;
        }
    }

    /**
     * The constructor is package-private, so outside the package a ScoreResult only comes from
     * submitScore parsing a server reply.
     */
    public static class ScoreResult {
        private final boolean newBest;
        private final Ranking ranking;

        ScoreResult(boolean newBest, Ranking ranking) {
            this.newBest = newBest;
            this.ranking = ranking;
        }

        public boolean isNewBest() {
            return newBest;
        }

        public Ranking getRanking() {
            return ranking;
        }
    }

    /**
     * Holds rank and total exactly as the server sent them; nothing checks that rank is between 1
     * and total.
     */
    public static class Ranking {
        private final int rank;
        private final int total;

        Ranking(int rank, int total) {
            this.rank = rank;
            this.total = total;
        }

        public int getRank() {
            return rank;
        }

        public int getTotal() {
            return total;
        }
    }
}
