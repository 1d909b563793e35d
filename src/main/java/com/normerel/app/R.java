package com.normerel.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131230895;

    public static int ic_launcher_round = 2131230896;

    public static int tv_banner = 2131230989;
  }

  public static final class font {
    private font() {}

    public static int outfit_bold = 2131296256;

    public static int outfit_regular = 2131296257;

    public static int outfit_semibold = 2131296258;
  }

  public static final class string {
    private string() {}

    public static int account = 2131689499;

    public static int account_label_hint = 2131689500;

    public static int account_not_found = 2131689501;

    public static int accounts_title = 2131689502;

    public static int active_account = 2131689503;

    public static int add_account = 2131689504;

    public static int all_catchup = 2131689505;

    public static int all_channels = 2131689506;

    public static int all_movies = 2131689507;

    public static int all_series = 2131689508;

    public static int app_name = 2131689510;

    public static int aspect_fill = 2131689511;

    public static int aspect_fit = 2131689512;

    public static int aspect_fixed_height = 2131689513;

    public static int aspect_fixed_width = 2131689514;

    public static int aspect_ratio = 2131689515;

    public static int aspect_zoom = 2131689516;

    public static int cancel = 2131689524;

    public static int catch_up = 2131689525;

    public static int catch_up_programs = 2131689526;

    public static int catchup_no_programs = 2131689527;

    public static int catchup_preparing_epg = 2131689528;

    public static int catchup_select_day = 2131689529;

    public static int choose_login_type = 2131689530;

    public static int chromecast_stub = 2131689531;

    public static int close = 2131689532;

    public static int confirm_delete_account = 2131689535;

    public static int confirm_delete_account_detail = 2131689536;

    public static int confirm_delete_last_account = 2131689537;

    public static int connect_vpn = 2131689538;

    public static int continue_next = 2131689539;

    public static int dark_theme = 2131689540;

    public static int delete_action = 2131689544;

    public static int edit_account = 2131689546;

    public static int epg = 2131689547;

    public static int epg_import_now = 2131689548;

    public static int epg_time_shift_minutes = 2131689549;

    public static int exit_app = 2131689567;

    public static int exp_expired = 2131689620;

    public static int exp_forever = 2131689621;

    public static int favorites = 2131689622;

    public static int fetch_vpn_profile = 2131689623;

    public static int import_epg = 2131689624;

    public static int imported_xmltv = 2131689625;

    public static int kill_switch_vpn = 2131689628;

    public static int live_tv = 2131689629;

    public static int loading = 2131689630;

    public static int login = 2131689631;

    public static int login_xtream = 2131689632;

    public static int logout = 2131689633;

    public static int m3u_soon = 2131689691;

    public static int manage_accounts = 2131689692;

    public static int movies = 2131689699;

    public static int multiview_stub = 2131689700;

    public static int new_pin = 2131689702;

    public static int no_program_found = 2131689703;

    public static int notifications_allowed = 2131689705;

    public static int notifications_denied = 2131689706;

    public static int parental = 2131689707;

    public static int parental_add_or_change_pin = 2131689708;

    public static int parental_change_pin = 2131689709;

    public static int parental_lock_categories = 2131689710;

    public static int parental_lock_channels_touch = 2131689711;

    public static int parental_lock_channels_tv = 2131689712;

    public static int parental_lock_help = 2131689713;

    public static int parental_locked_set_pin = 2131689714;

    public static int parental_locked_title = 2131689715;

    public static int parental_no_categories = 2131689716;

    public static int parental_no_channels = 2131689717;

    public static int parental_pin_dialog_title = 2131689718;

    public static int parental_pin_hint = 2131689719;

    public static int parental_pin_wrong = 2131689720;

    public static int parental_remove_pin = 2131689721;

    public static int parental_remove_pin_message = 2131689722;

    public static int parental_remove_pin_title = 2131689723;

    public static int parental_search = 2131689724;

    public static int parental_set_pin = 2131689725;

    public static int parental_tab_categories = 2131689726;

    public static int parental_tab_channels = 2131689727;

    public static int parental_unlock_title = 2131689728;

    public static int password = 2131689729;

    public static int play = 2131689730;

    public static int player_audio = 2131689731;

    public static int player_audio_track = 2131689732;

    public static int player_buffering = 2131689733;

    public static int player_channel_number = 2131689734;

    public static int player_channels = 2131689735;

    public static int player_error_generic = 2131689736;

    public static int player_external = 2131689737;

    public static int player_external_none = 2131689738;

    public static int player_next_channel = 2131689739;

    public static int player_no_audio_tracks = 2131689740;

    public static int player_no_channel_number = 2131689741;

    public static int player_no_subtitles = 2131689742;

    public static int player_pause = 2131689743;

    public static int player_play = 2131689744;

    public static int player_prev_channel = 2131689745;

    public static int player_short_epg = 2131689746;

    public static int player_subtitle_track = 2131689747;

    public static int player_subtitles = 2131689748;

    public static int player_subtitles_off = 2131689749;

    public static int preview_press_to_play = 2131689750;

    public static int preview_select_channel = 2131689751;

    public static int preview_tv_hint = 2131689752;

    public static int program = 2131689753;

    public static int radio = 2131689754;

    public static int radio_soon = 2131689755;

    public static int refresh_playlist = 2131689758;

    public static int refresh_playlist_label = 2131689759;

    public static int refresh_playlist_started = 2131689760;

    public static int regrant_permissions = 2131689761;

    public static int remove_account = 2131689762;

    public static int save_account = 2131689763;

    public static int save_changes = 2131689764;

    public static int save_epg_shift = 2131689765;

    public static int save_pin = 2131689766;

    public static int save_user_agent = 2131689767;

    public static int search = 2131689768;

    public static int search_categories = 2131689769;

    public static int search_series = 2131689771;

    public static int search_streams = 2131689772;

    public static int series = 2131689774;

    public static int series_cast = 2131689775;

    public static int series_default_episode_title = 2131689776;

    public static int series_director = 2131689777;

    public static int series_episode_count = 2131689778;

    public static int series_season_label = 2131689779;

    public static int server_url = 2131689780;

    public static int settings = 2131689781;

    public static int settings_player_retry_count = 2131689782;

    public static int settings_player_retry_delay = 2131689783;

    public static int settings_section_account = 2131689784;

    public static int settings_section_epg = 2131689785;

    public static int settings_section_network = 2131689786;

    public static int settings_section_playback = 2131689787;

    public static int settings_section_vpn = 2131689788;

    public static int short_epg = 2131689789;

    public static int speed_test = 2131689790;

    public static int splash_tagline = 2131689791;

    public static int tv_hint_favorite_key = 2131689801;

    public static int tv_hint_live_ok = 2131689802;

    public static int tv_hint_player_zap = 2131689803;

    public static int use_this_account = 2131689804;

    public static int user_agent_optional = 2131689805;

    public static int username = 2131689806;

    public static int vpn = 2131689807;

    public static int vpn_already_granted = 2131689808;

    public static int vpn_connect = 2131689809;

    public static int vpn_connect_last = 2131689810;

    public static int vpn_disconnect = 2131689811;

    public static int vpn_dropped_playback_stopped = 2131689812;

    public static int vpn_permission_denied = 2131689813;

    public static int vpn_permission_toast = 2131689814;

    public static int vpn_profile_missing = 2131689815;

    public static int vpn_profile_ready = 2131689816;

    public static int vpn_state_busy = 2131689817;

    public static int vpn_state_connected = 2131689818;

    public static int vpn_state_connecting = 2131689819;

    public static int vpn_state_error = 2131689820;

    public static int vpn_state_not_connected = 2131689821;

    public static int vpn_state_unknown = 2131689822;

    public static int vpn_status_title = 2131689823;

    public static int vpn_update_profile = 2131689824;
  }

  public static final class style {
    private style() {}

    public static int Theme_NormeRel = 2131755316;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131886080;
  }
}
