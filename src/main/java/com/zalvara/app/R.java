package com.zalvara.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int card = 2131034157;
        public static int online = 2131034182;
        public static int sub = 2131034197;
        public static int text = 2131034204;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZalvaRa = 2131624202;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }
}
