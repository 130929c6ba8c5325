package com.renranor.datalock_bt;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131099677;
        public static int background_dark = 2131099678;
        public static int black = 2131099684;
        public static int colorAccent_admin = 2131099699;
        public static int colorAccent_bt = 2131099700;
        public static int colorAccent_plus = 2131099702;
        public static int colorPrimaryDark_admin = 2131099703;
        public static int colorPrimaryDark_bt = 2131099704;
        public static int colorPrimaryDark_plus = 2131099706;
        public static int colorPrimary_admin = 2131099707;
        public static int colorPrimary_bt = 2131099708;
        public static int colorPrimary_plus = 2131099710;
        public static int color_button = 2131099712;
        public static int color_button_text = 2131099713;
        public static int color_textview_dark = 2131099714;
        public static int color_textview_title = 2131099715;
        public static int grey = 2131099776;
        public static int splashBackground_Center_admin = 2131100458;
        public static int splashBackground_Center_bt = 2131100459;
        public static int splashBackground_Center_plus = 2131100461;
        public static int splashBackground_End_admin = 2131100462;
        public static int splashBackground_End_bt = 2131100463;
        public static int splashBackground_End_plus = 2131100465;
        public static int splashBackground_Start_admin = 2131100466;
        public static int splashBackground_Start_bt = 2131100467;
        public static int splashBackground_Start_plus = 2131100469;
        public static int toolbar_title_color = 2131100476;
        public static int transparentBackground = 2131100479;
        public static int transparentShadowBlack = 2131100480;
        public static int transparentShadowGray = 2131100481;

        private color() {
        }
    }

    public static final class drawable {
        public static int gradient = 2131231163;
        public static int gradient_button = 2131231164;
        public static int ic_last_location = 2131231194;

        private drawable() {
        }
    }

    public static final class id {
        public static int ccp = 2131296380;
        public static int confirm_button_confirm_otp_activity = 2131296413;
        public static int continue_button_password_recovery_activity = 2131296419;
        public static int country_code = 2131296425;
        public static int ll_consumer_keypad = 2131296615;
        public static int ll_normal = 2131296620;
        public static int ll_sed = 2131296625;
        public static int number_of_digits_confirm_otp = 2131296716;
        public static int phone_number_edit_text_password_recovery_activity = 2131296754;
        public static int pinview = 2131296756;
        public static int toolbar = 2131296913;
        public static int tv_reset_device = 2131296950;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_confim_otp = 2131492896;
        public static int activity_password_recovery = 2131492900;
        public static int drive_type_selection_menu = 2131492936;

        private layout() {
        }
    }
}
