/*
 * Runs the demo screen. Each CUEData update fills the demo text and asks the activity-scoped
 * CUEDemoViewModel for the demo track URIs. The observer stores those URIs when they arrive, and
 * the play button plays the demo track from them with a MediaPlayer. The fragment holds at most
 * one player, releasing it before each new play and when the fragment stops.
 */
package com.selrodor.live.fragments;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrodor.live.CUEResources;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.TrackUriRepository;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.viewmodel.CUEDemoViewModel;

/**
 * Demo screen. Its play button plays the demo trigger track; when the microphone hears it, the
 * demo tone reaches triggerTone and runs the demo light show here.
 */
@Keep
public class CUEDemoFragment extends BaseLightShowFragment {

    /**
     * The view model is scoped to the activity, so it is shared with other fragments of that
     * activity and outlives this fragment's re-creation.
     */
    private CUEDemoViewModel mDemoViewModel;
    /**
     * Stays null until the view model's LiveData first delivers a value; playDemo does nothing
     * while it is null.
     */
    private TrackUriRepository.TrackUris mTrackUris;
    private MediaPlayer mMediaPlayer;
    private TextView mDemoText;

    private final Observer<TrackUriRepository.TrackUris> mDemoObserver = new Observer<TrackUriRepository.TrackUris>() {
        @Override
        public void onChanged(@Nullable TrackUriRepository.TrackUris trackUris) {
            mTrackUris = trackUris;
        }
    };

    @Keep
    public static CUEDemoFragment newInstance() {
        return new CUEDemoFragment();
    }

    @Override
    protected int getTitle() {
        return CUEResources.StringRes.fragment_title_demo;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDemoViewModel = ViewModelProviders.of(requireActivity()).get(CUEDemoViewModel.class);
        LiveDataUtils.reObserve(mDemoViewModel.getDemoResult(), this, mDemoObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(CUEResources.LayoutRes.cue_fragment_demo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDemoText = view.findViewById(CUEResources.IdRes.cue_demo_text);
        view.findViewById(CUEResources.IdRes.cue_demo_play_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playDemo();
            }
        });
    }

    @Override
    public void onStop() {
        // Releasing before super.onStop stops playback as soon as the screen leaves view, and
        // frees the player's resources.
        releasePlayer();
        super.onStop();
    }

    @Override
    protected void onCUEDataUpdate(CUEData cueData) {
        // TextUtils.isEmpty is true for both null and "", so either one keeps the layout's own
        // text.
        if (!TextUtils.isEmpty(cueData.getDemoText())) {
            mDemoText.setText(cueData.getDemoText());
        }
        // Runs on every CUEData update, so each new data set sends the view model a fresh request
        // with the current trigger and track URLs.
        mDemoViewModel.requestDemo(cueData.getDemoTriggerUrl(), cueData.getDemoTrackUrl());
    }

    /**
     * Does nothing until the demo track URIs have resolved.
     */
    private void playDemo() {
        if (mTrackUris == null) {
            return;
        }
        // Releasing the old player first makes a second press restart the track instead of playing
        // two copies at once.
        releasePlayer();
        // MediaPlayer.create prepares the player synchronously and returns null when the Uri
        // cannot be opened or prepared. That makes the null check needed, and lets start run right
        // away.
        mMediaPlayer = MediaPlayer.create(requireContext(), mTrackUris.getDemoUri());
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
