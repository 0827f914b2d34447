package com.epson.mobilephone.common.license;

public final class R {
    private R() {}

    public static final class id {
        public static final int bottomPanel = 2131296437;
        public static final int headerSeparator = 2131296729;
        public static final int textView = 2131297252;
        public static final int textView3 = 2131297256;
        public static final int textView4 = 2131297257;
        public static final int textView5 = 2131297258;
        public static final int toolbar = 2131297292;

        public static final int agreeButton = 2131296386;
        public static final int analytics_content = 2131296393;
        public static final int appNameText = 2131296405;
        public static final int contentText = 2131296539;
        public static final int disagreeButton = 2131296605;
        public static final int guidanceText = 2131296714;
        public static final int licenseViewGroup = 2131296812;
        public static final int mainScrollView = 2131296890;
        public static final int mainWebView = 2131296891;
        public static final int privacyStatementViewGroup = 2131297046;

        private id() {}
    }

    public static final class layout {
        public static final int activity_info_display;
        public static final int activity_license_top;
        public static final int activity_user_survey_invitation;
        public static final int layout_loading_dialog;

        static {
            activity_info_display = 2131492912;
            activity_license_top = 2131492915;
            activity_user_survey_invitation = 2131492925;
            layout_loading_dialog = 2131492989;
        }

        private layout() {}
    }

    public static final class drawable {
        public static final int gradient01 = 2131230890;
        public static final int next_screen = 2131230973;
        public static final int rect = 2131231041;
        public static final int underline = 2131231079;

        private drawable() {}
    }

    public static final class style {
        public static final int LicenseBaseTheme = 2131820726;
        public static final int LicenseTheme = 2131820727;
        public static final int LicenseTopTheme = 2131820728;
        public static final int LicenseTransparentTheme = 2131820729;
        public static final int bottom_button = 2131820967;
        public static final int elementNextImageView = 2131820968;
        public static final int elementViewGroup = 2131820969;
        public static final int licenseElementGuideText = 2131820971;
        public static final int licenseElementText = 2131820972;
        public static final int menuTextAppearance = 2131820973;
        public static final int no_enhanced_dark_mode = 2131820974;

        private style() {}
    }

    public static final class string {
        public static final int Cancel;
        public static final int Disagree_License_Button_Message;
        public static final int ERR_INTERNET_CONNECTION_ERROR_MSG;
        public static final int EULA_Title;
        public static final int GALicense;
        public static final int OK;
        public static final int OSS_License_Title;
        public static final int Privacy_Statement_Title;
        public static final int Update_Message;
        public static final int caution_message_license_acquisition_failure;
        public static final int caution_message_license_reconfirmation;
        public static final int str_btn_close;
        public static final int str_btn_copy_url;
        public static final int success_message_copied;

        public static final int Agree_License = 2131755014;
        public static final int Disagree_License = 2131755078;
        public static final int GALicense_Label = 2131755678;
        public static final int Use_Information_Message = 2131755719;
        public static final int Use_Information_Title = 2131755720;
        public static final int license_display_separation_string = 2131756020;
        public static final int str_wait = 2131756456;

        static {
            Cancel = 2131755052;
            Disagree_License_Button_Message = 2131755079;
            ERR_INTERNET_CONNECTION_ERROR_MSG = 2131755658;
            EULA_Title = 2131755659;
            GALicense = 2131755677;
            OK = 2131755691;
            OSS_License_Title = 2131755692;
            Privacy_Statement_Title = 2131755706;
            Update_Message = 2131755718;
            caution_message_license_acquisition_failure = 2131755821;
            caution_message_license_reconfirmation = 2131755822;
            str_btn_close = 2131756240;
            str_btn_copy_url = 2131756241;
            success_message_copied = 2131756480;
        }

        private string() {}
    }

    public static final class raw {
        public static final int api_legals;
        public static final int eula;
        public static final int eula_web = 2131689475;
        public static final int privacy;
        public static final int user_survey;

        static {
            api_legals = 2131689472;
            eula = 2131689474;
            privacy = 2131689477;
            user_survey = 2131689478;
        }

        private raw() {}
    }
}
