package ca.zenleren.voicebible;

/** Aapt-style resource ID constants (normally generated from XML resources at build time). */
public final class R {
    private R() {}

    public static final class color {
        public static int vb_page_ground_dark = 0x7f020009;
        public static int vb_page_ground_light = 0x7f02000a;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f04000b;
        public static int ic_launcher_foreground = 0x7f04000c;
        // Notification small-icon.
        public static int ic_stat_flame = 0x7f04000d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_VoiceBible = 0x7f0b000f;

        private style() {}
    }

    public static final class font {
        public static int cormorant_garamond = 0x7f050000;
        public static int cormorant_garamond_italic = 0x7f050001;
        public static int lora = 0x7f050002;
        public static int lora_italic = 0x7f050003;

        private font() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;

        private xml() {}
    }
}
