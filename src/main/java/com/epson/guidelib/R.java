package com.epson.guidelib;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int page_dot = 0x7f06008e;
    }

    public static final class drawable {
        private drawable() {}

        public static final int close_screen = 0x7f080080;
        public static final int cycle01 = 0x7f080095;
        public static final int cycle02 = 0x7f080096;
        public static final int cycle03 = 0x7f080097;
        public static final int g_dialog_left_button_normal = 0x7f0800a2;
        public static final int g_dialog_left_button_press = 0x7f0800a3;
        public static final int g_dialog_left_button_selector = 0x7f0800a4;
        public static final int g_dialog_right_button_normal = 0x7f0800a5;
        public static final int g_dialog_right_button_press = 0x7f0800a6;
        public static final int g_dialog_right_button_selector = 0x7f0800a7;
        public static final int next_screen = 0x7f0800fd;
        public static final int rectangle = 0x7f080142;
        public static final int rectangle_left_button = 0x7f080143;
        public static final int rectangle_right_button = 0x7f080144;
        public static final int transparameter = 0x7f080166;
    }

    public static final class id {
        private id() {}

        public static final int cancel_btn = 0x7f0900eb;
        public static final int closeImage = 0x7f09010c;
        public static final int guideViewPager = 0x7f0901ce;
        public static final int guideWebViewFrame = 0x7f0901cf;
        public static final int guideWebview = 0x7f0901d0;
        public static final int guide_dialog_buttons = 0x7f0901d1;
        public static final int guide_dialog_horizon_gray_line = 0x7f0901d2;
        public static final int guide_dialog_layout = 0x7f0901d3;
        public static final int guide_dialog_message = 0x7f0901d4;
        public static final int ok_button = 0x7f0902b0;
        public static final int pageDisplayViewGroup = 0x7f0902bd;
        public static final int pageDot1 = 0x7f0902be;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_notice_guide = 0x7f0c0037;
        public static final int fragment_guide_webview = 0x7f0c0064;
    }

    public static final class string {
        private string() {}

        public static final int g_close = 0x7f1003d6;
        public static final int g_review_notification = 0x7f1003d7;
        public static final int str_no = 0x7f100551;
        public static final int str_yes = 0x7f1005b9;
    }

    public static final class style {
        private style() {}

        public static final int Translucent = 0x7f110159;
    }

}
