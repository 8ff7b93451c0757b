/*
 * Shows an instructional screen. onCreateView inflates its layout, onViewCreated caches seven
 * TextViews and wires a close button, and onCUEDataUpdate overwrites only those labels whose data
 * values are non-empty, then records in shared preferences that the instructions were shown. The
 * camera hooks return Integer.MIN_VALUE and a null tone, and both tone switches return false.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrodor.live.CUEResources;
import com.selrodor.live.model.CUEData;

@Keep
public class CUEInstructionsFragment extends BaseCameraFragment implements View.OnClickListener {

    /**
     * Preference key written as true after every data update.
     */
    private final static String CUE_SHOWED_INSTRUCTIONAL_VIEW = "CUEshowedInstructionalView";

    /**
     * The title and right-column labels are protected, unlike the left ones, so subclasses can
     * reach them.
     */
    protected TextView mTitleLabel;
    private TextView mBodyLeftFirstLabel;
    private TextView mBodyLeftSecondLabel;
    private TextView mBodyLeftThirdLabel;
    protected TextView mBodyRightFirstLabel;
    protected TextView mBodyRightSecondLabel;
    protected TextView mBodyRightThirdLabel;

    public CUEInstructionsFragment(){
        //Requires empty public constructor
    }

    @Keep
    public static CUEInstructionsFragment newInstance(){
        return new CUEInstructionsFragment();
    }

    @Override
    protected int getCameraType(){
        return Integer.MIN_VALUE;
    }

    /**
     * Not an override; returns null here, and being protected lets a subclass return a different
     * value.
     */
    protected String getTone(){
        return null;
    }


    @Override
    protected int getTitle() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(CUEResources.LayoutRes.cue_fragment_instructions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleLabel = view.findViewById(CUEResources.IdRes.instructionalview_title);
        mBodyLeftFirstLabel = view.findViewById(CUEResources.IdRes.instructionalview_bodyleft1);
        mBodyLeftSecondLabel = view.findViewById(CUEResources.IdRes.instructionalview_bodyleft2);
        mBodyLeftThirdLabel = view.findViewById(CUEResources.IdRes.instructionalview_bodyleft3);
        mBodyRightFirstLabel = view.findViewById(CUEResources.IdRes.instructionalview_bodyright1);
        mBodyRightSecondLabel = view.findViewById(CUEResources.IdRes.instructionalview_bodyright2);
        mBodyRightThirdLabel = view.findViewById(CUEResources.IdRes.instructionalview_bodyright3);

        // The button is optional in the layout; when it is absent no click handler is set.
        View button = view.findViewById(CUEResources.IdRes.instructionalview_button);
        if(button != null){
            button.setOnClickListener(this);
        }
    }

    /**
     * Each label changes only for a non-empty value; the preference flag is written afterwards on
     * every call, even when every value is empty.
     */
    @Override
    protected void onCUEDataUpdate(CUEData data){
        // TextUtils.isEmpty is true for both null and "", so a missing value leaves the layout's
        // own text in place.
        if(!TextUtils.isEmpty(data.getInstructionalViewTitle())){
            mTitleLabel.setText(data.getInstructionalViewTitle());
        }

        if(!TextUtils.isEmpty(data.getInstructionalViewBodyLeft1())){
            mBodyLeftFirstLabel.setText(data.getInstructionalViewBodyLeft1());
        }

        if(!TextUtils.isEmpty(data.getInstructionalViewBodyLeft2())){
            mBodyLeftSecondLabel.setText(data.getInstructionalViewBodyLeft2());
        }

        if(!TextUtils.isEmpty(data.getInstructionalViewBodyLeft3())){
            mBodyLeftThirdLabel.setText(data.getInstructionalViewBodyLeft3());
        }

        if(!TextUtils.isEmpty(data.getInstructionalViewBodyRight1())){
            mBodyRightFirstLabel.setText(data.getInstructionalViewBodyRight1());
        }

        if(!TextUtils.isEmpty(data.getInstructionalViewBodyRight2())){
            mBodyRightSecondLabel.setText(data.getInstructionalViewBodyRight2());
        }

        if(!TextUtils.isEmpty(data.getInstructionalViewBodyRight3())){
            mBodyRightThirdLabel.setText(data.getInstructionalViewBodyRight3());
        }

        //remember that the instructions have been shown
        requireContext().getSharedPreferences(
                getString(CUEResources.StringRes.prefs_file_name), Context.MODE_PRIVATE).edit()
                        .putBoolean(CUE_SHOWED_INSTRUCTIONAL_VIEW, true)
                        .apply();
    }

    @Override
    public void onClick(View view) {
        // Only the instructions button pops the back stack; clicks from any other view are
        // ignored.
        if(view.getId() == CUEResources.IdRes.instructionalview_button){
            requireFragmentManager().popBackStack();
        }
    }

    /**
     * Together with isToneRequired, this returns false, so this screen takes no part in tone
     * handling.
     */
    @Override
    protected boolean allowToneHandler() { return false; }

    @Override
    protected boolean isToneRequired() {
        return false;
    }
}
