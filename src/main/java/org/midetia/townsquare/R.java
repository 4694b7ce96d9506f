package org.midetia.townsquare;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int swipe = 2131230871;
        public static int web = 2131230905;
        public static int progress = 2131230835;
        public static int offline = 2131230831;
        public static int retry = 2131230840;
        public static int backup = 2131230782;
        public static int offline_body = 2131230832;
    }

    public static final class color {
        private color() {}
        public static int pw_cream = 2131034187;
        public static int pw_ink = 2131034188;
        public static int pw_ink_muted = 2131034189;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int seal_description = 2131558446;
        public static int offline_title = 2131558444;
        public static int offline_body = 2131558442;
        public static int offline_retry = 2131558443;
        public static int offline_backup = 2131558441;
        public static int permission_denied = 2131558445;
        public static int download_started = 2131558439;
        public static int download_saved = 2131558437;
        public static int download_failed = 2131558436;
        public static int download_share = 2131558438;
        public static int no_app_for_link = 2131558440;
        public static int shortcut_control_short = 2131558449;
        public static int shortcut_control_long = 2131558448;
        public static int shortcut_field_short = 2131558451;
        public static int shortcut_field_long = 2131558450;
        public static int shortcut_news_short = 2131558453;
        public static int shortcut_news_long = 2131558452;
    }

    public static final class style {
        private style() {}
        public static int Theme_TownSquare = 2131624212;
        public static int Theme_TownSquare_Splash = 2131624213;
    }

    public static final class drawable {
        private drawable() {}
        public static int pwp_seal = 2131165299;
        public static int btn_outline = 2131165268;
        public static int btn_filled = 2131165267;
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_shortcut_field = 2131165283;
        public static int ic_shortcut_news = 2131165284;
        public static int ic_shortcut_control = 2131165282;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
        public static int shortcuts = 2131755009;
    }
}
