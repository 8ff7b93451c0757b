/*
 * Maps each resource name the app's code uses to its value in R, with one nested class of static
 * final fields per resource type: ids, layouts, strings, raw files, colours, drawables,
 * animations, arrays and styleables. Other code reads CUEResources.X.name instead of R.x.name, as
 * the demo and help fragments and ScoreRepository do. Each field is copied from R when its nested
 * class is initialized, so a resource removed or renamed in R stops this file from compiling. The
 * file holds only ints and two int arrays, with no logic.
 */
package com.selrodor.live;

/**
 * The app's resource ids by type, one constant per resource the code names, each the value aapt
 * gives it in {@link R}.
 */
public final class CUEResources {

    /**
     * Private and empty, so nothing creates CUEResources. The nested classes are static, so they
     * are reached without an outer instance.
     */
    private CUEResources() {
    }

    /**
     * View ids, passed to findViewById on an inflated view. Each field name matches its R.id name
     * exactly. For example, CUEHelpFragment passes cue_help_what_is_title to
     * rootView.findViewById. The inflated layout must contain the id: findViewById returns null
     * otherwise, and a later setText on that result throws.
     */
    public static final class IdRes {
        /**
         * CUEDemoFragment.onViewCreated looks up these two ids. The text view gets CUEData's demo
         * text, and the button's click runs playDemo.
         */
        public static final int cue_demo_play_button = R.id.cue_demo_play_button;
        public static final int cue_demo_text = R.id.cue_demo_text;
        public static final int cue_fragment = R.id.cue_fragment;
        public static final int cue_fragment_container = R.id.cue_fragment_container;
        /**
         * The nine cue_help_* ids are the labels CUEHelpFragment keeps. Each label is overwritten
         * only by a non-empty CUEData value.
         */
        public static final int cue_help_photo_text = R.id.cue_help_photo_text;
        public static final int cue_help_photo_title = R.id.cue_help_photo_title;
        public static final int cue_help_selfie_text = R.id.cue_help_selfie_text;
        public static final int cue_help_selfie_title = R.id.cue_help_selfie_title;
        public static final int cue_help_what_is_text = R.id.cue_help_what_is_text;
        public static final int cue_help_what_is_title = R.id.cue_help_what_is_title;
        public static final int cue_help_when_bold = R.id.cue_help_when_bold;
        public static final int cue_help_when_text = R.id.cue_help_when_text;
        public static final int cue_help_when_title = R.id.cue_help_when_title;
        public static final int cue_lightshow_winner_message = R.id.cue_lightshow_winner_message;
        public static final int cue_texture_view = R.id.cue_texture_view;
        public static final int cue_trivia_answer_text = R.id.cue_trivia_answer_text;
        public static final int cue_trivia_answers_layout = R.id.cue_trivia_answers_layout;
        public static final int cue_trivia_close = R.id.cue_trivia_close;
        public static final int cue_trivia_count_down = R.id.cue_trivia_count_down;
        public static final int cue_trivia_form_email = R.id.cue_trivia_form_email;
        public static final int cue_trivia_form_email_layout = R.id.cue_trivia_form_email_layout;
        public static final int cue_trivia_form_fullname = R.id.cue_trivia_form_fullname;
        public static final int cue_trivia_form_fullname_layout = R.id.cue_trivia_form_fullname_layout;
        public static final int cue_trivia_form_layout = R.id.cue_trivia_form_layout;
        public static final int cue_trivia_form_phone = R.id.cue_trivia_form_phone;
        public static final int cue_trivia_form_phone_layout = R.id.cue_trivia_form_phone_layout;
        public static final int cue_trivia_form_submit = R.id.cue_trivia_form_submit;
        public static final int cue_trivia_gap_logo = R.id.cue_trivia_gap_logo;
        public static final int cue_trivia_gap_question_number = R.id.cue_trivia_gap_question_number;
        public static final int cue_trivia_gap_question_title = R.id.cue_trivia_gap_question_title;
        public static final int cue_trivia_gap_score_view = R.id.cue_trivia_gap_score_view;
        public static final int cue_trivia_header_view = R.id.cue_trivia_header_view;
        public static final int cue_trivia_question = R.id.cue_trivia_question;
        public static final int cue_trivia_question_gap_layout = R.id.cue_trivia_question_gap_layout;
        public static final int cue_trivia_question_layout = R.id.cue_trivia_question_layout;
        public static final int cue_trivia_question_number = R.id.cue_trivia_question_number;
        public static final int cue_trivia_question_number_dots = R.id.cue_trivia_question_number_dots;
        public static final int cue_trivia_score_view = R.id.cue_trivia_score_view;
        public static final int cueinfo_bodyTV = R.id.cueinfo_bodyTV;
        public static final int cueinfo_disclaimerTV = R.id.cueinfo_disclaimerTV;
        public static final int cueinfo_emailButton = R.id.cueinfo_emailButton;
        public static final int cueinfo_fomoButton = R.id.cueinfo_fomoButton;
        public static final int cueinfo_fomoTV = R.id.cueinfo_fomoTV;
        public static final int cueinfo_footerBodyCenterTV = R.id.cueinfo_footerBodyCenterTV;
        public static final int cueinfo_footerBodyLeftTV = R.id.cueinfo_footerBodyLeftTV;
        public static final int cueinfo_footerBodyRightTV = R.id.cueinfo_footerBodyRightTV;
        public static final int cueinfo_footerTitleCenterTV = R.id.cueinfo_footerTitleCenterTV;
        public static final int cueinfo_footerTitleLeftTV = R.id.cueinfo_footerTitleLeftTV;
        public static final int cueinfo_footerTitleRightTV = R.id.cueinfo_footerTitleRightTV;
        public static final int cueinfo_subtitleTV = R.id.cueinfo_subtitleTV;
        public static final int cueinfo_titleTV = R.id.cueinfo_titleTV;
        public static final int fragment_light_show_listening_label = R.id.fragment_light_show_listening_label;
        public static final int instructionalview_bodyleft1 = R.id.instructionalview_bodyleft1;
        public static final int instructionalview_bodyleft2 = R.id.instructionalview_bodyleft2;
        public static final int instructionalview_bodyleft3 = R.id.instructionalview_bodyleft3;
        public static final int instructionalview_bodyright1 = R.id.instructionalview_bodyright1;
        public static final int instructionalview_bodyright2 = R.id.instructionalview_bodyright2;
        public static final int instructionalview_bodyright3 = R.id.instructionalview_bodyright3;
        public static final int instructionalview_button = R.id.instructionalview_button;
        public static final int instructionalview_progress = R.id.instructionalview_progress;
        public static final int instructionalview_progress_container = R.id.instructionalview_progress_container;
        public static final int instructionalview_progress_text = R.id.instructionalview_progress_text;
        public static final int instructionalview_title = R.id.instructionalview_title;
        public static final int light_show_color_background = R.id.light_show_color_background;
        public static final int light_show_directions_label = R.id.light_show_directions_label;
        public static final int light_show_image_background = R.id.light_show_image_background;
        public static final int light_show_image_foreground = R.id.light_show_image_foreground;
        public static final int light_show_winner_form = R.id.light_show_winner_form;
        public static final int main_activity_drawer_layout = R.id.main_activity_drawer_layout;
        public static final int main_activity_navigation_view = R.id.main_activity_navigation_view;
        public static final int micviewTitle = R.id.micviewTitle;
        public static final int micview_enable_mic_button = R.id.micview_enable_mic_button;
        public static final int micviewbody = R.id.micviewbody;
        public static final int micviewfooter = R.id.micviewfooter;
        public static final int nav_demo = R.id.nav_demo;
        public static final int nav_help = R.id.nav_help;
        public static final int nav_info = R.id.nav_info;
        public static final int nav_join = R.id.nav_join;
        public static final int selfie_cam_bottom_image_view = R.id.selfie_cam_bottom_image_view;
        public static final int selfie_cam_camera_layout = R.id.selfie_cam_camera_layout;
        public static final int selfie_cam_count_down_view = R.id.selfie_cam_count_down_view;
        public static final int selfie_cam_filters_image = R.id.selfie_cam_filters_image;
        public static final int selfie_cam_filters_recycler_view = R.id.selfie_cam_filters_recycler_view;
        public static final int selfie_cam_filters_retake_icon = R.id.selfie_cam_filters_retake_icon;
        public static final int selfie_cam_filters_retake_text = R.id.selfie_cam_filters_retake_text;
        public static final int selfie_cam_filters_save_icon = R.id.selfie_cam_filters_save_icon;
        public static final int selfie_cam_filters_save_text = R.id.selfie_cam_filters_save_text;
        public static final int selfie_cam_filters_share_button = R.id.selfie_cam_filters_share_button;
        public static final int selfie_cam_filters_stub = R.id.selfie_cam_filters_stub;
        public static final int selfie_cam_image = R.id.selfie_cam_image;
        public static final int selfie_cam_shutter_view = R.id.selfie_cam_shutter_view;
        public static final int selfie_cam_title_view = R.id.selfie_cam_title_view;
        public static final int toolbar = R.id.toolbar;
    }

