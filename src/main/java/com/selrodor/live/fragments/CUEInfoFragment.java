/*
 * Shows an information screen whose texts come from CUEData. onCreateView inflates the layout,
 * caches thirteen TextViews and wires two click handlers. onCUEDataUpdate later fills those views
 * and stores the link URL that one of the handlers opens. onAttach keeps the host as an
 * AppCompatActivity so initToolbar can install the layout's toolbar as its action bar, and
 * onDetach drops it again. The cached views are null until onCreateView has run, so
 * onCUEDataUpdate depends on being called after it, and initToolbar depends on the fragment being
 * attached.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrodor.live.CUEResources;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.TextFallbacks;

@Keep
public class CUEInfoFragment extends BaseCueFragment {

    /**
     * Host activity, non-null only between onAttach and onDetach; initToolbar dereferences it.
     */
    private AppCompatActivity mActivity;
    private TextView mTitleLabel;
    private TextView mSubtitleLabel;
    private TextView mBodyText;
    private TextView mEmailLabel;
    private TextView mFomoLabel;
    private TextView mFomoButton;
    private TextView mDisclaimerLabel;
    private TextView mFooterTitleLeft;
    private TextView mFooterBodyLeft;
    private TextView mFooterTitleRight;
    private TextView mFooterBodyRight;
    private TextView mFooterTitleCenter;
    private TextView mFooterBodyCenter;

    /**
     * URL opened by the button; it holds null until the first onCUEDataUpdate assigns it.
     */
    private String mLinkUrl;


    public CUEInfoFragment(){
        //Requires empty public constructor
    }

    @Keep
    public static CUEInfoFragment newInstance(){
        return new CUEInfoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException when the host is not an AppCompatActivity, so this
        // screen can only be attached to such an activity.
        mActivity = (AppCompatActivity) context;

    }

    @Override
    protected int getTitle() {
        return CUEResources.StringRes.fragment_title_info;
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so the fragment keeps no reference to the activity once
        // detached.
        mActivity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout params, and the fragment
        // manager adds the returned view itself.
        View rootView = inflater.inflate(
                CUEResources.LayoutRes.cue_fragment_info, container, false);

        mTitleLabel = rootView.findViewById(CUEResources.IdRes.cueinfo_titleTV);
        mSubtitleLabel = rootView.findViewById(CUEResources.IdRes.cueinfo_subtitleTV);
        mBodyText = rootView.findViewById(CUEResources.IdRes.cueinfo_bodyTV);
        mEmailLabel = rootView.findViewById(CUEResources.IdRes.cueinfo_emailButton);
        mFomoLabel = rootView.findViewById(CUEResources.IdRes.cueinfo_fomoTV);
        mFomoButton = rootView.findViewById(CUEResources.IdRes.cueinfo_fomoButton);
        mDisclaimerLabel = rootView.findViewById(CUEResources.IdRes.cueinfo_disclaimerTV);
        mFooterTitleLeft = rootView.findViewById(CUEResources.IdRes.cueinfo_footerTitleLeftTV);
        mFooterTitleCenter = rootView.findViewById(CUEResources.IdRes.cueinfo_footerTitleCenterTV);
        mFooterTitleRight = rootView.findViewById(CUEResources.IdRes.cueinfo_footerTitleRightTV);
        mFooterBodyLeft = rootView.findViewById(CUEResources.IdRes.cueinfo_footerBodyLeftTV);
        mFooterBodyCenter = rootView.findViewById(CUEResources.IdRes.cueinfo_footerBodyCenterTV);
        mFooterBodyRight = rootView.findViewById(CUEResources.IdRes.cueinfo_footerBodyRightTV);

        // The recipient is read from the label when clicked, not when the listener is set, so it
        // is whatever onCUEDataUpdate last displayed there.
        mEmailLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setType("text/plain");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmailLabel.getText().toString()});
                Email.putExtra(Intent.EXTRA_SUBJECT, getString(CUEResources.StringRes.email_subject));
                // createChooser shows a picker of apps that can handle the send, rather than going
                // straight to a default handler.
                startActivity(Intent.createChooser(Email, "Send mail..."));
            }
        });

        mFomoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mLinkUrl is read on each click, so the latest data update decides the target.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mLinkUrl));
                startActivity(i);
            }
        });

        return rootView;
    }

    @Override
    protected void initToolbar(View rootView){
        // Without a CUE launcher the toolbar is left untouched and the action bar is not replaced.
        if(!hasCueLauncher()){
            return;
        }

        Toolbar toolbar = rootView.findViewById(CUEResources.IdRes.toolbar);
        // Needs mActivity, so this can only run while the fragment is attached.
        mActivity.setSupportActionBar(toolbar);

        // getSupportActionBar can return null, hence the check; when present, the up button shows
        // the light menu icon and the title is hidden.
        ActionBar actionBar = mActivity.getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(CUEResources.DrawableRes.ic_menu_light);
        }
    }

    @Override
    protected void onCUEDataUpdate(CUEData data){
        // All defaults are resolved up front with getString, which needs the fragment to be
        // attached to a context.
        final String titleDefault = getString(CUEResources.StringRes.kTITLE_INITIAL_VALUE);
        final String subtitleDefault = getString(CUEResources.StringRes.kSUBTITLE_INITIAL_VALUE);
        final String bodyDefault = getString(CUEResources.StringRes.kBODY_INITIAL_VALUE);
        final String emailDefault = getString(CUEResources.StringRes.kEMAIL_INITIAL_VALUE);
        final String fomoDefault = getString(CUEResources.StringRes.kFOMO_INITIAL_VALUE);
        final String fbuttonDefault = getString(CUEResources.StringRes.kFOMOBUTTON_INITIAL_VALUE);
        final String discDefault = getString(CUEResources.StringRes.kDISCLAIMER_INITIAL_VALUE);
        final String fTitleLeftDefault = getString(CUEResources.StringRes.kFOOTERTITLELEFT_INITIAL_VALUE);
        final String fTitleCenterDefault = getString(CUEResources.StringRes.kFOOTERTITLECENTER_INITIAL_VALUE);
        final String fTitleRightDefault = getString(CUEResources.StringRes.kFOOTERTITLERIGHT_INITIAL_VALUE);
        final String fBodyLeftDefault = getString(CUEResources.StringRes.kFOOTERBODYLEFT_INITIAL_VALUE);
        final String fBodyCenterDefault = getString(CUEResources.StringRes.kFOOTERBODYCENTER_INITIAL_VALUE);
        final String fBodyRightDefault = getString(CUEResources.StringRes.kFOOTERBODYRIGHT_INITIAL_VALUE);
        final String linkDefault = getString(CUEResources.StringRes.kLINK_INITIAL_VALUE);

        // Each field is passed to TextFallbacks.orDefault together with its matching
        // string-resource default, so every view gets a value chosen between the data and its
        // default.
        String title = TextFallbacks.orDefault(data.getTitle(), titleDefault);
        String subtitle = TextFallbacks.orDefault(data.getSubtitle(), subtitleDefault);
        String body = TextFallbacks.orDefault(data.getBody(), bodyDefault);
        String email = TextFallbacks.orDefault(data.getEmail(), emailDefault);
        String fomo = TextFallbacks.orDefault(data.getFomo(), fomoDefault);
        String fomoButton = TextFallbacks.orDefault(data.getFomoButton(), fbuttonDefault);
        String disclaimer = TextFallbacks.orDefault(data.getDisclaimer(), discDefault);
        String titleLeft = TextFallbacks.orDefault(data.getFooterLeftTitle(), fTitleLeftDefault);
        String titleCenter = TextFallbacks.orDefault(data.getFooterCenterTitle(), fTitleCenterDefault);
        String titleRight = TextFallbacks.orDefault(data.getFooterRightTitle(), fTitleRightDefault);
        String bodyLeft = TextFallbacks.orDefault(data.getFooterLeftBody(), fBodyLeftDefault);
        String bodyCenter = TextFallbacks.orDefault(data.getFooterCenterBody(), fBodyCenterDefault);
        String bodyRight = TextFallbacks.orDefault(data.getFooterRightBody(), fBodyRightDefault);
        String link = TextFallbacks.orDefault(data.getLinkUrl(), linkDefault);

        // Setting texts dereferences the cached views, so this needs onCreateView to have run
        // first.
        mTitleLabel.setText(title);
        mSubtitleLabel.setText(subtitle);
        mBodyText.setText(body);
        mEmailLabel.setText(email);
        mFomoLabel.setText(fomo);
        mFomoButton.setText(fomoButton);
        mDisclaimerLabel.setText(disclaimer);
        mFooterTitleLeft.setText(titleLeft);
        mFooterTitleCenter.setText(titleCenter);
        mFooterTitleRight.setText(titleRight);
        mFooterBodyLeft.setText(bodyLeft);
        mFooterBodyCenter.setText(bodyCenter);
        mFooterBodyRight.setText(bodyRight);

        // Stored after the views are filled; only the button's click handler reads it.
        mLinkUrl = link;
    }
}
