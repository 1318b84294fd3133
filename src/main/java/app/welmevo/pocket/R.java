package app.welmevo.pocket;

public final class R {

    public static final class layout {
        public static int activity_library   = 2131492896;
        public static int activity_login     = 2131492897;
        public static int activity_reader    = 2131492898;
        public static int activity_browser   = 2131492892;
        public static int activity_gecko_browser = 2131492893;
        public static int activity_ink_page  = 2131492895;
        public static int activity_handwritten_page = 2131492894;
        public static int item_article       = 2131492936;
        public static int item_recent        = 2131492940;
        public static int sheet_reader_prefs = 2131493004;
        public static int view_library_header = 2131493006;
        public static int home_body_greeting   = 2131492918;
        public static int home_body_clock      = 2131492915;
        public static int home_body_quote      = 2131492920;
        public static int home_body_text       = 2131492923;
        public static int home_body_divider    = 2131492916;
        public static int home_row             = 2131492931;
        public static int home_body_rows       = 2131492921;
        public static int home_body_shelf      = 2131492922;
        public static int item_article_grid    = 2131492937;
        public static int item_home_widget     = 2131492939;
        public static int home_tile            = 2131492933;
        public static int home_chip            = 2131492926;
        public static int home_pick_row        = 2131492930;
        public static int home_body_flow       = 2131492917;
        public static int item_home_footer     = 2131492938;
        public static int sheet_home_options   = 2131493002;
        public static int home_opt_toggle      = 2131492929;
        public static int home_opt_select      = 2131492927;
        public static int home_opt_text        = 2131492928;
        public static int sheet_home_catalogue = 2131493001;
        public static int home_cat_group       = 2131492924;
        public static int home_cat_item        = 2131492925;
        public static int sheet_home_pick      = 2131493003;
        public static int home_body_intention  = 2131492919;
        public static int home_stat            = 2131492932;

        private layout() {}
    }

    public static final class font {
        public static int space_grotesk = 2131230722;
        public static int dm_sans       = 2131230720;
        public static int fraunces      = 2131230721;

        private font() {}
    }

