package com.sytavia.photoclean;

public final class R {
    private R() {}

    public static final class color {

        public static int black = 2131034145;

        public static int white = 2131034853;

        private color() {}
    }

    public static final class drawable {

        public static int circle_background = 2131165314;

        public static int circle_background_green = 2131165315;

        public static int circle_background_red = 2131165316;

        public static int circle_background_yellow = 2131165317;

        public static int ic_arrow_back = 2131165323;

        public static int ic_delete = 2131165327;

        public static int ic_launcher_background = 2131165329;

        public static int ic_launcher_foreground = 2131165330;

        public static int ic_restore = 2131165338;

        public static int ic_sound_off = 2131165340;

        public static int ic_sound_on = 2131165341;

        public static int ic_vault = 2131165342;

        public static int image_border = 2131165343;

        public static int swipe_hint_down = 2131165415;

        public static int swipe_hint_left = 2131165416;

        public static int swipe_hint_right = 2131165417;

        public static int swipe_hint_up = 2131165418;

        public static int thumbnail_selected = 2131165420;

        private drawable() {}
    }

    public static final class id {

        public static int bottomIconsContainer = 2131230814;

        public static int imageContainer = 2131230940;

        public static int imageView = 2131230941;
        
        public static int ivGarbageBin = 2131230950;

        public static int ivSoundToggle = 2131230951;

        public static int ivThumbnail = 2131230952;
        
        public static int ivUndelete = 2131230953;
        
        public static int ivVault = 2131230954;

        public static int rvThumbnails = 2131231078;

        public static int tvCounter = 2131231200;

        public static int tvMessage = 2131231201;

        public static int tvStatus = 2131231202;

        public static int viewDownHint = 2131231209;

        public static int viewLeftHint = 2131231210;

        public static int viewRightHint = 2131231211;

        public static int viewUpHint = 2131231212;

        private id() {}
    }

    public static final class layout {

        public static int activity_main = 2131427356;

        public static int item_thumbnail = 2131427373;

        private layout() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class raw {

        public static int delete_sound = 2131689472;

        private raw() {}
    }

    public static final class string {

        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {

        public static int Base_Theme_Photoclean = 2131820658;

        public static int Theme_PhotoClean = 2131821161;

        private style() {}
    }

    public static final class xml {

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int file_paths = 2131951618;

        private xml() {}
    }
}
