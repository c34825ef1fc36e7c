package com.jaldedor;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230961;
    public static int ic_next = 2131230969;
    public static int ic_notification = 2131230970;
    public static int ic_pause = 2131230972;
    public static int ic_play = 2131230973;
    public static int ic_previous = 2131230974;
    public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_arrowdown = 2131231041;
    public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_arrowup = 2131231042;
    public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_close = 2131231043;
    public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_tick = 2131231044;
    public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_arrowdown = 2131231045;
    public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_arrowup = 2131231046;
    public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_close = 2131231047;
    public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_tick = 2131231048;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231049;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231050;
    public static int rn_edit_text_material = 2131231065;
    public static int src_assets_album_grid = 2131231067;
    public static int src_assets_freemium_vobble_stories = 2131231068;
    public static int src_assets_icons_all_inclusive = 2131231069;
    public static int src_assets_icons_calendar_month = 2131231070;
    public static int src_assets_icons_family_star = 2131231071;
    public static int src_assets_icons_headphones = 2131231072;
    public static int src_assets_icons_menu_book = 2131231073;
    public static int src_assets_icons_music_cast = 2131231074;
    public static int src_assets_icons_note_stack = 2131231075;
    public static int src_assets_logo = 2131231076;
    public static int src_assets_logo2 = 2131231077;
    public static int src_assets_logo_light = 2131231078;
    public static int src_assets_logonew = 2131231079;
    public static int src_assets_logowithiutbg = 2131231080;
    public static int src_assets_mascot = 2131231081;
    public static int src_assets_purchase_prod = 2131231082;
    public static int src_assets_purplelogo = 2131231083;
    public static int src_assets_rockethalf = 2131231084;
    public static int src_assets_setting_album = 2131231085;
    public static int src_assets_setting_all_inclusive = 2131231086;
    public static int src_assets_setting_big = 2131231087;
    public static int src_assets_setting_date_range = 2131231088;
    public static int src_assets_setting_family_star = 2131231089;
    public static int src_assets_setting_lockimage = 2131231090;
    public static int src_assets_setting_music = 2131231091;
    public static int src_assets_setting_music_cast = 2131231092;
    public static int src_assets_setting_star = 2131231093;
    public static int src_assets_setting_unlimited = 2131231094;
    public static int src_assets_signimage_sign1 = 2131231095;
    public static int src_assets_signimage_sign2 = 2131231096;
    public static int src_assets_signimage_sign3 = 2131231097;
    public static int src_assets_signimage_sign4 = 2131231098;
    public static int src_assets_vobblebox = 2131231099;
    public static int src_assets_vobblepurple = 2131231100;
    public static int src_assets_vobblesub = 2131231101;
    public static int src_assets_welcome_welcomedoodle = 2131231102;

    private drawable() {
    }
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427398;
    public static int react_native_inspector_proxy_port = 2131427399;

    private integer() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int notif = 2131820546;
    public static int vias = 2131820547;

    private raw() {
    }
  }

  public static final class string {
    public static int CODE_PUSH_APK_BUILD_TIME = 2131886080;
    public static int CodePushDeploymentKey = 2131886081;
    public static int app_name = 2131886111;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886151;
    public static int default_web_client_id = 2131886172;
    public static int gcm_defaultSenderId = 2131886232;
    public static int google_api_key = 2131886233;
    public static int google_app_id = 2131886234;
    public static int google_crash_reporting_api_key = 2131886235;
    public static int google_storage_bucket = 2131886236;
    public static int project_id = 2131886354;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131951627;

    private style() {
    }
  }
}
