package com.example.p1registro;

public final class R {
    public static final class color {
        public static int black = 0x7f020002;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;
        public static int purple_200 = 0x7f020007;

        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f04000a;
        public static int ic_launcher_foreground = 0x7f04000b;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        public static int calendario = 0x7f080000;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }
    public static final class style {
        public static int Theme_P1Registro = 0x7f0b0011;

        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;

        private xml() {}
    }
    private R() {}
}
