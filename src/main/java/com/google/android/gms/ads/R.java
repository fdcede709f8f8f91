package com.google.android.gms.ads;

public final class R {
    public static final class attr {
        public static final int adSize = 2130772005;

        public static final int adSizes = 2130772006;

        public static final int adUnitId = 2130772007;

        public static final int circleCrop = 2130772031;

        public static final int imageAspectRatio = 2130772030;

        public static final int imageAspectRatioAdjust = 2130772029;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131296310;

        public static final int common_signin_btn_dark_text_default = 2131296311;

        public static final int common_signin_btn_dark_text_disabled = 2131296312;

        public static final int common_signin_btn_dark_text_focused = 2131296313;

        public static final int common_signin_btn_dark_text_pressed = 2131296314;

        public static final int common_signin_btn_default_background = 2131296315;

        public static final int common_signin_btn_light_text_default = 2131296316;

        public static final int common_signin_btn_light_text_disabled = 2131296317;

        public static final int common_signin_btn_light_text_focused = 2131296318;

        public static final int common_signin_btn_light_text_pressed = 2131296319;

        public static final int common_signin_btn_text_dark = 2131296566;

        public static final int common_signin_btn_text_light = 2131296567;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837647;

        public static final int common_ic_googleplayservices = 2130837648;

        public static final int common_signin_btn_icon_dark = 2130837650;

        public static final int common_signin_btn_icon_disabled_dark = 2130837651;

        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837652;

        public static final int common_signin_btn_icon_disabled_focus_light = 2130837653;

        public static final int common_signin_btn_icon_disabled_light = 2130837654;

        public static final int common_signin_btn_icon_focus_dark = 2130837655;

        public static final int common_signin_btn_icon_focus_light = 2130837656;

        public static final int common_signin_btn_icon_light = 2130837657;

        public static final int common_signin_btn_icon_normal_dark = 2130837658;

        public static final int common_signin_btn_icon_normal_light = 2130837659;

        public static final int common_signin_btn_icon_pressed_dark = 2130837660;

        public static final int common_signin_btn_icon_pressed_light = 2130837661;

        public static final int common_signin_btn_text_dark = 2130837662;

        public static final int common_signin_btn_text_disabled_dark = 2130837663;

        public static final int common_signin_btn_text_disabled_focus_dark = 2130837664;

        public static final int common_signin_btn_text_disabled_focus_light = 2130837665;

        public static final int common_signin_btn_text_disabled_light = 2130837666;

        public static final int common_signin_btn_text_focus_dark = 2130837667;

        public static final int common_signin_btn_text_focus_light = 2130837668;

        public static final int common_signin_btn_text_light = 2130837669;

        public static final int common_signin_btn_text_normal_dark = 2130837670;

        public static final int common_signin_btn_text_normal_light = 2130837671;

        public static final int common_signin_btn_text_pressed_dark = 2130837672;

        public static final int common_signin_btn_text_pressed_light = 2130837673;

        public static final int ic_plusone_medium_off_client = 2130837751;

        public static final int ic_plusone_small_off_client = 2130837752;

        public static final int ic_plusone_standard_off_client = 2130837753;

        public static final int ic_plusone_tall_off_client = 2130837754;
    }

    public static final class id {
		public static final int adjust_height = 2131427362;

		public static final int adjust_width = 2131427363;

		public static final int none = 2131427350;

		public static final int normal = 2131427346;

		public static final int wrap_content = 2131427384;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492871;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int accept = 2131623952;

        public static final int auth_google_play_services_client_facebook_display_name = 2131623994;

        public static final int auth_google_play_services_client_google_display_name = 2131623995;

        public static final int common_android_wear_notification_needs_update_text = 2131624071;

        public static final int common_android_wear_update_text = 2131624072;

        public static final int common_android_wear_update_title = 2131624073;

        public static final int common_google_play_services_api_unavailable_text = 2131624074;

        public static final int common_google_play_services_enable_button = 2131624075;

        public static final int common_google_play_services_enable_text = 2131624076;

        public static final int common_google_play_services_enable_title = 2131624077;

        public static final int common_google_play_services_error_notification_requested_by_msg = 2131624078;

        public static final int common_google_play_services_install_button = 2131624079;

        public static final int common_google_play_services_install_text_phone = 2131624080;

        public static final int common_google_play_services_install_text_tablet = 2131624081;

        public static final int common_google_play_services_install_title = 2131624082;

        public static final int common_google_play_services_invalid_account_text = 2131624083;

        public static final int common_google_play_services_invalid_account_title = 2131624084;

        public static final int common_google_play_services_needs_enabling_title = 2131624085;

        public static final int common_google_play_services_network_error_text = 2131624086;

        public static final int common_google_play_services_network_error_title = 2131624087;

        public static final int common_google_play_services_notification_needs_update_title = 2131624088;

        public static final int common_google_play_services_notification_ticker = 2131624089;

        public static final int common_google_play_services_sign_in_failed_text = 2131624090;

        public static final int common_google_play_services_sign_in_failed_title = 2131624091;

        public static final int common_google_play_services_unknown_issue = 2131624092;

        public static final int common_google_play_services_unsupported_text = 2131624093;

        public static final int common_google_play_services_unsupported_title = 2131624094;

        public static final int common_google_play_services_update_button = 2131624095;

        public static final int common_google_play_services_update_text = 2131624096;

        public static final int common_google_play_services_update_title = 2131624097;

        public static final int common_google_play_services_updating_text = 2131624098;

        public static final int common_google_play_services_updating_title = 2131624099;

        public static final int common_open_on_phone = 2131624100;

        public static final int common_signin_button_text = 2131624101;

        public static final int common_signin_button_text_long = 2131624102;

        public static final int create_calendar_message = 2131624113;

        public static final int create_calendar_title = 2131624114;

        public static final int decline = 2131624123;

        public static final int store_picture_message = 2131624427;

        public static final int store_picture_title = 2131624428;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131689668;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = { 2130772005, 2130772006, 2130772007 };

        public static final int AdsAttrs_adSize = 0;

        public static final int AdsAttrs_adSizes = 1;

        public static final int AdsAttrs_adUnitId = 2;

        public static final int[] LoadingImageView = { 2130772029, 2130772030, 2130772031 };

        public static final int LoadingImageView_circleCrop = 2;

        public static final int LoadingImageView_imageAspectRatio = 1;

        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