    /**
     * Layout ids, passed to LayoutInflater.inflate. The demo and help fragments inflate
     * cue_fragment_demo and cue_fragment_help with attachToRoot false and return the view to the
     * fragment manager.
     */
    public static final class LayoutRes {
        public static final int cue_activity_main = R.layout.cue_activity_main;
        public static final int cue_fragment_demo = R.layout.cue_fragment_demo;
        public static final int cue_fragment_help = R.layout.cue_fragment_help;
        public static final int cue_fragment_info = R.layout.cue_fragment_info;
        public static final int cue_fragment_instructions = R.layout.cue_fragment_instructions;
        public static final int cue_fragment_light_show = R.layout.cue_fragment_light_show;
        public static final int cue_fragment_main = R.layout.cue_fragment_main;
        public static final int cue_fragment_mic_permissions = R.layout.cue_fragment_mic_permissions;
        public static final int cue_fragment_selfie_cam = R.layout.cue_fragment_selfie_cam;
        public static final int cue_fragment_trivia_game = R.layout.cue_fragment_trivia_game;
        public static final int cue_fragment_trivia_instructions = R.layout.cue_fragment_trivia_instructions;
        public static final int cue_li_selfie_cam_filter_text = R.layout.cue_li_selfie_cam_filter_text;
        public static final int cue_view_score_view_game = R.layout.cue_view_score_view_game;
        public static final int cue_view_trivia_answer = R.layout.cue_view_trivia_answer;
    }

