package androidx.loader;

public final class R {

	private R() {}

	public static final class attr {

		private attr() {}

		public static int alpha = 0x7f010000;

		public static int font = 0x7f010001;

		public static int fontProviderAuthority = 0x7f010002;

		public static int fontProviderCerts = 0x7f010003;

		public static int fontProviderFetchStrategy = 0x7f010005;

		public static int fontProviderFetchTimeout = 0x7f010006;

		public static int fontProviderPackage = 0x7f010007;

		public static int fontProviderQuery = 0x7f010008;

		public static int fontStyle = 0x7f01000a;

		public static int fontVariationSettings = 0x7f01000b;

		public static int fontWeight = 0x7f01000c;

		public static int ttcIndex = 0x7f010011;
	}

	public static final class color {

		private color() {}

		public static int notification_action_color_filter = 0x7f030004;

		public static int notification_icon_bg_color = 0x7f030005;
	}

	public static final class dimen {

		private dimen() {}

		public static int compat_button_inset_horizontal_material = 0x7f040000;

		public static int compat_button_inset_vertical_material = 0x7f040001;

		public static int compat_button_padding_horizontal_material = 0x7f040002;

		public static int compat_button_padding_vertical_material = 0x7f040003;

		public static int compat_control_corner_material = 0x7f040004;

		public static int compat_notification_large_icon_max_height = 0x7f040005;

		public static int compat_notification_large_icon_max_width = 0x7f040006;

		public static int notification_action_icon_size = 0x7f040007;

		public static int notification_action_text_size = 0x7f040008;

		public static int notification_big_circle_margin = 0x7f040009;

		public static int notification_content_margin_start = 0x7f04000a;

		public static int notification_large_icon_height = 0x7f04000b;

		public static int notification_large_icon_width = 0x7f04000c;

		public static int notification_main_column_padding_top = 0x7f04000d;

		public static int notification_media_narrow_margin = 0x7f04000e;

		public static int notification_right_icon_size = 0x7f04000f;

		public static int notification_right_side_padding_top = 0x7f040010;

		public static int notification_small_icon_background_padding = 0x7f040011;

		public static int notification_small_icon_size_as_large = 0x7f040012;

		public static int notification_subtext_size = 0x7f040013;

		public static int notification_top_pad = 0x7f040014;

		public static int notification_top_pad_large_text = 0x7f040015;
	}

	public static final class drawable {

		private drawable() {}

		public static int notification_action_background = 0x7f050010;

		public static int notification_bg = 0x7f050011;

		public static int notification_bg_low = 0x7f050012;

		public static int notification_bg_low_normal = 0x7f050013;

		public static int notification_bg_low_pressed = 0x7f050014;

		public static int notification_bg_normal = 0x7f050015;

		public static int notification_bg_normal_pressed = 0x7f050016;

		public static int notification_icon_background = 0x7f050017;

		public static int notification_template_icon_bg = 0x7f050019;

		public static int notification_template_icon_low_bg = 0x7f05001a;

		public static int notification_tile_bg = 0x7f05001b;

		public static int notify_panel_notification_icon_bg = 0x7f05001c;
	}

	public static final class id {

		private id() {}

		public static int action_container = 0x7f060021;

		public static int action_divider = 0x7f060022;

		public static int action_image = 0x7f060023;

		public static int action_text = 0x7f060024;

		public static int actions = 0x7f060025;

		public static int async = 0x7f060026;

		public static int blocking = 0x7f060027;

		public static int chronometer = 0x7f060028;

		public static int forever = 0x7f06002b;

		public static int icon = 0x7f06002d;

		public static int icon_group = 0x7f06002e;

		public static int info = 0x7f06002f;

		public static int italic = 0x7f060030;

		public static int line1 = 0x7f060031;

		public static int line3 = 0x7f060032;

		public static int normal = 0x7f060033;

		public static int notification_background = 0x7f060034;

		public static int notification_main_column = 0x7f060035;

		public static int notification_main_column_container = 0x7f060036;

		public static int right_icon = 0x7f060037;

		public static int right_side = 0x7f060038;

		public static int tag_transition_group = 0x7f060051;

		public static int tag_unhandled_key_event_manager = 0x7f060052;

