package com.fenvotro.stungun;

public final class R {
  private R() {}

  public static final class array {
    public static int background = 2130903040;

    private array() {}
  }

  public static final class color {
    public static int colorAccent = 2131099695;

    public static int colorBackground = 2131099696;

    public static int colorBlack = 2131099697;

    public static int colorPrimary = 2131099698;

    public static int colorPrimaryDark = 2131099699;

    public static int colorText = 2131099700;

    public static int colorWhite = 2131099701;

    public static int colorYellow = 2131099702;

    public static int logo_background = 2131099751;

    private color() {}
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 2131165265;

    public static int activity_vertical_margin = 2131165266;

    private dimen() {}
  }

  public static final class drawable {
    public static int logo_foreground = 2131230873;

    public static int oval_button = 2131230945;

    private drawable() {}
  }

  public static final class id {
    public static int action_settings = 2131296321;

    public static int button = 2131296347;

    public static int layoutAbout = 2131296465;

    public static int layoutMain = 2131296466;

    public static int otherApps = 2131296553;

    public static int settings = 2131296627;

    private id() {}
  }

  public static final class layout {
    public static int activity_about = 2131492892;

    public static int activity_main = 2131492893;

    public static int activity_settings = 2131492894;

    private layout() {}
  }

  public static final class menu {
    public static int menu_main = 2131623936;

    private menu() {}
  }

  public static final class mipmap {
    public static int logo = 2131689472;

    public static int logo_round = 2131689473;

    private mipmap() {}
  }

  public static final class string {
    public static int about = 2131886107;

    public static int about_author = 2131886108;

    public static int about_site = 2131886109;

    public static int about_version = 2131886110;

    public static int admob_app_id = 2131886111;

    public static int app_name = 2131886113;

    public static int back_pressed = 2131886115;

    public static int banner_ad_unit_id = 2131886116;

    public static int category_general_settings = 2131886130;

    public static int dark = 2131886137;

    public static int default_web_client_id = 2131886138;

    public static int firebase_database_url = 2131886145;

    public static int gcm_defaultSenderId = 2131886146;

    public static int google_api_key = 2131886147;

    public static int google_app_id = 2131886148;

    public static int google_crash_reporting_api_key = 2131886149;

    public static int google_storage_bucket = 2131886150;

    public static int ignore = 2131886153;

    public static int later = 2131886155;

    public static int light = 2131886156;

    public static int fenvotro = 2131886257;

    public static int ok = 2131886258;

    public static int otherApps = 2131886259;

    public static int permission_description = 2131886265;

    public static int permission_isnt_granted = 2131886266;

    public static int permission_to_settings = 2131886267;

    public static int press = 2131886269;

    public static int project_id = 2131886270;

    public static int settings = 2131886275;

    public static int settings_summary_about = 2131886276;

    public static int settings_summary_update = 2131886277;

    public static int settings_title_update = 2131886278;

    public static int summary_background = 2131886282;

    public static int system_default = 2131886284;

    public static int title_background = 2131886285;

    public static int update = 2131886286;

    public static int update_message = 2131886287;

    public static int update_title = 2131886288;

    private string() {}
  }

  public static final class style {
    public static int AlertDialogTheme = 2131951618;

    public static int AppTheme = 2131951626;

    private style() {}
  }

  public static final class xml {
    public static int remote_config_defaults = 2132082688;

    public static int settings = 2132082689;

    private xml() {}
  }
}
