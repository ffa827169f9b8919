package com.lannoto.gigsms;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050060;
        public static int white = 0x7f0502e9;
        public static int black = 0x7f050021;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_input_normal = 0x7f07007a;
        public static int bg_input_persisted = 0x7f07007b;
        public static int bg_input_warning = 0x7f07007c;
        public static int ic_alevel = 0x7f07008a;
        public static int ic_aoi = 0x7f07008b;
        public static int ic_exam = 0x7f070095;
        public static int ic_home = 0x7f070096;
        public static int ic_launcher_background = 0x7f070098;
        public static int ic_launcher_foreground = 0x7f070099;
        public static int ic_menu = 0x7f07009d;
    }
    public static final class id {
        private id() {}
        public static int bodyScroll = 0x7f08005d;
        public static int bottomNav = 0x7f08005f;
        public static int btnALevel = 0x7f080064;
        public static int btnAoi = 0x7f080065;
        public static int btnClear = 0x7f080066;
        public static int btnLoad = 0x7f080067;
        public static int btnLogin = 0x7f080068;
        public static int btnLogout = 0x7f080069;
        public static int btnOLevel = 0x7f08006a;
        public static int btnSave = 0x7f08006b;
        public static int btnServer = 0x7f08006c;
        public static int btnShowStatus = 0x7f08006d;
        public static int btnSync = 0x7f08006e;
        public static int btnUpdateApp = 0x7f08006f;
        public static int btnUpdateData = 0x7f080070;
        public static int cellsContainer = 0x7f080076;
        public static int dhSubtitle = 0x7f0800a5;
        public static int dhTitle = 0x7f0800a6;
        public static int drawerLayout = 0x7f0800b7;
        public static int drawer_alevel = 0x7f0800b8;
        public static int drawer_aoi = 0x7f0800b9;
        public static int drawer_home = 0x7f0800ba;
        public static int drawer_logout = 0x7f0800bb;
        public static int drawer_olevel = 0x7f0800bc;
        public static int drawer_status = 0x7f0800bd;
        public static int drawer_update = 0x7f0800be;
        public static int etColMark = 0x7f0800cd;
        public static int etConverter = 0x7f0800ce;
        public static int etMark = 0x7f0800cf;
        public static int etPass = 0x7f0800d0;
        public static int etSchool = 0x7f0800d1;
        public static int etUser = 0x7f0800d2;
        public static int fragmentContainer = 0x7f0800e4;
        public static int headerCellsContainer = 0x7f0800f0;
        public static int headerScroll = 0x7f0800f1;
        public static int main = 0x7f080114;
        public static int navView = 0x7f080150;
        public static int nav_alevel = 0x7f080151;
        public static int nav_aoi = 0x7f080152;
        public static int nav_home = 0x7f080153;
        public static int nav_olevel = 0x7f080154;
        public static int progress = 0x7f08018a;
        public static int rvStudents = 0x7f080198;
        public static int spChapter = 0x7f0801bf;
        public static int spClass = 0x7f0801c0;
        public static int spPaper = 0x7f0801c1;
        public static int spStream = 0x7f0801c2;
        public static int spSubject = 0x7f0801c3;
        public static int spTerm = 0x7f0801c4;
        public static int spType = 0x7f0801c5;
        public static int spYear = 0x7f0801c6;
        public static int toolbar = 0x7f080201;
        public static int tvColMax = 0x7f08020d;
        public static int tvColWarn = 0x7f08020e;
        public static int tvEmpty = 0x7f08020f;
        public static int tvHeaderMax = 0x7f080210;
        public static int tvHeaderName = 0x7f080211;
        public static int tvIndex = 0x7f080212;
        public static int tvMaxInfo = 0x7f080213;
        public static int tvMaxMark = 0x7f080214;
        public static int tvName = 0x7f080215;
        public static int tvOptional = 0x7f080216;
        public static int tvPlaceholderSub = 0x7f080217;
        public static int tvPlaceholderTitle = 0x7f080218;
        public static int tvScoreCount = 0x7f080219;
        public static int tvStrict = 0x7f08021a;
        public static int tvSyncMessage = 0x7f08021b;
        public static int tvSyncTitle = 0x7f08021c;
        public static int tvWarn = 0x7f08021d;
        public static int tvWelcome = 0x7f08021e;
    }
    public static final class layout {
        private layout() {}
        public static int activity_alevel = 0x7f0b001c;
        public static int activity_aoi = 0x7f0b001d;
        public static int activity_home = 0x7f0b001e;
        public static int activity_login = 0x7f0b001f;
        public static int activity_main = 0x7f0b0020;
        public static int activity_main_shell = 0x7f0b0021;
        public static int activity_olevel = 0x7f0b0022;
        public static int dialog_sync_progress = 0x7f0b002f;
        public static int drawer_header = 0x7f0b0030;
        public static int fragment_home = 0x7f0b0031;
        public static int fragment_placeholder = 0x7f0b0032;
        public static int item_alevel_column = 0x7f0b0035;
        public static int item_alevel_header_cell = 0x7f0b0036;
        public static int item_alevel_student = 0x7f0b0037;
        public static int item_aoi_student = 0x7f0b0038;
        public static int item_olevel_student = 0x7f0b0039;
    }
    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 0x7f0d0000;
        public static int drawer_menu = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }
    public static final class style {
        private style() {}
        public static int Base_Theme_Gigsms = 0x7f110059;
        public static int Theme_Gigsms = 0x7f110228;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
    }
}
