/*
 * Asks the user for microphone and camera access. The button requests both in a single call, and
 * only when both are granted is the CUEPermissionController resolved at attach notified. Title,
 * body and footer texts from CUEData replace the layout's text only when they are non-empty.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.CUEResources;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.SupportFragmentUtils;

@Keep
public class CUEMicPermissionsFragment extends BaseCueFragment {
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are passed to
     * the superclass.
     */
    private static final int REQUEST_PERMISSIONS_AUDIO_CAMERA = 0;
    private CUEPermissionController mListener;
    private TextView mPermissionsTitle;
    private TextView mPermissionBodyText;
    private TextView mPermissionsFooterText;

    @Keep
    public static CUEMicPermissionsFragment newInstance() {
        return new CUEMicPermissionsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved at attach, before the view and its button exist, so the listener is in place
        // when a permission result arrives.
        mListener = SupportFragmentUtils.getListener(this, CUEPermissionController.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(CUEResources.LayoutRes.cue_fragment_mic_permissions, container, false);

        mPermissionsTitle = view.findViewById(CUEResources.IdRes.micviewTitle);
        mPermissionBodyText = view.findViewById(CUEResources.IdRes.micviewbody);
        mPermissionsFooterText = view.findViewById(CUEResources.IdRes.micviewfooter);

        View enableMicButton = view.findViewById(CUEResources.IdRes.micview_enable_mic_button);
        enableMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both permissions go in one request, and the result array follows this order,
                // which the check in onRequestPermissionsResult relies on.
                String[] perms = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
                requestPermissions(perms, REQUEST_PERMISSIONS_AUDIO_CAMERA);
            }
        });
        return view;
    }

    @Override
    protected void onCUEDataUpdate(CUEData cueData) {
        // Each text is replaced only when non-empty, so a missing CUEData field keeps the layout's
        // text.
        if (!TextUtils.isEmpty(cueData.getMicViewTitle())) {
            mPermissionsTitle.setText(cueData.getMicViewTitle());
        }

        if (!TextUtils.isEmpty(cueData.getMicViewBody())) {
            mPermissionBodyText.setText(cueData.getMicViewBody());
        }

        if (!TextUtils.isEmpty(cueData.getMicViewFooter())) {
            mPermissionsFooterText.setText(cueData.getMicViewFooter());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_AUDIO_CAMERA:
                // At least two results are required and both must be granted. Denying either, or a
                // cancelled request that returns an empty array, notifies nobody.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    mListener.onPermissionsAccepted();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