    public static final class id {
        public static int ink_title        = 2131296589;
        public static int ink_undo         = 2131296591;
        public static int ink_transcribe   = 2131296590;
        public static int ink_status       = 2131296586;
        public static int ink_stylus_only  = 2131296587;
        public static int ink_back         = 2131296582;
        public static int ink_redo         = 2131296584;
        public static int ink_host         = 2131296583;
        public static int ink_swatches     = 2131296588;
        public static int ink_sizes        = 2131296585;
        public static int greeting_line    = 2131296513;
        public static int greeting_sub     = 2131296514;
        public static int clock_time       = 2131296405;
        public static int clock_date       = 2131296404;
        public static int quote_text       = 2131296774;
        public static int quote_source     = 2131296773;
        public static int quote_note       = 2131296771;
        public static int quote_card       = 2131296770;
        public static int quote_rule       = 2131296772;
        public static int home_message     = 2131296547;
        public static int row_title        = 2131296806;
        public static int row_sub          = 2131296805;
        public static int rows_container   = 2131296807;
        public static int footer_reset     = 2131296496;
        public static int footer_add       = 2131296494;
        public static int footer_done      = 2131296495;
        public static int tile_icon        = 2131296907;
        public static int tile_label       = 2131296908;
        public static int chip_label       = 2131296398;
        public static int pick_root        = 2131296761;
        public static int pick_heading     = 2131296760;
        public static int pick_search      = 2131296762;
        public static int pick_container   = 2131296758;
        public static int pick_done        = 2131296759;
        public static int pick_check       = 2131296757;
        public static int opt_label        = 2131296737;
        public static int opt_toggle       = 2131296739;
        public static int opt_spinner      = 2131296738;
        public static int opt_input        = 2131296736;
        public static int options_root     = 2131296742;
        public static int options_heading  = 2131296741;
        public static int options_container = 2131296740;
        public static int catalogue_root   = 2131296387;
        public static int catalogue_container = 2131296385;
        public static int catalogue_heading = 2131296386;
        public static int cat_group_label  = 2131296382;
        public static int cat_name         = 2131296383;
        public static int cat_blurb        = 2131296381;
        public static int cat_plus         = 2131296384;
        public static int article_actions  = 2131296340;
        public static int article_archive  = 2131296341;
        public static int article_favorite = 2131296343;
        public static int article_delete   = 2131296342;
        public static int hw_title         = 2131296565;
        public static int hw_edit_name     = 2131296554;
        public static int intention_input  = 2131296592;
        public static int filter_inbox     = 2131296483;
        public static int filter_archived  = 2131296481;
        public static int filter_favorites = 2131296482;
        public static int filter_type      = 2131296484;
        public static int shelf_recycler   = 2131296833;
        public static int stat_num         = 2131296867;
        public static int stat_label       = 2131296866;
        public static int grid_cover       = 2131296515;
        public static int grid_cover_fallback = 2131296516;
        public static int grid_title       = 2131296520;
        public static int grid_sub         = 2131296519;
        public static int divider_label    = 2131296447;
        public static int divider_rule_start = 2131296449;
        public static int divider_rule_end = 2131296448;
        public static int flow_container   = 2131296493;
        public static int hw_top_bar       = 2131296566;
        public static int hw_back          = 2131296552;
        public static int hw_options       = 2131296560;
        public static int hw_visibility    = 2131296569;
        public static int hw_editbar       = 2131296555;
        public static int hw_body          = 2131296553;
        public static int hw_head          = 2131296556;
        public static int hw_webview       = 2131296570;
        public static int hw_status        = 2131296563;
        public static int hw_move_up       = 2131296559;
        public static int hw_move_down     = 2131296558;
        public static int hw_style         = 2131296564;
        public static int hw_more          = 2131296557;
        public static int hw_action        = 2131296551;
        public static int hw_pen           = 2131296561;
        public static int hw_transcribe      = 2131296567;
        public static int hw_undo            = 2131296568;
        public static int hw_remove          = 2131296562;
        public static int grid_kind_badge    = 2131296517;
        public static int article_kind_badge = 2131296344;
        public static int grid_offline       = 2131296518;
        public static int article_offline     = 2131296345;
        public static int tool_pen         = 2131296916;
        public static int tool_highlighter = 2131296915;
        public static int tool_eraser      = 2131296914;
        public static int size_s           = 2131296841;
        public static int size_m           = 2131296840;
        public static int size_l           = 2131296839;
        public static int group_page_dir   = 2131296529;
        public static int group_paragraphs = 2131296530;
        public static int group_font       = 2131296525;
        public static int group_theme      = 2131296534;
        public static int group_size       = 2131296532;
        public static int group_leading    = 2131296528;
        public static int group_align      = 2131296521;
        public static int group_fullscreen = 2131296526;
        public static int group_width      = 2131296539;
        public static int group_dropcap    = 2131296524;
        public static int group_hyphens    = 2131296527;
        public static int group_read_mode    = 2131296531;
        public static int group_voice        = 2131296538;
        public static int group_translate_lang  = 2131296535;
        public static int group_translate_model = 2131296536;
        public static int group_tap_translate   = 2131296533;
        public static int group_double_tap   = 2131296523;
        public static int group_translation_layout = 2131296537;
        public static int reader_pen_button    = 2131296782;
        public static int reader_pen_style     = 2131296783;
        public static int reader_pen_undo      = 2131296784;
        public static int gecko_progress    = 2131296502;
        public static int gecko_url_bar     = 2131296505;
        public static int gecko_url_input   = 2131296506;
        public static int gecko_back        = 2131296501;
        public static int gecko_reader      = 2131296503;
        public static int gecko_save_fab    = 2131296504;
        public static int gecko_view        = 2131296507;
        public static int article_title    = 2131296348;
        public static int article_site     = 2131296346;
        public static int article_thumb    = 2131296347;
        public static int library_top_bar  = 2131296623;
        public static int library_title    = 2131296622;
        public static int library_header   = 2131296611;
        public static int library_swipe    = 2131296621;
        public static int library_recycler = 2131296615;
        public static int library_count    = 2131296607;
        public static int library_lexicon  = 2131296612;
        public static int library_notes    = 2131296613;
        public static int library_collections = 2131296606;
        public static int library_customize = 2131296608;
        public static int library_version  = 2131296627;
        public static int library_storage  = 2131296620;
        public static int library_upload   = 2131296624;
        public static int library_view_toggle = 2131296628;
        public static int library_search_bar = 2131296616;
        public static int library_search_input = 2131296618;
        public static int library_search_clear = 2131296617;
        public static int library_filter_tabs   = 2131296610;
        public static int library_url_bar  = 2131296625;
        public static int library_url_input = 2131296626;
        public static int library_add_toggle = 2131296605;
        public static int library_sign_out = 2131296619;
        public static int library_open_button    = 2131296614;
        public static int library_empty    = 2131296609;
        public static int recent_cover     = 2131296792;
        public static int recent_cover_fallback = 2131296793;
        public static int recent_title     = 2131296795;
        public static int recent_progress  = 2131296794;
        public static int recent_byline    = 2131296791;
        public static int reader_back      = 2131296777;
        public static int reader_title     = 2131296787;
        public static int reader_more      = 2131296780;
        public static int reader_progress  = 2131296786;
        public static int reader_webview   = 2131296790;
        public static int reader_original  = 2131296781;
        public static int reader_loading   = 2131296778;
        public static int reader_loading_label = 2131296779;
        public static int reader_tts_button    = 2131296789;
        public static int reader_prefs_button  = 2131296785;
        public static int reader_top_bar   = 2131296788;
        public static int login_title      = 2131296640;
        public static int login_subtitle   = 2131296639;
        public static int login_google_button = 2131296636;
        public static int login_pair_button = 2131296637;
        public static int login_pair_hint  = 2131296638;
        public static int login_error      = 2131296635;
        public static int browser_url_bar     = 2131296373;
        public static int browser_url_input   = 2131296374;
        public static int browser_back        = 2131296368;
        public static int browser_reader      = 2131296370;
        public static int browser_save_fab    = 2131296371;
        public static int browser_progress    = 2131296369;
        public static int browser_webview     = 2131296375;
        public static int browser_save_status = 2131296372;

