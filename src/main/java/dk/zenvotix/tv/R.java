package dk.zenvotix.tv;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 0x7f010000;
    }

    public static final class id {
        private id() {}
        public static int ads = 0x7f020000;
        public static int androidSettings = 0x7f020001;
        public static int cancel = 0x7f020002;
        public static int cleanupClose = 0x7f020003;
        public static int cleanupCount = 0x7f020004;
        public static int cleanupLog = 0x7f020005;
        public static int cleanupRun = 0x7f020006;
        public static int cleanupScroll = 0x7f020007;
        public static int clearHome = 0x7f020008;
        public static int club = 0x7f020009;
        public static int deltas = 0x7f02000a;
        public static int errorText = 0x7f02000b;
        public static int errorView = 0x7f02000c;
        public static int hint = 0x7f02000d;
        public static int homeSettings = 0x7f02000e;
        public static int homeStatus = 0x7f02000f;
        public static int license = 0x7f020010;
        public static int openCleanup = 0x7f020011;
        public static int openKiosk = 0x7f020012;
        public static int photo = 0x7f020013;
        public static int save = 0x7f020014;
        public static int server = 0x7f020015;
        public static int web = 0x7f020016;
    }

    public static final class layout {
        private layout() {}
        public static int activity_cleanup = 0x7f030000;
        public static int activity_main = 0x7f030001;
        public static int activity_settings = 0x7f030002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f050000;
        public static int cancel = 0x7f050001;
        public static int cannot_reach = 0x7f050002;
        public static int cleanup_close = 0x7f050003;
        public static int cleanup_confirm = 0x7f050004;
        public static int cleanup_count = 0x7f050005;
        public static int cleanup_done = 0x7f050006;
        public static int cleanup_help = 0x7f050007;
        public static int cleanup_no_root = 0x7f050008;
        public static int cleanup_run = 0x7f050009;
        public static int cleanup_run_again = 0x7f05000a;
        public static int cleanup_running = 0x7f05000b;
        public static int cleanup_section = 0x7f05000c;
        public static int cleanup_title = 0x7f05000d;
        public static int clear_home = 0x7f05000e;
        public static int clear_home_hint = 0x7f05000f;
        public static int hint_menu = 0x7f050010;
        public static int home_already = 0x7f050011;
        public static int home_current = 0x7f050012;
        public static int home_help = 0x7f050013;
        public static int home_is_us = 0x7f050014;
        public static int home_none = 0x7f050015;
        public static int home_section = 0x7f050016;
        public static int key_required = 0x7f050017;
        public static int kiosk_disable = 0x7f050018;
        public static int kiosk_enable = 0x7f050019;
        public static int kiosk_home_not = 0x7f05001a;
        public static int kiosk_home_ok = 0x7f05001b;
        public static int kiosk_intro = 0x7f05001c;
        public static int kiosk_keep_awake = 0x7f05001d;
        public static int kiosk_launchers = 0x7f05001e;
        public static int kiosk_no_launchers = 0x7f05001f;
        public static int kiosk_no_root = 0x7f050020;
        public static int kiosk_pin_hint = 0x7f050021;
        public static int kiosk_pin_label = 0x7f050022;
        public static int kiosk_pin_wrong = 0x7f050023;
        public static int kiosk_refuse = 0x7f050024;
        public static int kiosk_section = 0x7f050025;
        public static int kiosk_title = 0x7f050026;
        public static int kiosk_unlock = 0x7f050027;
        public static int kiosk_working = 0x7f050028;
        public static int license_hint = 0x7f050029;
        public static int license_label = 0x7f05002a;
        public static int no_key = 0x7f05002b;
        public static int no_network = 0x7f05002c;
        public static int open_android_settings = 0x7f05002d;
        public static int open_cleanup = 0x7f05002e;
        public static int open_home_settings = 0x7f05002f;
        public static int open_kiosk = 0x7f050030;
        public static int retrying = 0x7f050031;
        public static int save = 0x7f050032;
        public static int server_label = 0x7f050033;
        public static int settings_help = 0x7f050034;
        public static int settings_title = 0x7f050035;
        public static int settings_unavailable = 0x7f050036;
        public static int setup_needed = 0x7f050037;
        public static int show_ads = 0x7f050038;
        public static int show_club = 0x7f050039;
        public static int show_deltas = 0x7f05003a;
        public static int show_photo = 0x7f05003b;
        public static int tap_for_settings = 0x7f05003c;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f060000;
    }
}
