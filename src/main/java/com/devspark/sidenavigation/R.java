package com.devspark.sidenavigation;

public final class R {
	public static final class anim {
		public static final int side_navigation_fade_in = 2130968597;
		public static final int side_navigation_fade_out = 2130968598;
		public static final int side_navigation_in_from_left = 2130968599;
		public static final int side_navigation_out_to_left = 2130968600;
	}

	public static final class color {
		public static final int side_navigation_background = 2131165184;
		public static final int side_navigation_item_text_color = 2131165187;
		public static final int side_navigation_list_divider_color = 2131165186;
		public static final int side_navigation_outside_background = 2131165185;
	}

	public static final class dimen {
		public static final int side_navigation_item_image_height = 2131099661;
		public static final int side_navigation_item_image_padding = 2131099663;
		public static final int side_navigation_item_image_width = 2131099662;
		public static final int side_navigation_item_padding_leftright = 2131099660;
		public static final int side_navigation_item_padding_topbottom = 2131099659;
		public static final int side_navigation_item_text_padding_left = 2131099665;
		public static final int side_navigation_item_text_size = 2131099664;
		public static final int side_navigation_width = 2131099658;
	}

	public static final class drawable {
		public static final int side_navigation_shadow = 2130837775;
	}

	public static final class id {
		public static final int shadow = 2131230753;
		public static final int side_navigation_item_icon = 2131230879;
		public static final int side_navigation_item_text = 2131230880;
		public static final int side_navigation_listview = 2131230878;
		public static final int side_navigation_menu = 2131230877;
		public static final int side_navigation_outside_view = 2131230876;
	}

	public static final class layout {
		public static final int side_navigation = 2130903095;
		public static final int side_navigation_item = 2130903096;
	}
}