    /**
     * These are string resource ids, not text. Context.getString or Resources.getString turns each
     * one into its text for the current configuration.
     */
    public static final class StringRes {
        public static final int cue_app_name = R.string.cue_app_name;
        public static final int cue_bundle_filename = R.string.cue_bundle_filename;
        public static final int cue_client_id = R.string.cue_client_id;
        public static final int cue_data_update_url = R.string.cue_data_update_url;
        public static final int cue_demo_track_template = R.string.cue_demo_track_template;
        public static final int cue_demo_trigger = R.string.cue_demo_trigger;
        public static final int cue_font_directionsLabelFont = R.string.cue_font_directionsLabelFont;
        public static final int cue_font_infoFontBold = R.string.cue_font_infoFontBold;
        public static final int cue_font_infoFontItalics = R.string.cue_font_infoFontItalics;
        public static final int cue_font_infoFontReg = R.string.cue_font_infoFontReg;
        public static final int cue_font_pref = R.string.cue_font_pref;
        public static final int cue_font_prefListeningLabelFont = R.string.cue_font_prefListeningLabelFont;
        public static final int cue_font_scoreboardFont = R.string.cue_font_scoreboardFont;
        public static final int cue_font_triviaScore = R.string.cue_font_triviaScore;
        public static final int cue_generic_error_message = R.string.cue_generic_error_message;
        /**
         * ScoreRepository.submitUserDetails passes this id to post, which resolves it with
         * appContext.getString on every request.
         */
        public static final int cue_score_details_url = R.string.cue_score_details_url;
        /**
         * ScoreRepository.submitScore posts to the URL this id resolves to.
         */
        public static final int cue_score_url = R.string.cue_score_url;
        public static final int cue_use_fresco = R.string.cue_use_fresco;
        public static final int email_subject = R.string.email_subject;
        /**
         * getTitle in the demo and help fragments returns these ids themselves; whoever shows the
         * title must still resolve them to text.
         */
        public static final int fragment_title_demo = R.string.fragment_title_demo;
        public static final int fragment_title_help = R.string.fragment_title_help;
        public static final int fragment_title_info = R.string.fragment_title_info;
        public static final int kBODY_INITIAL_VALUE = R.string.kBODY_INITIAL_VALUE;
        public static final int kDISCLAIMER_INITIAL_VALUE = R.string.kDISCLAIMER_INITIAL_VALUE;
        public static final int kDataJSONFile = R.string.kDataJSONFile;
        public static final int kEMAIL_INITIAL_VALUE = R.string.kEMAIL_INITIAL_VALUE;
        public static final int kFOMOBUTTON_INITIAL_VALUE = R.string.kFOMOBUTTON_INITIAL_VALUE;
        public static final int kFOMO_INITIAL_VALUE = R.string.kFOMO_INITIAL_VALUE;
        public static final int kFOOTERBODYCENTER_INITIAL_VALUE = R.string.kFOOTERBODYCENTER_INITIAL_VALUE;
        public static final int kFOOTERBODYLEFT_INITIAL_VALUE = R.string.kFOOTERBODYLEFT_INITIAL_VALUE;
        public static final int kFOOTERBODYRIGHT_INITIAL_VALUE = R.string.kFOOTERBODYRIGHT_INITIAL_VALUE;
        public static final int kFOOTERTITLECENTER_INITIAL_VALUE = R.string.kFOOTERTITLECENTER_INITIAL_VALUE;
        public static final int kFOOTERTITLELEFT_INITIAL_VALUE = R.string.kFOOTERTITLELEFT_INITIAL_VALUE;
        public static final int kFOOTERTITLERIGHT_INITIAL_VALUE = R.string.kFOOTERTITLERIGHT_INITIAL_VALUE;
        public static final int kLINK_INITIAL_VALUE = R.string.kLINK_INITIAL_VALUE;
        public static final int kSUBTITLE_INITIAL_VALUE = R.string.kSUBTITLE_INITIAL_VALUE;
        public static final int kTITLE_INITIAL_VALUE = R.string.kTITLE_INITIAL_VALUE;
        public static final int prefs_file_name = R.string.prefs_file_name;
        public static final int selfie_cam_forwarding_dialog_open = R.string.selfie_cam_forwarding_dialog_open;
        public static final int selfie_cam_no_filter = R.string.selfie_cam_no_filter;
        public static final int selfie_cam_open_saved_message = R.string.selfie_cam_open_saved_message;
        public static final int selfie_cam_open_saved_picture = R.string.selfie_cam_open_saved_picture;
        public static final int selfie_cam_share_action_title = R.string.selfie_cam_share_action_title;
        public static final int trivia_form_email_error = R.string.trivia_form_email_error;
        public static final int trivia_form_fullname_error = R.string.trivia_form_fullname_error;
        public static final int trivia_form_phone_error = R.string.trivia_form_phone_error;
        public static final int trivia_form_result_claim = R.string.trivia_form_result_claim;
        public static final int trivia_form_result_continue = R.string.trivia_form_result_continue;
        public static final int trivia_form_result_submit = R.string.trivia_form_result_submit;
        public static final int trivia_form_result_submit_and_claim = R.string.trivia_form_result_submit_and_claim;
        public static final int trivia_form_result_submitted = R.string.trivia_form_result_submitted;
        public static final int trivia_form_result_title_template = R.string.trivia_form_result_title_template;
        public static final int trivia_game_instruction_01 = R.string.trivia_game_instruction_01;
        public static final int trivia_game_instruction_02 = R.string.trivia_game_instruction_02;
        public static final int trivia_game_instruction_03 = R.string.trivia_game_instruction_03;
        public static final int trivia_game_instruction_countdown = R.string.trivia_game_instruction_countdown;
        public static final int trivia_game_instruction_title = R.string.trivia_game_instruction_title;
        public static final int trivia_question_number_template = R.string.trivia_question_number_template;
        public static final int trivia_question_title_more = R.string.trivia_question_title_more;
    }

