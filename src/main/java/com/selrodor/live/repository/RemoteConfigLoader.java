/*
 * Fetches a gzip-compressed JSON config with OkHttp and reports success as a Boolean.
 * requestConfig enqueues the call and stores that request's response LiveData in the request tag.
 * onResponse or onFailure posts the Response, or null, to that LiveData. The observer added in
 * loadConfig then decompresses, checks and writes the JSON on the network executor.
 */
package com.selrodor.live.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.text.TextUtils;

import com.selrodor.live.config.StringPair;
import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.IoUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a config from the pair's key, unpacks it with decompressGzip and stores it via
 * writeStringToFile; the result tells whether it was stored. One loader shares a single result
 * LiveData across calls; each request gets a new response LiveData.
 */
public class RemoteConfigLoader implements Callback {

    /**
     * requestConfig replaces this, so it always refers to the latest request's LiveData.
     */
    private MutableLiveData<Response> responseLiveData = new MutableLiveData<>();
    /**
     * Receives false on any failure and the write result otherwise. Sources are observed only
     * while the returned LiveData has an active observer.
     */
    private final MediatorLiveData<Boolean> resultLiveData = new MediatorLiveData<>();

    private Context context;

    public RemoteConfigLoader(Context context) {
        this.context = context;
    }

    public LiveData<Boolean> loadConfig(final StringPair pair) {
        // The earlier load's observer is dropped, and requestConfig makes a new response LiveData,
        // so no earlier response is replayed to this load.
        resultLiveData.removeSource(responseLiveData);
        final LiveData<Response> response = requestConfig(pair.getKey());
        resultLiveData.addSource(response, new Observer<Response>() {
            @Override
            public void onChanged(final Response resp) {
                // A null response covers an empty URL, a network failure and an unsuccessful
                // status, because each of those paths posts null.
                if (resp == null || !resp.isSuccessful() || resp.body() == null) {
                    resultLiveData.postValue(false);
                } else {
                    ExecutorProvider.getInstance().getNetworkExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The body is read on a background thread because reading the
                                // stream does network IO.
                                String jsonString = IoUtils.decompressGzip(resp.body().byteStream());
                                if (jsonString == null) {
                                    resultLiveData.postValue(false);
                                    return;
                                }

                                JSONObject jsonObject = new JSONObject(jsonString);
                                // An empty object such as {} counts as a failure and is not
                                // written.
                                if (jsonObject.length() == 0) {
                                    resultLiveData.postValue(false);
                                    return;
                                }

                                // The pair's value names the target file; the Boolean from
                                // writeStringToFile is passed on unchanged.
                                boolean result = IoUtils.writeStringToFile(context, jsonString, pair.getValue());
                                resultLiveData.postValue(result);
                            } catch (IllegalStateException | JSONException e) {
                                resultLiveData.postValue(false);
                            }
                        }
                    });
                }
                // Removing the source after its first value makes each request's observer run only
                // once.
                resultLiveData.removeSource(response);
            }
        });
        return resultLiveData;
    }

    private LiveData<Response> requestConfig(String url) {
        responseLiveData = new MutableLiveData<>();
        if (!TextUtils.isEmpty(url)) {
            // A new client is built for each request.
            OkHttpClient client = new OkHttpClient();
            // The call's response goes to this request's own LiveData, even after a newer request.
            Request request = new Request.Builder().url(url).tag(MutableLiveData.class, responseLiveData).build();
            client.newCall(request).enqueue(this);
        } else {
            responseLiveData.postValue(null);
        }

        return responseLiveData;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The typed tag returns this request's LiveData, so a failure reports null to the load
        // that started it.
        call.request().tag(MutableLiveData.class).postValue(null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (!response.isSuccessful()) {
            // Unsuccessful responses are closed here and replaced by null, so only successful
            // responses with an open body reach the observer.
            response.close();
        }
        call.request().tag(MutableLiveData.class).postValue(response.isSuccessful() ? response : null);
    }
}
