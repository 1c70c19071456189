package app.belrato.player;

/**
 * R is the resource class that maps application resources (drawables, ids, layouts, etc.) to unique IDs.
 */
public final class R {

    /**
     * Private constructor to prevent instantiation of this class.
     * This ensures that R remains a static resource holder for managing app resources.
     */
    private R() {}

    /**
     * Contains IDs for drawable resources used in the app.
     */
    public static final class drawable {

        public static int bottom_scrim = 2131034113;
        public static int btn_label_bg = 2131034114;
        public static int btn_next_dismiss = 2131034115;
        public static int btn_next_play = 2131034116;
        public static int ep_focus_bg = 2131034117;
        public static int ic_audio = 2131034199;
        public static int ic_ffwd = 2131034206;
        public static int ic_info = 2131034207;
        public static int ic_list = 2131034208;
        public static int ic_next = 2131034209;
        public static int ic_play = 2131034210;
        public static int ic_rew = 2131034211;
        public static int ic_scale = 2131034212;
        public static int ic_settings = 2131034213;
        public static int ic_speed = 2131034214;
        public static int ic_subs = 2131034215;
        public static int ic_textsize = 2131034216;
        public static int next_up_bg = 2131034217;
        public static int panel_bg = 2131034231;
        public static int top_scrim = 2131034232;
        public static int tv_banner = 2131034233;

        private drawable() {}
    }

    /**
     * Contains IDs for UI components in the app.
     */
    public static final class id {

        public static int btn_audio = 2131165228;
        public static int btn_episodes = 2131165229;
        public static int btn_info = 2131165230;
        public static int btn_next = 2131165231;
        public static int btn_player_update = 2131165232;
        public static int btn_scale = 2131165233;
        public static int btn_skip_intro = 2131165234;
        public static int btn_speed = 2131165235;
        public static int btn_subs = 2131165236;
        public static int btn_subsize = 2131165237;
        public static int btn_update = 2131165238;
        public static int center_transport = 2131165241;
        public static int clock = 2131165243;
        public static int ends_at = 2131165248;
        public static int ep_label = 2131165249;
        public static int ep_thumb = 2131165250;
        public static int episode_panel = 2131165251;
        public static int episode_recycler = 2131165252;
        public static int episode_status = 2131165253;
        public static int next_up_cancel = 2131165321;
        public static int next_up_label = 2131165322;
        public static int next_up_panel = 2131165323;
        public static int next_up_play = 2131165324;
        public static int next_up_text = 2131165325;
        public static int next_up_thumb = 2131165326;
        public static int player_view = 2131165334;
        public static int season_tabs = 2131165338;
        public static int season_tabs_scroll = 2131165339;
        public static int st_button = 2131165341;
        public static int st_email = 2131165342;
        public static int st_pass = 2131165343;
        public static int st_status = 2131165344;
        public static int stats_text = 2131165345;
        public static int status = 2131165346;
        public static int top_overlay = 2131165367;
        public static int version = 2131165368;
        public static int video_title = 2131165370;

        private id() {}
    }

    /**
     * Contains IDs for layout resources.
     */
    public static final class layout {

        public static int activity_main = 2131296256;
        public static int activity_player = 2131296257;
        public static int ck_controls = 2131296258;
        public static int item_episode = 2131296272;

        private layout() {}
    }

    /**
     * Contains IDs for mipmap (launcher icon) resources.
     */
    public static final class mipmap {

        public static int ic_launcher = 2131361792;

        private mipmap() {}
    }

    /**
     * Contains IDs for style resources.
     */
    public static final class style {

        public static int CKButton = 2131558400;
        public static int CKCaption = 2131558401;
        public static int CKCell = 2131558402;
        public static int CKCenterBtn = 2131558403;
        public static int CKTheme = 2131558404;

        private style() {}
    }

    /**
     * Contains IDs for XML resources.
     */
    public static final class xml {

        public static int file_paths = 2131689472;

        private xml() {}
    }
}
