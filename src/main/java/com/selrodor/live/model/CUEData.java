/*
 * Gson-mapped container for a cue configuration document: each field is filled from the JSON key
 * named in its @SerializedName, and most values are exposed through plain getters. @Keep stops
 * code shrinking from renaming or removing the fields, which Gson finds by reflection. Nothing is
 * validated or defaulted here. A key missing from the JSON leaves its field at the Java default:
 * null for strings, arrays, lists and Boolean wrappers, and false for the two primitive booleans.
 * Callers handle those nulls themselves.
 */
package com.selrodor.live.model;

import android.support.annotation.Keep;

import com.selrodor.live.model.content.Menu;
import com.selrodor.live.model.content.SelfieCamInstructionalView;
import com.selrodor.live.model.content.TriviaInstructions;
import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.model.photo.CueMessage;
import com.selrodor.live.model.trivia.TriviaGame;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class CUEData {

    /**
     * Keys must match the JSON exactly, including case, so WhatIsTextTitle and
     * CUEtakephotosenabled below are looked up with those capitals.
     */
    @SerializedName("sections") private String mSections;
    @SerializedName("engineConfig") private String mEngineConfig;
    @SerializedName("title") private String mTitle;
    /**
     * The key is spelled substitle. getSubtitle returns whatever arrives under that key, and a key
     * spelled subtitle would not be mapped.
     */
    @SerializedName("substitle") private String mSubtitle;
    @SerializedName("body") private String mBody;
    @SerializedName("email") private String mEmail;
    @SerializedName("fomo") private String mFomo;
    @SerializedName("fomobutton") private String mFomoButton;
    @SerializedName("fomoAlt") private String mFomoAlt;
    @SerializedName("disclaimer") private String mDisclaimer;
    @SerializedName("disclaimerAlt") private String mDisclaimerAlt;
    @SerializedName("directions") private String mDirections;
    @SerializedName("linkURL") private String mLinkUrl;
    @SerializedName("linkURLAlt") private String mLinkUrlAlt;
    /**
     * Footer text comes as three title/body pairs, one each for left, center and right, read
     * through six separate getters.
     */
    @SerializedName("footerlefttitle") private String mFooterLeftTitle;
    @SerializedName("footercentertitle") private String mFooterCenterTitle;
    @SerializedName("footerrighttitle") private String mFooterRightTitle;
    @SerializedName("footerleftbody") private String mFooterLeftBody;
    @SerializedName("footercenterbody") private String mFooterCenterBody;
    @SerializedName("footerrightbody") private String mFooterRightBody;
    /**
     * hits, odds, winningPercentage and diffMin are held as text. Gson turns a JSON number here
     * into its string form, so callers parse the value if they need arithmetic.
     */
    @SerializedName("hits") private String mHits;
    @SerializedName("odds") private String mOdds;
    @SerializedName("winningPercentage") private String mWinningPercentage;
    @SerializedName("diffMin") private String mDiffMin;
    /**
     * Two separate keys are kept, and getListenerLabelText returns only the value read from
     * listenerLabelText, not the Android-suffixed one.
     */
    @SerializedName("listenerLabelText") private String mListenerLabelText;
    @SerializedName("listenerLabelTextAndroid") private String mListenerLabelTextAndroid;
    /**
     * Filled from a JSON array of strings; it stays null, not empty, when the key is absent.
     */
    @SerializedName("versions") private String[] mVersions;
    /**
     * The unavailable texts come in two sets, a general one and an update one, each with a title,
     * a text and a button text.
     */
    @SerializedName("unavailableTitle") private String mUnavailableTitle;
    @SerializedName("unavailableText") private String mUnavailableText;
    @SerializedName("unavailableButtonText") private String mUnavailableButtonText;
    @SerializedName("unavailableDirectionsText") private String mUnavailableDirectionsText;
    @SerializedName("unavailableUpdateTitle") private String mUnavailableUpdateTitle;
    @SerializedName("unavailableUpdateText") private String mUnavailableUpdateText;
    @SerializedName("unavailableUpdateButtonText") private String mUnavailableUpdateButtonText;
    /**
     * Demo content is display text, a track URL, a trigger and a trigger URL, all kept as raw
     * strings with no URL parsing.
     */
    @SerializedName("demoText") private String mDemoText;
    @SerializedName("demoTrackURL") private String mDemoTrackUrl;
    @SerializedName("demoTrigger") private String mDemoTrigger;
    @SerializedName("demoTriggerURL") private String mDemoTriggerUrl;
    @SerializedName("WhatIsTextTitle") private String mWhatIsTextTitle;
    @SerializedName("WhatIsText") private String mWhatIsText;
    @SerializedName("whenTextTitle") private String mWhenTextTitle;
    @SerializedName("whenText") private String mWhenText;
    @SerializedName("whenTextBold") private String mWhenTextBold;
    @SerializedName("automaticPhotographyTextTitle") private String mAutomaticPhotographyTextTitle;
    @SerializedName("automaticPhotographyText") private String mAutomaticPhotographyText;
    @SerializedName("automaticPhotographySelfieTextTitle") private String mAutomaticPhotographySelfieTextTitle;
    @SerializedName("automaticPhotographySelfieText") private String mAutomaticPhotographySelfieText;
    /**
     * Boolean wrappers keep absent apart from false: an absent key leaves null, while an explicit
     * JSON false gives Boolean.FALSE.
     */
    @SerializedName("CUEtakephotosenabled") private Boolean mTakePhotosEnabled;
    @SerializedName("CUEusefrontcamera") private Boolean mUseFrontCamera;
    @SerializedName("CUEaskedpermissionForAutomaticPhotosPressedAllow") private Boolean mAskedPermissionForAutomaticPhotosPressedAllow;
    @SerializedName("photoPermissionTitle") private String mPhotoPermissionTitle;
    @SerializedName("photoPermissionBody") private String mPhotoPermissionBody;
    @SerializedName("showMicViewDismissButton") private Boolean mShowMicViewDismissButton;
    @SerializedName("showMicView") private Boolean mShowMicView;
    /**
     * Mic-view texts are read only from the Android-suffixed keys; an unsuffixed key such as
     * micViewTitle is not mapped to any field.
     */
    @SerializedName("micViewTitleAndroid") private String mMicViewTitle;
    @SerializedName("micViewSecondaryTitleAndroid") private String mMicViewSecondaryTitle;
    @SerializedName("micViewBodyAndroid") private String mMicViewBody;
    @SerializedName("micViewFooterAndroid") private String mMicViewFooter;
    /**
     * This is a primitive boolean, unlike showMicView above, so an absent key leaves false and
     * absence cannot be told apart from false.
     */
    @SerializedName("shouldShowMicView") private boolean mShouldShowMicView;
    @SerializedName("showInstructional") private Boolean mShowInstructional;
    @SerializedName("instructionalViewTitleAndroid") private String mInstructionalViewTitle;
    /**
     * Instructional body text forms two columns of three, left 1 to 3 and right 1 to 3, each read
     * from its own Android-suffixed key.
     */
    @SerializedName("instructionalViewBodyLeft1Android") private String mInstructionalViewBodyLeft1;
    @SerializedName("instructionalViewBodyLeft2Android") private String mInstructionalViewBodyLeft2;
    @SerializedName("instructionalViewBodyLeft3Android") private String mInstructionalViewBodyLeft3;
    @SerializedName("instructionalViewBodyRight1Android") private String mInstructionalViewBodyRight1;
    @SerializedName("instructionalViewBodyRight2Android") private String mInstructionalViewBodyRight2;
    @SerializedName("instructionalViewBodyRight3Android") private String mInstructionalViewBodyRight3;
    @SerializedName("showListenerLabel") private Boolean mShowListenerLabel;
    /**
     * Also a primitive, so it is false when the key is absent.
     */
    @SerializedName("useSpinner") private boolean mUseSpinner;
    private Menu mMenu;
    private TriviaInstructions mTriviaInstructions;
    private SelfieCamInstructionalView mSelfieCamInstructionalView;
    /**
     * Lists are built element by element from JSON arrays into CueMessage, Alert and TriviaGame
     * objects. An absent key leaves null rather than an empty list.
     */
    @SerializedName("selfieCams") private List<CueMessage> mSelfieCams;
    @SerializedName("lightShows") private List<Alert> mLightShows;
    @SerializedName("trivia") private List<TriviaGame> mTriviaGames;

    public String getEngineConfig() {
        return mEngineConfig;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFomo() {
        return mFomo;
    }

    public String getFomoButton() {
        return mFomoButton;
    }

    public String getDisclaimer() {
        return mDisclaimer;
    }

    public String getFooterLeftTitle() {
        return mFooterLeftTitle;
    }

    public String getFooterCenterTitle() {
        return mFooterCenterTitle;
    }

    public String getFooterRightTitle() {
        return mFooterRightTitle;
    }

    public String getFooterLeftBody() {
        return mFooterLeftBody;
    }

    public String getFooterCenterBody() {
        return mFooterCenterBody;
    }

    public String getFooterRightBody() {
        return mFooterRightBody;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public String getHits() {
        return mHits;
    }

    public String getOdds() {
        return mOdds;
    }

    public String getWinningPercentage() {
        return mWinningPercentage;
    }

    public String getDiffMin() {
        return mDiffMin;
    }

    public String getListenerLabelText() {
        return mListenerLabelText;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes what later callers
     * see.
     */
    public String[] getVersions() {
        return mVersions;
    }

    public String getUnavailableTitle() {
        return mUnavailableTitle;
    }

    public String getUnavailableText() {
        return mUnavailableText;
    }

    public String getUnavailableButtonText() {
        return mUnavailableButtonText;
    }

    public String getUnavailableDirectionsText() {
        return mUnavailableDirectionsText;
    }

    public String getUnavailableUpdateTitle() {
        return mUnavailableUpdateTitle;
    }

    public String getUnavailableUpdateText() {
        return mUnavailableUpdateText;
    }

    public String getUnavailableUpdateButtonText() {
        return mUnavailableUpdateButtonText;
    }

    public String getDemoText() {
        return mDemoText;
    }

    public String getDemoTrackUrl() {
        return mDemoTrackUrl;
    }

    public String getDemoTrigger() {
        return mDemoTrigger;
    }

    public String getDemoTriggerUrl() {
        return mDemoTriggerUrl;
    }

    public String getWhatIsTextTitle() {
        return mWhatIsTextTitle;
    }

    public String getWhatIsText() {
        return mWhatIsText;
    }

    public String getWhenTextTitle() {
        return mWhenTextTitle;
    }

    public String getWhenText() {
        return mWhenText;
    }

    public String getWhenTextBold() {
        return mWhenTextBold;
    }

    public String getAutomaticPhotographyTextTitle() {
        return mAutomaticPhotographyTextTitle;
    }

    public String getAutomaticPhotographyText() {
        return mAutomaticPhotographyText;
    }

    public String getAutomaticPhotographySelfieTextTitle() {
        return mAutomaticPhotographySelfieTextTitle;
    }

    public String getAutomaticPhotographySelfieText() {
        return mAutomaticPhotographySelfieText;
    }

    /**
     * Returns null when the key was absent, and auto-unboxing that in a condition such as if
     * (getTakePhotosEnabled()) throws NullPointerException.
     */
    public Boolean getTakePhotosEnabled() {
        return mTakePhotosEnabled;
    }

    public Boolean getUseFrontCamera() {
        return mUseFrontCamera;
    }

    public Boolean getAskedPermissionForAutomaticPhotosPressedAllow() {
        return mAskedPermissionForAutomaticPhotosPressedAllow;
    }

    public String getPhotoPermissionTitle() {
        return mPhotoPermissionTitle;
    }

    public String getPhotoPermissionBody() {
        return mPhotoPermissionBody;
    }

    /**
     * Null when the key is absent, so Boolean.TRUE.equals(getShowMicViewDismissButton()) treats
     * absence as false, where direct unboxing would throw.
     */
    public Boolean getShowMicViewDismissButton() {
        return mShowMicViewDismissButton;
    }

    public Boolean getShowMicView() {
        return mShowMicView;
    }

    public String getMicViewTitle() {
        return mMicViewTitle;
    }

    public String getMicViewSecondaryTitle() {
        return mMicViewSecondaryTitle;
    }

    public String getMicViewBody() {
        return mMicViewBody;
    }

    public String getMicViewFooter() {
        return mMicViewFooter;
    }

    /**
     * Same null rule as the other Boolean getters: absent gives null, not false.
     */
    public Boolean getShowInstructional() {
        return mShowInstructional;
    }

    public String getInstructionalViewTitle() {
        return mInstructionalViewTitle;
    }

    public String getInstructionalViewBodyLeft1() {
        return mInstructionalViewBodyLeft1;
    }

    public String getInstructionalViewBodyLeft2() {
        return mInstructionalViewBodyLeft2;
    }

    public String getInstructionalViewBodyLeft3() {
        return mInstructionalViewBodyLeft3;
    }

    public String getInstructionalViewBodyRight1() {
        return mInstructionalViewBodyRight1;
    }

    public String getInstructionalViewBodyRight2() {
        return mInstructionalViewBodyRight2;
    }

    public String getInstructionalViewBodyRight3() {
        return mInstructionalViewBodyRight3;
    }

    /**
     * Returns the list Gson built, not a copy. It is null when selfieCams was absent, so callers
     * check for null before iterating.
     */
    public List<CueMessage> getSelfieCams() {
        return mSelfieCams;
    }

    public List<Alert> getLightShows() {
        return mLightShows;
    }

    /**
     * Null when trivia is absent; an empty JSON array gives an empty list instead.
     */
    public List<TriviaGame> getTriviaGames() {
        return mTriviaGames;
    }

}
