package uts.sdk.modules.kexCodeScan;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}


        public static int back = 2131165266;


        public static int close = 2131165275;


        public static int flashlight_off = 2131165386;


        public static int flashlight_on = 2131165387;


        public static int photo = 2131165423;


        public static int icon_scan_line = 2131165397;

        public static int photo_open = 2131165424;


        public static int light_open = 2131165406;

        public static int light_close = 2131165405;
    }
}
