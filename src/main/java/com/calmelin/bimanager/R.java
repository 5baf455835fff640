package com.calmelin.bimanager;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int black_overlay = 2131034146;
        public static int light_blue_600 = 2131034207;
        public static int light_blue_900 = 2131034208;
        public static int light_blue_A200 = 2131034209;
        public static int light_blue_A400 = 2131034210;
        public static int purple_200 = 2131034741;
        public static int purple_500 = 2131034742;
        public static int purple_700 = 2131034743;
        public static int teal_200 = 2131034756;
        public static int teal_700 = 2131034757;
        public static int white = 2131034760;
    }

    public static final class drawable {
        private drawable() {}

        public static int btn_round = 2131165314;
        public static int ic_launcher_background = 2131165324;
        public static int ic_launcher_foreground = 2131165325;
        public static int w = 2131165408;
    }

    public static final class id {
        private id() {}

        public static int b_delete = 2131230807;
        public static int b_like = 2131230808;
        public static int b_next = 2131230809;
        public static int b_prov = 2131230810;
        public static int b_randem = 2131230811;
        public static int btn_export = 2131230823;
        public static int btn_save = 2131230824;
        public static int btn_sel_folder = 2131230825;
        public static int divider = 2131230885;
        public static int divider2 = 2131230886;
        public static int divider3 = 2131230887;
        public static int divider4 = 2131230888;
        public static int divider5 = 2131230889;
        public static int divider6 = 2131230890;
        public static int divider7 = 2131230891;
        public static int divider8 = 2131230892;
        public static int divider9 = 2131230893;
        public static int et_bm_folder = 2131230914;
        public static int et_bm_inv = 2131230915;
        public static int fab_add_img = 2131230919;
        public static int fc_manager = 2131230921;
        public static int gv_img = 2131230946;
        public static int imageButton = 2131230959;
        public static int iv_sel_icon = 2131230968;
        public static int lv_back_manager = 2131230981;
        public static int lv_folder = 2131230982;
        public static int mu_main_1 = 2131231042;
        public static int mu_main_2 = 2131231043;
        public static int nv_main = 2131231063;
        public static int sw_rand = 2131231172;
        public static int textView = 2131231194;
        public static int textView2 = 2131231195;
        public static int tv_bm_folder = 2131231221;
        public static int tv_bm_inv = 2131231222;
        public static int tv_sel_folder = 2131231223;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int folder_item = 2131427373;
        public static int fragment_back_manager = 2131427374;
        public static int fragment_empty = 2131427375;
        public static int fragment_img_view = 2131427376;
        public static int ll_main_header = 2131427377;
        public static int notification = 2131427429;
        public static int selector = 2131427439;
    }

    public static final class menu {
        private menu() {}

        public static int menu_main_left = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int bm_tip = 2131755038;
        public static int empty_tip1 = 2131755049;
        public static int empty_tip2 = 2131755050;
        public static int main_ch1 = 2131755070;
        public static int main_ch2 = 2131755071;
        public static int main_export = 2131755072;
        public static int main_menu_iv = 2131755073;
        public static int main_menu_mg = 2131755074;
        public static int main_rand = 2131755075;
        public static int main_save = 2131755076;
        public static int main_sel_folder = 2131755077;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_BiManager = 2131820631;
        public static int Theme_BiManager = 2131821075;
        public static int Widget_Theme_GroundManager_ButtonBar_Fullscreen = 2131821639;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
