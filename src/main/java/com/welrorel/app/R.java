package com.welrorel.app;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_bg = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_arrow_down = 0x7f040001;
        public static int ic_arrow_up = 0x7f040002;
        public static int ic_bell = 0x7f040003;
        public static int ic_block = 0x7f040004;
        public static int ic_bookmark = 0x7f040005;
        public static int ic_bookmark_off = 0x7f040006;
        public static int ic_dock_atelier = 0x7f04000d;
        public static int ic_dock_avis = 0x7f04000e;
        public static int ic_dock_bibliotheque = 0x7f04000f;
        public static int ic_dock_carnet = 0x7f040010;
        public static int ic_dock_catalogue = 0x7f040011;
        public static int ic_dock_compte = 0x7f040012;
        public static int ic_dock_home = 0x7f040013;
        public static int ic_dock_publier = 0x7f040014;
        public static int ic_download = 0x7f040015;
        public static int ic_flag = 0x7f040016;
        public static int ic_follow = 0x7f040017;
        public static int ic_heart = 0x7f040018;
        public static int ic_heart_off = 0x7f040019;
        public static int ic_instagram = 0x7f04001a;
        public static int ic_link = 0x7f04001b;
        public static int ic_menu = 0x7f04001c;
        public static int ic_moon = 0x7f04001d;
        public static int ic_oled = 0x7f04001e;
        public static int ic_planet = 0x7f04001f;
        public static int ic_search = 0x7f040020;
        public static int ic_sun = 0x7f040021;
        public static int ic_x = 0x7f040022;
        public static int logo = 0x7f040023;
        public static int og_logo = 0x7f040031;
        public static int welcome = 0x7f040032;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class raw {
        /** Certificats racine Let's Encrypt (ISRG Root X1 / X2). */
        public static int isrg_root_x1 = 0x7f090000;
        public static int isrg_root_x2 = 0x7f090001;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class style {
        public static int Theme_Welrorel = 0x7f0b000a;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
        private xml() {}
    }
}
