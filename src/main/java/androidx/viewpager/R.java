package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130968625;
    public static final int font = 2130968826;
    public static final int fontProviderAuthority = 2130968828;
    public static final int fontProviderCerts = 2130968829;
    public static final int fontProviderFetchStrategy = 2130968831;
    public static final int fontProviderFetchTimeout = 2130968832;
    public static final int fontProviderPackage = 2130968833;
    public static final int fontProviderQuery = 2130968834;
    public static final int fontStyle = 2130968836;
    public static final int fontVariationSettings = 2130968837;
    public static final int fontWeight = 2130968838;
    public static final int ttcIndex = 2130969223;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131099787;
    public static final int notification_icon_bg_color = 2131099788;
    public static final int ripple_material_light = 2131099804;
    public static final int secondary_text_default_material_light = 2131099806;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165269;
    public static final int compat_button_inset_vertical_material = 2131165270;
    public static final int compat_button_padding_horizontal_material = 2131165271;
    public static final int compat_button_padding_vertical_material = 2131165272;
    public static final int compat_control_corner_material = 2131165273;
    public static final int compat_notification_large_icon_max_height = 2131165274;
    public static final int compat_notification_large_icon_max_width = 2131165275;
    public static final int notification_action_icon_size = 2131165300;
    public static final int notification_action_text_size = 2131165301;
    public static final int notification_big_circle_margin = 2131165302;
    public static final int notification_content_margin_start = 2131165303;
    public static final int notification_large_icon_height = 2131165304;
    public static final int notification_large_icon_width = 2131165305;
    public static final int notification_main_column_padding_top = 2131165306;
    public static final int notification_media_narrow_margin = 2131165307;
    public static final int notification_right_icon_size = 2131165308;
    public static final int notification_right_side_padding_top = 2131165309;
    public static final int notification_small_icon_background_padding = 2131165310;
    public static final int notification_small_icon_size_as_large = 2131165311;
    public static final int notification_subtext_size = 2131165312;
    public static final int notification_top_pad = 2131165313;
    public static final int notification_top_pad_large_text = 2131165314;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131230976;
    public static final int notification_bg = 2131230977;
    public static final int notification_bg_low = 2131230978;
    public static final int notification_bg_low_normal = 2131230979;
    public static final int notification_bg_low_pressed = 2131230980;
    public static final int notification_bg_normal = 2131230981;
    public static final int notification_bg_normal_pressed = 2131230982;
    public static final int notification_icon_background = 2131230983;
    public static final int notification_template_icon_bg = 2131230985;
    public static final int notification_template_icon_low_bg = 2131230986;
    public static final int notification_tile_bg = 2131230987;
    public static final int notify_panel_notification_icon_bg = 2131230988;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131296363;
    public static final int action_divider = 2131296365;
    public static final int action_image = 2131296367;
    public static final int action_text = 2131296374;
    public static final int actions = 2131296377;
    public static final int async = 2131296410;
    public static final int blocking = 2131296435;
    public static final int chronometer = 2131296507;
    public static final int forever = 2131296686;
    public static final int icon = 2131296751;
    public static final int icon_group = 2131296754;
    public static final int info = 2131296781;
    public static final int italic = 2131296794;
    public static final int line1 = 2131296814;
    public static final int line3 = 2131296815;
    public static final int normal = 2131296932;
    public static final int notification_background = 2131296936;
    public static final int notification_main_column = 2131296937;
    public static final int notification_main_column_container = 2131296938;
    public static final int right_icon = 2131297089;
    public static final int right_side = 2131297090;
    public static final int tag_transition_group = 2131297238;
    public static final int tag_unhandled_key_event_manager = 2131297239;
    public static final int tag_unhandled_key_listeners = 2131297240;
    public static final int text = 2131297244;
    public static final int text2 = 2131297245;
    public static final int time = 2131297279;
    public static final int title = 2131297280;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131361799;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131493009;
    public static final int notification_action_tombstone = 2131493010;
    public static final int notification_template_custom_big = 2131493017;
    public static final int notification_template_icon_group = 2131493018;
    public static final int notification_template_part_chronometer = 2131493022;
    public static final int notification_template_part_time = 2131493023;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131756233;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131820841;
    public static final int TextAppearance_Compat_Notification_Info = 2131820842;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131820844;
    public static final int TextAppearance_Compat_Notification_Time = 2131820847;
    public static final int TextAppearance_Compat_Notification_Title = 2131820849;
    public static final int Widget_Compat_NotificationActionContainer = 2131820964;
    public static final int Widget_Compat_NotificationActionText = 2131820965;

    private style() {}
  }

  public static final class styleable {
    public static final int[] ColorStateListItem = {
      16843173,
      16843551,
      16844359,
      2130968625,
      2130968885
    };

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_lStar = 2;

    public static final int ColorStateListItem_alpha = 3;

    public static final int ColorStateListItem_lStar = 4;

    public static final int[] FontFamily = {
      2130968828,
      2130968829,
      2130968830,
      2130968831,
      2130968832,
      2130968833,
      2130968834,
      2130968835
    };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFallbackQuery = 2;

    public static final int FontFamily_fontProviderFetchStrategy = 3;

    public static final int FontFamily_fontProviderFetchTimeout = 4;

    public static final int FontFamily_fontProviderPackage = 5;

    public static final int FontFamily_fontProviderQuery = 6;

    public static final int FontFamily_fontProviderSystemFontFamily = 7;

    public static final int[] FontFamilyFont = {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2130968826,
      2130968836,
      2130968837,
      2130968838,
      2130969223
    };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int[] GradientColor = {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051
    };

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_type = 2;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int[] GradientColorItem = { 16843173, 16844052 };

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    private styleable() {}
  }
}
