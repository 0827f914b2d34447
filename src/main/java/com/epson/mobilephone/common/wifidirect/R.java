package com.epson.mobilephone.common.wifidirect;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int epson_blue=2131099722;
        public static final int wdm_guide_btn_background=2131099819;
        public static final int wdm_guide_neg_btn_text=2131099820;
        public static final int wdm_guide_pos_btn_text=2131099821;
    }
    public static final class drawable {
        private drawable() {}

        public static final int connecting_device_p2p_consent=2131230868;
        public static final int neg_btn_background=2131230971;
        public static final int pos_btn_background=2131231004;
    }
    public static final class id {
        private id() {}

        public static final int dialog_progress_id=2131296594;
        public static final int dialog_progress_image=2131296595;
        public static final int dialog_progress_text_bottom=2131296596;
        public static final int dialog_progress_text_right=2131296597;
        public static final int layout_root=2131296807;
        public static final int permission_guide_cancel=2131296987;
        public static final int permission_guide_message=2131296988;
        public static final int permission_guide_next=2131296989;
        public static final int permission_guide_view=2131296990;
    }
    public static final class layout {
        private layout() {}

        public static final int dialog_progress_wifi_direct=2131492946;
        public static final int progress=2131493048;
        public static final int request_permission_activity=2131493050;
    }
    public static final class string {
        private string() {}

        public static final int str_cancel=2131756244;
        public static final int str_connecting_device_consent=2131756259;
        public static final int str_connecting_device_consent2=2131756260;
        public static final int str_connecting_printer=2131756261;
        public static final int str_connecting_printer_p2p=2131756262;
        public static final int str_error_connecting_printer=2131756314;
        public static final int str_error_connecting_printer_p2p=2131756315;
        public static final int str_error_connecting_printer_short=2131756316;
        public static final int str_error_wifi_connecting_failed=2131756321;
        public static final int str_error_wifi_connecting_simpleAP=2131756322;
        public static final int str_goto_wifi_setting=2131756329;
        public static final int str_need_location_permission=2131756362;
        public static final int str_need_location_permission_title=2131756363;
        public static final int str_need_location_setting=2131756364;
        public static final int str_need_location_setting_title=2131756365;
        public static final int str_need_nearby_wifi_devices_permission=2131756366;
        public static final int str_neet_location_permission_no_get_location=2131756367;
        public static final int str_next=2131756368;
        public static final int str_no_wifi=2131756373;
        public static final int str_notice_connecting_simpleAP=2131756374;
        public static final int str_notice_delete_simpleAP=2131756375;
        public static final int str_notice_duplicated_simpleAP=2131756376;
        public static final int str_notice_wifi_connected=2131756377;
        public static final int str_notice_wifi_disconnected=2131756378;
    }
    public static final class style {
        private style() {}

        public static final int AppBaseTheme=2131820549;
        public static final int AppTheme=2131820550;
        public static final int AppTheme_Translucent_epWiFiDirectManager=2131820556;
        public static final int CircularProgress=2131820714;
    }
}