    /**
     * Ids of files in the raw resource folder. They are opened with Resources.openRawResource, or
     * played with MediaPlayer.create(Context, int). CUEDemoFragment.playDemo plays a Uri from
     * TrackUris, not demo_trigger.
     */
    public static final class RawRes {
        public static final int answer_correct = R.raw.answer_correct;
        public static final int answer_incorrect = R.raw.answer_incorrect;
        public static final int demo_trigger = R.raw.demo_trigger;
        public static final int question_countdown = R.raw.question_countdown;
        public static final int rules_countdown = R.raw.rules_countdown;
    }

    /**
     * Colour resource ids, not ARGB values. Each one must be resolved with ContextCompat.getColor
     * or Resources.getColor before use as a colour. Passing the id itself where a colour int is
     * expected compiles but draws the wrong colour. CueColors, by contrast, already holds ARGB
     * ints.
     */
    public static final class ColorRes {
        public static final int cue_disabled = R.color.cue_disabled;
        public static final int cue_pressed = R.color.cue_pressed;
        public static final int kmain = R.color.kmain;
        public static final int trivia_correct_answer = R.color.trivia_correct_answer;
        public static final int trivia_incorrect_answer = R.color.trivia_incorrect_answer;
        public static final int trivia_normal_answer = R.color.trivia_normal_answer;
        public static final int trivia_normal_answer_text = R.color.trivia_normal_answer_text;
        public static final int trivia_selected_answer = R.color.trivia_selected_answer;
        public static final int trivia_selected_answer_text = R.color.trivia_selected_answer_text;
    }

