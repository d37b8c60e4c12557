package com.jaltenix.gpscontroller;

public final class R {
    private R() { }

    public static final class array {
        private array() { }
        public static int com_google_android_gms_fonts_certs = 2130903040;
        public static int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod = 2130903042;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131755036;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_notification = 2131230871;
    }

    public static final class color {
        private color() { }
        public static int ic_launcher_background = 2131099743;
    }

    public static final class style {
        private style() { }
        public static int Theme_GpsControllerCompanion = 2131821100;
        public static int Theme_GpsControllerCompanion_NoBar = 2131821101;
        public static int Theme_GpsControllerCompanion_QuickPick = 2131821102;
    }

    public static final class xml {
        private xml() { }
        public static int update_paths = 2131951617;
        public static int network_security_config = 2131951616;
    }
}
