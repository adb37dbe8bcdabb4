package ru.belvilio.android;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class drawable {
        public static int tv_banner = 0x7f050015;
        public static int ic_prime_shield = 0x7f050006;
        public static int ic_vpn_status = 0x7f050007;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }
}
