package com.belmevex.kiosk;

/**
 * Resource identifiers. Names here must match res/ exactly.
 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int root = 2131231089;
        public static int webView = 2131231216;
        public static int errorOverlay = 2131230900;
        public static int errorTitle = 2131230901;
        public static int errorBody = 2131230899;
        public static int retryButton = 2131231083;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689505;
        public static int first_run_title = 2131689537;
        public static int first_run_intro = 2131689536;
        public static int hint_url = 2131689542;
        public static int hint_set_pin = 2131689541;
        public static int hint_confirm_pin = 2131689539;
        public static int action_save = 2131689502;
        public static int action_close = 2131689500;
        public static int err_bad_url = 2131689525;
        public static int err_bad_pin = 2131689524;
        public static int err_pin_mismatch = 2131689526;
        public static int pin_title = 2131689652;
        public static int hint_enter_pin = 2131689540;
        public static int action_unlock = 2131689503;
        public static int action_cancel = 2131689499;
        public static int err_wrong_pin = 2131689527;
        public static int settings_title = 2131689663;
        public static int settings_reload = 2131689662;
        public static int settings_check_update = 2131689660;
        public static int settings_change_url = 2131689659;
        public static int settings_change_pin = 2131689658;
        public static int settings_exit = 2131689661;
        public static int update_available_title = 2131689669;
        public static int update_available_body = 2131689668;
        public static int update_install = 2131689672;
        public static int update_later = 2131689673;
        public static int update_up_to_date = 2131689674;
        public static int update_check_failed = 2131689670;
        public static int update_downloading = 2131689671;
        public static int update_allow_installs = 2131689667;
        public static int exit_title = 2131689532;
        public static int exit_message = 2131689531;
        public static int exit_confirm = 2131689530;
        public static int offline_title = 2131689646;
        public static int offline_body = 2131689645;
        public static int action_retry = 2131689501;
        public static int pin_updated = 2131689653;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }

    public static final class color {
        private color() {}
        public static int kiosk_primary = 2131034212;
        public static int kiosk_primary_dark = 2131034213;
        public static int kiosk_background = 2131034209;
        public static int kiosk_on_background = 2131034210;
        public static int kiosk_on_background_muted = 2131034211;
        public static int brand_purple = 2131034146;
        public static int brand_orange = 2131034145;
    }

    public static final class style {
        private style() {}
        public static int Theme_BelmeVexKiosk = 2131755636;
        public static int Theme_BelmeVexKiosk_Fullscreen = 2131755637;
    }
}
