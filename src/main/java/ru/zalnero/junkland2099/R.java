package ru.zalnero.junkland2099;

public final class R {
    private R() {}

    public static final class raw {
        public static int letsencrypt_yr2 = 0x7f090002;
        public static int isrg_root_x1 = 0x7f090000;
        public static int isrg_root_yr = 0x7f090001;
        private raw() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        private drawable() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0000;
        private xml() {}
    }

    public static final class color {
        public static int junk_bg = 0x7f020005;
        public static int junk_sand = 0x7f020007;
        public static int junk_acid = 0x7f020004;
        public static int junk_rust = 0x7f020006;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class style {
        public static int Theme_Junkland = 0x7f0b000a;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }
}
