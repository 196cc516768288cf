package ru.welrizo.tessera;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050038;

        public static int tessera_background = 0x7f05005b;

        public static int tessera_bordeaux = 0x7f05005c;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f070060;

        public static int ic_launcher_foreground = 0x7f070061;

        public static int splash = 0x7f070070;
        private drawable() {}
    }
    public static final class id {

        public static int retry_button = 0x7f08007d;
        private id() {}
    }
    public static final class layout {

        public static int activity_main = 0x7f0b001c;

        public static int activity_no_network = 0x7f0b001d;
        private layout() {}
    }
    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_background = 0x7f0c0001;

        public static int ic_launcher_foreground = 0x7f0c0002;

        public static int ic_launcher_round = 0x7f0c0003;
        private mipmap() {}
    }
    public static final class string {

        public static int app_name = 0x7f0f001c;

        public static int custom_url_scheme = 0x7f0f0024;

        public static int no_network_retry = 0x7f0f0025;

        public static int no_network_still_offline = 0x7f0f0026;

        public static int no_network_text = 0x7f0f0027;

        public static int no_network_title = 0x7f0f0028;

        public static int old_webview_ok = 0x7f0f002a;

        public static int old_webview_text = 0x7f0f002b;

        public static int old_webview_title = 0x7f0f002c;

        public static int package_name = 0x7f0f002d;

        public static int title_activity_main = 0x7f0f0030;

        public static int update_downloading = 0x7f0f0031;

        public static int update_failed = 0x7f0f0032;

        public static int update_install_permission = 0x7f0f0033;

        public static int update_later = 0x7f0f0034;

        public static int update_text = 0x7f0f0035;

        public static int update_title = 0x7f0f0036;

        public static int update_yes = 0x7f0f0037;
        private string() {}
    }
    public static final class style {

        public static int AppTheme = 0x7f100005;

        public static int AppTheme_NoActionBar = 0x7f100006;

        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
        private style() {}
    }
    public static final class xml {

        public static int config = 0x7f120000;

        public static int data_extraction_rules = 0x7f120001;

        public static int file_paths = 0x7f120002;
        private xml() {}
    }
}
