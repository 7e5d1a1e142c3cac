package com.fenledex;

public final class R {
    public static final class style {
        public static final int IconBtn = 0x7f070000;
        public static final int Theme_YunNuo = 0x7f070001;
        public static final int Theme_YunNuo_Dark = 0x7f070002;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }
    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }
    public static final class id {
        public static final int addressWrap = 0x7f030000;
        public static final int bottombar = 0x7f030001;
        public static final int btnBack = 0x7f030002;
        public static final int btnBookmark = 0x7f030003;
        public static final int btnHome = 0x7f030004;
        public static final int btnMenu = 0x7f030005;
        public static final int btnScript = 0x7f030006;
        public static final int btnSettings = 0x7f030007;
        public static final int btnTabs = 0x7f030008;
        public static final int btnTranslate = 0x7f030009;
        public static final int etAddress = 0x7f03000a;
        public static final int ivClear = 0x7f03000b;
        public static final int ivLock = 0x7f03000c;
        public static final int progress = 0x7f03000d;
        public static final int root = 0x7f03000e;
        public static final int topbar = 0x7f03000f;
        public static final int tvEngine = 0x7f030010;
        public static final int webContainer = 0x7f030011;
    }
    public static final class drawable {
        public static final int bg_address = 0x7f020000;
        public static final int bg_card = 0x7f020001;
        public static final int bg_gradient = 0x7f020002;
        public static final int bg_pill = 0x7f020003;
        public static final int bg_sheet = 0x7f020004;
        public static final int ic_back = 0x7f020005;
        public static final int ic_bookmark = 0x7f020006;
        public static final int ic_close = 0x7f020007;
        public static final int ic_download = 0x7f020008;
        public static final int ic_forward = 0x7f020009;
        public static final int ic_home = 0x7f02000a;
        public static final int ic_launcher_bg = 0x7f02000b;
        public static final int ic_launcher_foreground = 0x7f02000c;
        public static final int ic_lock = 0x7f02000d;
        public static final int ic_more = 0x7f02000e;
        public static final int ic_refresh = 0x7f02000f;
        public static final int ic_script = 0x7f020010;
        public static final int ic_search = 0x7f020011;
        public static final int ic_settings = 0x7f020012;
        public static final int ic_share = 0x7f020013;
        public static final int ic_shield = 0x7f020014;
        public static final int ic_star = 0x7f020015;
        public static final int ic_tabs = 0x7f020016;
        public static final int ic_translate = 0x7f020017;
    }
    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int accent2 = 0x7f010001;
        public static final int bg = 0x7f010002;
        public static final int field = 0x7f010003;
        public static final int icon = 0x7f010004;
        public static final int line = 0x7f010005;
        public static final int sub = 0x7f010006;
        public static final int surface = 0x7f010007;
        public static final int text = 0x7f010008;
    }
}
