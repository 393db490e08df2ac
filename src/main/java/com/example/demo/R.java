package com.example.demo;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int agree = 0x7f010000;
        public static final int app_icon = 0x7f010001;
        public static final int bg_dialog_sdk = 0x7f010002;
        public static final int ic_launcher = 0x7f010003;
        public static final int logo_title = 0x7f010004;
    }

    public static final class xml {
        public static final int file_paths = 0x7f060000;
        public static final int network_config = 0x7f060001;
    }

    public static final class id {
        private id() {
        }

        public static final int button1 = 0x7f020000;
        public static final int button2 = 0x7f020001;
        public static final int button3 = 0x7f020002;
        public static final int button3_1 = 0x7f020003;
        public static final int button3_2 = 0x7f020004;
        public static final int button3_3 = 0x7f020005;
        public static final int button3_5 = 0x7f020006;
        public static final int button3_slts = 0x7f020007;
        public static final int button4 = 0x7f020008;
        public static final int button4_slts = 0x7f020009;
        public static final int button5 = 0x7f02000a;
        public static final int button5_slts = 0x7f02000b;
        public static final int button6 = 0x7f02000c;
        public static final int buttonyi = 0x7f02000d;
        public static final int column_line_sdk = 0x7f02000e;
        public static final int frameLayout1 = 0x7f02000f;
        public static final int image_sdk = 0x7f020010;
        public static final int message_sdk = 0x7f020011;
        public static final int negtive_sdk = 0x7f020012;
        public static final int positive_sdk = 0x7f020013;
        public static final int scrollTextView_sdk = 0x7f020014;
        public static final int textView1 = 0x7f020015;
        public static final int textView333 = 0x7f020016;
        public static final int title_sdk = 0x7f020017;
        public static final int webview = 0x7f020018;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main_test = 0x7f030000;
        public static final int common_dialog_layout_sdk = 0x7f030001;
        public static final int common_dialog_layout_sdk1 = 0x7f030002;
        public static final int common_dialog_layout_sdk_1 = 0x7f030003;
        public static final int common_dialog_layout_sdk_2 = 0x7f030004;
        public static final int common_dialog_layout_sdk_slts = 0x7f030005;
        public static final int jkzg = 0x7f030006;
        public static final int layout = 0x7f030007;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f040000;
        public static final int jkzg = 0x7f040001;
        public static final int language_wppsdk_strings = 0x7f040002;
        public static final int rzxx = 0x7f040003;
        public static final int sdk_jkzg = 0x7f040004;
        public static final int sdk_rzxx = 0x7f040005;
    }

    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
        public static final int CustomDialog = 0x7f050002;
        public static final int Theme_Dialog_Custom = 0x7f050003;
    }
}
