package com.brameno.library;

/**
 * Wrapper class for the R file which stores resource ids.
 */
public final class R {

	public static final class attr {
		  
		public static final int itb_bg = 0x7f0300c1;
		public static final int itb_bg_disabled = 0x7f0300c2;
		public static final int itb_bg_pressed = 0x7f0300c3;
		public static final int itb_icon = 0x7f0300c4;
		public static final int itb_icon_position = 0x7f0300c5;
		public static final int itb_icon_size = 0x7f0300c6;
		public static final int itb_icon_text_marggin = 0x7f0300c7;
		public static final int itb_padding = 0x7f0300c8;
		public static final int itb_radius = 0x7f0300c9;
		public static final int itb_text = 0x7f0300ca;
		public static final int itb_text_color = 0x7f0300cb;
		public static final int itb_text_size = 0x7f0300cc;
	}
	
    public static final class color {
        public static final int default_bg = 0x7f050040;
        public static final int default_bg_disabled = 0x7f050041;
        public static final int default_bg_pressed = 0x7f050042;
        public static final int default_text_color = 0x7f050043;
    }

    public static final class dimen {
    	public static final int default_height = 0x7f060054;
    	public static final int default_icon_height = 0x7f060055;
    	public static final int default_icon_width = 0x7f060056;
        public static final int default_padding = 0x7f060057;
        public static final int default_radius = 0x7f060058;
        public static final int default_text_margin = 0x7f060059;
        public static final int default_text_size = 0x7f06005a;
    }

    public static final class drawable {
        public static final int ic_vertical_align_bottom_white_48dp = 0x7f070088;
    }

    public static final class id {
        public static final int area = 0x7f080027;
        public static final int bottom = 0x7f08002e;
        public static final int button_text = 0x7f080033;
        public static final int icon = 0x7f080073;
        public static final int left = 0x7f080092;
        public static final int right = 0x7f0800d6;
        public static final int top = 0x7f080122;
    }

    public static final class layout {
        public static final int layout_image_text_button_bottom = 0x7f0a003a;
        public static final int layout_image_text_button_left = 0x7f0a003b;
        public static final int layout_image_text_button_right = 0x7f0a003c;
        public static final int layout_image_text_button_top = 0x7f0a003d;
    }

    public static final class string {
        public static final int app_name = 0x7f0e001e;
    }

    public static final class styleable {
        /**
         * Attributes that can be used with a ImageTextButton.
         */
        public static final int[] ImageTextButton = {
            0x7f0300c1, 0x7f0300c2, 0x7f0300c3, 0x7f0300c4,
            0x7f0300c5, 0x7f0300c6, 0x7f0300c7, 0x7f0300c8,
            0x7f0300c9, 0x7f0300ca, 0x7f0300cb, 0x7f0300cc
        };
        // Offsets of each attribute within the ImageTextButton array.
        public static final int ImageTextButton_itb_bg = 0;
        public static final int ImageTextButton_itb_bg_disabled = 1;
        public static final int ImageTextButton_itb_bg_pressed = 2;
        public static final int ImageTextButton_itb_icon = 3;
        public static final int ImageTextButton_itb_icon_position = 4;
        public static final int ImageTextButton_itb_icon_size = 5;
        public static final int ImageTextButton_itb_icon_text_marggin = 6;
        public static final int ImageTextButton_itb_padding = 7;
        public static final int ImageTextButton_itb_radius = 8;
        public static final int ImageTextButton_itb_text = 9;
        public static final int ImageTextButton_itb_text_color = 10;
        public static final int ImageTextButton_itb_text_size = 11;
    };
}
