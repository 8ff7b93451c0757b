/*
 * Runs three independent photo requests against one MediaUriRepository: captured image bytes to a
 * photo Uri, a photo plus filter to a filtered result paired with a string, and a name returned
 * after a delay. Each submit method wraps its arguments into a request object and sets it on its
 * own input; the matching switchMap asks the repository and follows only the LiveData of the
 * latest request. A request reaches the repository only while its result LiveData has an active
 * observer.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.arch.core.util.Function;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.net.Uri;
import android.support.v4.util.Pair;

import com.selrodor.live.repository.MediaUriRepository;

public class CUESelfieCamViewModel extends AndroidViewModel {

    private final MutableLiveData<MediaUriRepository.CaptureData> captureInput;
    private final LiveData<Uri> photoUri;
    private final MutableLiveData<MediaUriRepository.FilterRequest> uploadInput;
    private final LiveData<Pair<String, Uri>> uploadResult;
    private final MutableLiveData<String> nameInput;
    private final LiveData<String> nameResult;
    /**
     * Created last; the three functions read it when a request arrives, not while the
     * transformations are built.
     */
    private MediaUriRepository selfieRepository;

    public CUESelfieCamViewModel(final Application application) {
        super(application);

        captureInput = new MutableLiveData<>();
        photoUri = Transformations.switchMap(
                captureInput,
                new Function<MediaUriRepository.CaptureData, LiveData<Uri>>() {
                    @Override
                    public LiveData<Uri> apply(final MediaUriRepository.CaptureData input) {
                        return selfieRepository.loadMediaUri(input);
                    }
                });

        uploadInput = new MutableLiveData<>();
        uploadResult = Transformations.switchMap(
                uploadInput,
                new Function<MediaUriRepository.FilterRequest, LiveData<Pair<String, Uri>>>() {
                    @Override
                    public LiveData<Pair<String, Uri>> apply(final MediaUriRepository.FilterRequest input) {
                        return selfieRepository.loadFilteredPhotoUri(input);
                    }
                });

        nameInput = new MutableLiveData<>();
        nameResult = Transformations.switchMap(
                nameInput,
                new Function<String, LiveData<String>>() {
                    @Override
                    public LiveData<String> apply(final String input) {
                        // If a newer name arrives before the delay ends and the repository returns
                        // a new LiveData, switchMap drops the pending one, so only the latest name
                        // comes through nameResult.
                        return selfieRepository.loadAfterDelay(input);
                    }
                });

        selfieRepository = new MediaUriRepository(application);

    }

    public LiveData<Uri> getPhotoUri() {
        return photoUri;
    }

    public LiveData<Pair<String, Uri>> getUploadResult() {
        return uploadResult;
    }

    public LiveData<String> getNameResult() {
        return nameResult;
    }

    /**
     * Must be called on the main thread, since setValue is used; the byte array is passed on as
     * given.
     */
    public void submitCapture(final byte[] imageData, final int imageRotation) {
        captureInput.setValue(new MediaUriRepository.CaptureData(imageData, imageRotation));
    }

    public void submitUpload(final String type, final Uri photo, final String filter) {
        uploadInput.setValue(new MediaUriRepository.FilterRequest(type, photo, filter));
    }

    public void submitName(final String name) {
        nameInput.setValue(name);
    }

}