		public static int tag_unhandled_key_listeners = 0x7f060053;

		public static int text = 0x7f060055;

		public static int text2 = 0x7f060056;

		public static int time = 0x7f060057;

		public static int title = 0x7f060058;
	}

	public static final class integer {

		private integer() {}

		public static int status_bar_notification_info_maxnum = 0x7f070001;
	}

	public static final class layout {

		private layout() {}

		public static int notification_action = 0x7f080003;

		public static int notification_action_tombstone = 0x7f080004;

		public static int notification_template_custom_big = 0x7f080005;

		public static int notification_template_icon_group = 0x7f080006;

		public static int notification_template_part_chronometer = 0x7f080007;

		public static int notification_template_part_time = 0x7f080008;
	}

	public static final class string {

		private string() {}

		public static int status_bar_notification_info_overflow = 0x7f09001c;
	}

	public static final class style {

		private style() {}

		public static int TextAppearance_Compat_Notification = 0x7f0a0000;

		public static int TextAppearance_Compat_Notification_Info = 0x7f0a0001;

		public static int TextAppearance_Compat_Notification_Line2 = 0x7f0a0002;

		public static int TextAppearance_Compat_Notification_Time = 0x7f0a0003;

		public static int TextAppearance_Compat_Notification_Title = 0x7f0a0004;

		public static int Widget_Compat_NotificationActionContainer = 0x7f0a0007;

		public static int Widget_Compat_NotificationActionText = 0x7f0a0008;
	}

	public static final class styleable {

		private styleable() {}

		public static int ColorStateListItem_alpha = 0x00000003;

		public static int ColorStateListItem_android_alpha = 0x00000001;

		public static int ColorStateListItem_android_color;

		public static int ColorStateListItem_android_lStar = 0x00000002;

		public static int ColorStateListItem_lStar = 0x00000004;

		public static int FontFamilyFont_android_font;

		public static int FontFamilyFont_android_fontStyle = 0x00000002;

		public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;

		public static int FontFamilyFont_android_fontWeight = 0x00000001;

		public static int FontFamilyFont_android_ttcIndex = 0x00000003;

		public static int FontFamilyFont_font = 0x00000005;

		public static int FontFamilyFont_fontStyle = 0x00000006;

		public static int FontFamilyFont_fontVariationSettings = 0x00000007;

		public static int FontFamilyFont_fontWeight = 0x00000008;

		public static int FontFamilyFont_ttcIndex = 0x00000009;

		public static int FontFamily_fontProviderAuthority;

		public static int FontFamily_fontProviderCerts = 0x00000001;

		public static int FontFamily_fontProviderFallbackQuery = 0x00000002;

		public static int FontFamily_fontProviderFetchStrategy = 0x00000003;

		public static int FontFamily_fontProviderFetchTimeout = 0x00000004;

		public static int FontFamily_fontProviderPackage = 0x00000005;

		public static int FontFamily_fontProviderQuery = 0x00000006;

		public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;

		public static int GradientColorItem_android_color;

		public static int GradientColorItem_android_offset = 0x00000001;

		public static int GradientColor_android_centerColor = 0x00000007;

		public static int GradientColor_android_centerX = 0x00000003;

		public static int GradientColor_android_centerY = 0x00000004;

		public static int GradientColor_android_endColor = 0x00000001;

		public static int GradientColor_android_endX = 0x0000000a;

		public static int GradientColor_android_endY = 0x0000000b;

		public static int GradientColor_android_gradientRadius = 0x00000005;

		public static int GradientColor_android_startColor;

		public static int GradientColor_android_startX = 0x00000008;

		public static int GradientColor_android_startY = 0x00000009;

		public static int GradientColor_android_tileMode = 0x00000006;

		public static int GradientColor_android_type = 0x00000002;

		public static int[] ColorStateListItem = {0x010101a5, 0x0101031f, 0x01010647, 0x7f010000, 0x7f01000d};

		public static int[] FontFamily = {0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
				0x7f010008, 0x7f010009};

		public static int[] FontFamilyFont = {0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f010001,
				0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f010011};

		public static int[] GradientColor = {0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4,
				0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};

		public static int[] GradientColorItem = {0x010101a5, 0x01010514};
	}
}
