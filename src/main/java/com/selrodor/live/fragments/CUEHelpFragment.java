/*
 * Runs the help screen. onCreateView inflates the layout and keeps nine labels, and
 * onCUEDataUpdate then writes each label's matching CUEData text through setIfNotEmpty. The labels
 * must be found before any data update arrives, because the update writes straight into them.
 */
package com.selrodor.live.fragments;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrodor.live.CUEResources;
import com.selrodor.live.model.CUEData;

/**
 * Help screen. Each label keeps its layout text unless CUEData supplies a non-empty value.
 */
@Keep
public class CUEHelpFragment extends BaseCueFragment {

    private TextView mWhatIsTitle;
    private TextView mWhatIsText;
    private TextView mWhenTitle;
    private TextView mWhenText;
    private TextView mWhenBold;
    private TextView mPhotoTitle;
    private TextView mPhotoText;
    private TextView mSelfieTitle;
    private TextView mSelfieText;

    /**
     * Android re-creates fragments through this no-argument constructor when it restores state, so
     * it must stay public. newInstance calls it too.
     */
    public CUEHelpFragment() {
        //Requires empty public constructor
    }

    @Keep
    public static CUEHelpFragment newInstance() {
        return new CUEHelpFragment();
    }

    @Override
    protected int getTitle() {
        return CUEResources.StringRes.fragment_title_help;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(CUEResources.LayoutRes.cue_fragment_help, container, false);

        mWhatIsTitle = rootView.findViewById(CUEResources.IdRes.cue_help_what_is_title);
        mWhatIsText = rootView.findViewById(CUEResources.IdRes.cue_help_what_is_text);
        mWhenTitle = rootView.findViewById(CUEResources.IdRes.cue_help_when_title);
        mWhenText = rootView.findViewById(CUEResources.IdRes.cue_help_when_text);
        mWhenBold = rootView.findViewById(CUEResources.IdRes.cue_help_when_bold);
        mPhotoTitle = rootView.findViewById(CUEResources.IdRes.cue_help_photo_title);
        mPhotoText = rootView.findViewById(CUEResources.IdRes.cue_help_photo_text);
        mSelfieTitle = rootView.findViewById(CUEResources.IdRes.cue_help_selfie_title);
        mSelfieText = rootView.findViewById(CUEResources.IdRes.cue_help_selfie_text);
        return rootView;
    }

    @Override
    protected void onCUEDataUpdate(CUEData data) {
        // A null or empty value leaves the label as it is: it keeps the layout text, or the text
        // from an earlier update.
        setIfNotEmpty(mWhatIsTitle, data.getWhatIsTextTitle());
        setIfNotEmpty(mWhatIsText, data.getWhatIsText());
        setIfNotEmpty(mWhenTitle, data.getWhenTextTitle());
        setIfNotEmpty(mWhenText, data.getWhenText());
        setIfNotEmpty(mWhenBold, data.getWhenTextBold());
        setIfNotEmpty(mPhotoTitle, data.getAutomaticPhotographyTextTitle());
        setIfNotEmpty(mPhotoText, data.getAutomaticPhotographyText());
        setIfNotEmpty(mSelfieTitle, data.getAutomaticPhotographySelfieTextTitle());
        setIfNotEmpty(mSelfieText, data.getAutomaticPhotographySelfieText());
    }

    /**
     * Only null and "" are skipped. A string of spaces such as "  " still replaces the text. The
     * view must not be null, so every id must exist in cue_fragment_help.
     */
    private static void setIfNotEmpty(TextView view, String text) {
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
        }
    }
}
