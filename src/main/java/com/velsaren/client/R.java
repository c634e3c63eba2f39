package com.velsaren.client;

/**
 * 资源 ID 常量。
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968585;
        public static int ic_launcher_background = 2130968584;
        public static int splash = 2130968599;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230722;
        public static int ic_launcher_foreground = 2131230721;
    }

    public static final class color {
        private color() {}
        public static int brand_bg = 2130837507;
        public static int brand_bg_deep = 2130837508;
        public static int brand_accent = 2130837506;
        public static int brand_gold = 2130837509;
        public static int brand_surface = 2130837510;
        public static int ic_launcher_background = 2130837513;
    }

    public static final class style {
        private style() {}
        public static int Theme_Codeflow = 2131361802;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131492866;
        public static int file_paths = 2131492865;
        public static int config = 2131492864;
    }
}