        private id() {}
    }

    public static final class string {
        public static int app_name      = 2131820574;
        public static int login_title   = 2131820630;
        public static int login_subtitle = 2131820629;
        public static int login_with_google = 2131820631;
        public static int login_error   = 2131820628;
        public static int library_url_hint = 2131820627;
        public static int library_open_button = 2131820625;
        public static int library_empty = 2131820624;
        public static int library_sign_out = 2131820626;
        public static int reader_title   = 2131820745;
        public static int reader_loading = 2131820744;
        public static int browser_title       = 2131820586;
        public static int browser_save_label  = 2131820584;
        public static int browser_save_in_progress = 2131820583;
        public static int browser_saved       = 2131820585;
        public static int browser_save_failed = 2131820582;

        private string() {}
    }

    public static final class color {
        public static int pocket_bg         = 2131034881;
        public static int pocket_surface    = 2131034889;
        public static int pocket_text       = 2131034890;
        public static int pocket_text_dim   = 2131034891;
        public static int pocket_border     = 2131034882;
        public static int pocket_accent     = 2131034879;
        public static int pocket_accent_alt = 2131034880;
        public static int pocket_fab        = 2131034885;
        public static int pocket_fab_saving = 2131034886;
        public static int pocket_success    = 2131034887;
        public static int pocket_error      = 2131034883;
        public static int pocket_error_bright = 2131034884;
        public static int pocket_success_bright = 2131034888;
        public static int pocket_transparent = 2131034892;
        public static int ink_chrome             = 2131034218;
        public static int ink_chrome_fg          = 2131034220;
        public static int ink_chrome_fg_dim      = 2131034221;
        public static int ink_chrome_border      = 2131034219;
        public static int ink_chrome_selected    = 2131034222;

        private color() {}
    }

    public static final class style {
        public static int Theme_Pocket             = 2131886711;
        public static int Theme_Pocket_Ink         = 2131886712;
        public static int Theme_Pocket_Transparent = 2131886713;
        public static int PocketPrefsChipGroup     = 2131886404;
        public static int PocketPrefsLabel         = 2131886405;

        private style() {}
    }

    /**
     * Raw resources, addressed via getResources().openRawResource(R.raw.<name>).
     */
    public static final class raw {
        public static int bpc_seed_rules = 2131755008;

        private raw() {}
    }

    public static final class drawable {
        public static int home_chip_bg = 2131165339;
        public static int home_tile_bg = 2131165340;
        public static int ic_collections = 2131165350;
        public static int ic_home_customize = 2131165352;
        public static int ic_home_down = 2131165353;
        public static int ic_home_folder = 2131165354;
        public static int ic_home_hide = 2131165355;
        public static int ic_home_note = 2131165356;
        public static int ic_home_options = 2131165357;
        public static int ic_home_plus = 2131165358;
        public static int ic_home_remove = 2131165359;
        public static int ic_home_search = 2131165360;
        public static int ic_home_settings = 2131165361;
        public static int ic_home_show = 2131165362;
        public static int ic_home_up = 2131165363;
        public static int ic_home_upload = 2131165364;
        public static int ic_ink_back = 2131165365;
        public static int ic_ink_eraser = 2131165366;
        public static int ic_ink_highlighter = 2131165367;
        public static int ic_ink_pen = 2131165368;
        public static int ic_ink_redo = 2131165369;
        public static int ic_ink_stylus = 2131165370;
        public static int ic_ink_transcribe = 2131165371;
        public static int ic_ink_undo = 2131165372;
        public static int ic_launcher_background = 2131165374;
        public static int ic_launcher_foreground = 2131165375;
        public static int ic_notes = 2131165383;
        public static int ic_offline_pin = 2131165384;
        public static int ic_open_original = 2131165385;
        public static int ic_reader_view = 2131165389;
        public static int ic_save_arrow = 2131165390;
        public static int ic_save_check = 2131165391;
        public static int ic_save_warning = 2131165392;
        public static int ic_tts_loading = 2131165394;
        public static int ic_tts_pause = 2131165395;
        public static int ic_tts_play = 2131165396;
        public static int ink_swatch_bg = 2131165398;
        public static int ink_tool_bg = 2131165399;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int file_paths = 2132017153;
        public static int spike_network_config = 2132017154;

        private xml() {}
    }

    private R() {}
}