    /**
     * Drawable ids, loaded with ContextCompat.getDrawable or set on a view with setImageResource
     * or setBackgroundResource.
     */
    public static final class DrawableRes {
        public static final int cue_nm = R.drawable.cue_nm;
        public static final int cue_nmbg = R.drawable.cue_nmbg;
        public static final int ic_menu_light = R.drawable.ic_menu_light;
    }

    /**
     * An id from the anim folder, loaded with AnimationUtils.loadAnimation. The field name must
     * match R's name letter for letter.
     */
    public static final class AnimRes {
        public static final int cue_ligthshow_direction_animation = R.anim.cue_ligthshow_direction_animation;
    }

    /**
     * Array resource ids, read through Resources with the getter that matches the array's item
     * type.
     */
    public static final class ArrayRes {
        public static final int trivia_loading_messages = R.array.trivia_loading_messages;
        public static final int trivia_question_titles = R.array.trivia_question_titles;
    }

    /**
     * Styleable entries come in two kinds. ScoreView and TextTypefaceStyle are int arrays of
     * attribute ids, passed to obtainStyledAttributes. The fields with an underscore are indexes
     * into the TypedArray that call returns, not attribute ids. For example, ScoreView_size picks
     * the size attribute's slot.
     */
    public static final class StyleableRes {
        /**
         * This field holds the same array object as R.styleable.ScoreView, not a copy, so no
         * caller may write into it.
         */
        public static final int[] ScoreView = R.styleable.ScoreView;
        public static final int ScoreView_layout = R.styleable.ScoreView_layout;
        public static final int ScoreView_size = R.styleable.ScoreView_size;
        public static final int[] TextTypefaceStyle = R.styleable.TextTypefaceStyle;
        public static final int TextTypefaceStyle_typeface_type = R.styleable.TextTypefaceStyle_typeface_type;
    }
}
