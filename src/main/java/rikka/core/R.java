package rikka.core;

public final class R {
    private R() {}

    public static final class anim {
        public static int fade_in = 0x7f010018;
        public static int fade_out = 0x7f010019;

        private anim() {}
    }

    public static final class array {
        public static int dark_theme = 0x7f030000;
        public static int dark_theme_value = 0x7f030001;

        private array() {}
    }

    public static final class string {
        public static int dark_theme = 0x7f0e0023;
        public static int dark_theme_auto_battery = 0x7f0e0024;
        public static int dark_theme_auto_time = 0x7f0e0025;
        public static int dark_theme_follow_system = 0x7f0e0026;
        public static int dark_theme_off = 0x7f0e0027;
        public static int dark_theme_on = 0x7f0e0028;
        public static int follow_system = 0x7f0e0029;

        private string() {}
    }

    public static final class style {
        public static int Animation_WindowEnterExitFade = 0x7f0f0005;
        public static int ThemeOverlay = 0x7f0f010b;

        private style() {}
    }

    public static final class styleable {
        public static int[] ResourcesCompat = {
            0x01010098 };
        public static int ResourcesCompat_android_textColor = 0;

        private styleable() {}
    }

}
