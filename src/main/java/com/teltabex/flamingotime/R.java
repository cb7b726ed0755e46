package com.teltabex.flamingotime;

/**
 * Resource references for the FlamingoTime app.
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class color {
        private color() {}
        public static int navy = 0x7f0502f0;
        public static int navy2 = 0x7f0502f1;
        public static int gold = 0x7f05005d;
        public static int pink = 0x7f0502f4;
        public static int soft_white = 0x7f050303;
        public static int muted = 0x7f0502ef;
        public static int line = 0x7f050060;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_gradient = 0x7f070079;
        public static int flamingotime_icon = 0x7f070087;
        public static int ic_flamingo = 0x7f070091;
        public static int marrakech_day = 0x7f0700a7;
        public static int marrakech_night = 0x7f0700a8;
        public static int riyadh_day = 0x7f0700e6;
        public static int riyadh_night = 0x7f0700e7;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_FlamingoTime = 0x7f100227;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int timelineView = 0x7f0801a2;
    }
}
