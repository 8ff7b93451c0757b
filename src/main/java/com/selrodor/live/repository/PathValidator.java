package com.selrodor.live.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.v4.util.Pair;

import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.media.MediaFiles;

/**
 * Checks MediaFiles.ensureDownloaded on the network executor. Each call gets its own LiveData, and
 * the result pairs the path with the answer so several checks can be told apart.
 */
public class PathValidator {

    private Context context;

    public PathValidator(Context context) {
        this.context = context;
    }

    public LiveData<Pair<String, Boolean>> checkAccess(final String path) {
        final MutableLiveData<Pair<String, Boolean>> result = new MutableLiveData<>();
        ExecutorProvider.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean isValid = MediaFiles.ensureDownloaded(context, path);
                result.postValue(new Pair<>(path, isValid));
            }
        });

        return result;
    }

}
