/*
 * Loads the app's CUE data from a local JSON file on the disk IO executor and publishes it through
 * a LiveData. The Gson built in the constructor carries custom deserializers for flash lists,
 * filter maps, light show payloads and trigger offset lists, and parsing CUEData relies on them.
 * Every loadData call reuses the same LiveData, so observers from earlier calls also receive later
 * loads.
 */
package com.selrodor.live.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.text.TextUtils;

import com.selrodor.live.CUEResources.StringRes;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.photo.FilterMap;
import com.selrodor.live.model.payload.JsonPayload;
import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.IoUtils;
import com.selrodor.live.utils.json.LightShowDeserializer;
import com.selrodor.live.utils.json.map.MapDeserializer;
import com.selrodor.live.utils.json.flash.FlashListDeserializer;
import com.selrodor.live.utils.json.trivia.TriggerOffsetListDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class CueDataRepository {

    private final Context context;
    private final MutableLiveData<CUEData> dataLiveData = new MutableLiveData<>();

    private final Gson gson;

    public CueDataRepository(Context context) {
        this.context = context;

        FlashListDeserializer flashDeserializer = new FlashListDeserializer();
        TriggerOffsetListDeserializer triggerOffsetDeserializer = new TriggerOffsetListDeserializer();

        // List adapters are registered under the generic Type returned by getListType, since Gson
        // matches adapters to the exact declared type.
        gson = new GsonBuilder()
                .registerTypeAdapter(flashDeserializer.getListType(), flashDeserializer)
                .registerTypeAdapter(FilterMap.class, new MapDeserializer())
                .registerTypeAdapter(JsonPayload.class, new LightShowDeserializer())
                .registerTypeAdapter(triggerOffsetDeserializer.getListType(), new TriggerOffsetListDeserializer())
                .create();
    }

    public LiveData<CUEData> loadData() {
        ExecutorProvider.getInstance().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String cueJsonString = IoUtils.readFileToString(context, context.getString(StringRes.kDataJSONFile));
                // An empty or null string posts nothing, so the LiveData keeps any earlier value.
                if (TextUtils.isEmpty(cueJsonString)) {
                    return;
                }
                try {
                    CUEData cueData = gson.fromJson(cueJsonString, CUEData.class);
                    dataLiveData.postValue(cueData);
                } catch (JsonSyntaxException exc) {
                    // Malformed JSON posts null, replacing any earlier value.
                    dataLiveData.postValue(null);
                }
            }
        });

        return dataLiveData;
    }

}
