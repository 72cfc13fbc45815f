/*
 * Holds integer resource identifiers as static final fields grouped into nested holder classes,
 * plus two int arrays with index constants for picking entries out of them. No logic runs here
 * beyond static initialization. Fields given a value at their declaration are compile-time
 * constants that javac copies into any class reading them. Fields assigned in a static block are
 * read from this class at runtime once it initializes. A change to a declaration-initialized value
 * therefore reaches callers only after they are recompiled.
 */
package android.support.a;

/**
 * Final and holding nothing but nested classes, it carries no state of its own and serves purely
 * as a namespace for the holders below.
 */
public final class a {

    /**
     * Its one field is assigned in the static block rather than inline, so reads of it are not
     * folded into calling classes at compile time.
     */
    public static final class g {
        public static final int status_bar_notification_info_overflow;

        static {
            status_bar_notification_info_overflow = 2131230747;
        }
    }

    /**
     * Same single-field shape as g: one blank final filled in by the static initializer.
     */
    public static final class e {
        public static final int status_bar_notification_info_maxnum;

        static {
            status_bar_notification_info_maxnum = 2131558410;
        }
    }

    /**
     * Mixes both initialization styles: seven fields are inline constants and five are set in the
     * static block, and none can be reassigned after class initialization.
     */
    public static final class c {
        public static final int notification_bg;
        public static final int notification_bg_low;
        public static final int notification_bg_low_normal = 2130837658;
        public static final int notification_bg_low_pressed = 2130837659;
        public static final int notification_bg_normal = 2130837660;
        public static final int notification_bg_normal_pressed = 2130837661;
        public static final int notification_icon_background;
        public static final int notification_action_background = 2130837655;
        public static final int notification_tile_bg = 2130837663;
        public static final int notify_panel_notification_icon_bg = 2130837664;
        public static final int notification_template_icon_bg;
        public static final int notification_template_icon_low_bg;

        static {
            // Each blank final declared above must be definitely assigned exactly once in this
            // block or the class fails to compile, so a new declaration without an initializer
            // needs a matching line here.
            notification_bg = 2130837656;
            notification_bg_low = 2130837657;
            notification_icon_background = 2130837662;
            notification_template_icon_bg = 2130837681;
            notification_template_icon_low_bg = 2130837682;
        }
    }

    /**
     * Twenty fields: twelve inline constants and eight blank finals completed in the static block
     * below.
     */
    public static final class b {
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_big_circle_margin;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width;
        public static final int notification_right_icon_size;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large;
        public static final int notification_subtext_size;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_top_pad;
        public static final int notification_top_pad_large_text;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;

        static {
            // Covers exactly the eight blank finals of b; the inline ones must not be assigned
            // again here.
            notification_big_circle_margin = 2131361970;
            notification_large_icon_width = 2131361972;
            notification_right_icon_size = 2131361973;
            notification_small_icon_background_padding = 2131361974;
            notification_small_icon_size_as_large = 2131361975;
            notification_subtext_size = 2131361976;
            notification_top_pad = 2131361977;
            notification_top_pad_large_text = 2131361978;
        }
    }

    /**
     * Four fields, only notification_action_color_filter deferred to the static block.
     */
    public static final class a_2 {
        public static final int notification_action_color_filter;
        public static final int notification_icon_bg_color = 2131624164;
        public static final int ripple_material_light = 2131624233;
        public static final int secondary_text_default_material_light = 2131624235;

        static {
            notification_action_color_filter = 2131623936;
        }
    }

    /**
     * Twenty-five fields, of which six are inline constants and nineteen are assigned in the
     * static block.
     */
    public static final class d {
        public static final int forever = 2131689616;
        public static final int italic = 2131689617;
        public static final int action_image;
        public static final int action_text;
        public static final int icon_group = 2131689771;
        public static final int icon;
        public static final int text2;
        public static final int line1;
        public static final int async = 2131689614;
        public static final int text;
        public static final int normal = 2131689580;
        public static final int line3;
        public static final int action_divider;
        public static final int title;
        public static final int right_icon;
        public static final int chronometer;
        public static final int right_side;
        public static final int blocking = 2131689615;
        public static final int info;
        public static final int notification_main_column_container;
        public static final int actions;
        public static final int notification_background;
        public static final int action_container;
        public static final int time;
        public static final int notification_main_column;

        static {
            // One assignment for each of the nineteen blank finals above, listed alphabetically
            // rather than in declaration order, which Java permits inside a static initializer.
            action_container = 2131689754;
            action_divider = 2131689761;
            action_image = 2131689755;
            action_text = 2131689756;
            actions = 2131689770;
            chronometer = 2131689766;
            icon = 2131689648;
            info = 2131689767;
            line1 = 2131689504;
            line3 = 2131689505;
            notification_background = 2131689769;
            notification_main_column = 2131689763;
            notification_main_column_container = 2131689762;
            right_icon = 2131689768;
            right_side = 2131689764;
            text = 2131689527;
            text2 = 2131689528;
            time = 2131689765;
            title = 2131689534;
        }
    }

    /**
     * Six fields split evenly: three inline constants and three set in the static block.
     */
    public static final class f {
        public static final int notification_template_part_chronometer = 2130903145;
        public static final int notification_template_icon_group = 2130903141;
        public static final int notification_action;
        public static final int notification_template_part_time = 2130903146;
        public static final int notification_action_tombstone;
        public static final int notification_template_custom_big;

        static {
            notification_action = 2130903132;
            notification_action_tombstone = 2130903133;
            notification_template_custom_big = 2130903140;
        }
    }

    /**
     * Pairs two int arrays with index constants; each index names a position inside the array
     * sharing its prefix.
     */
    public static final class h {
        public static final int FontFamilyFont_font;
        /**
         * Three-entry array; FontFamilyFont_fontStyle, FontFamilyFont_font and
         * FontFamilyFont_fontWeight select entries 0, 1 and 2 of it.
         */
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_fontWeight;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamily_fontProviderQuery;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        /**
         * Six-entry array; the FontFamily_ constants cover indices 0 through 5 with no repeats, so
         * FontFamily_fontProviderCerts = 3 selects the fourth value.
         */
        public static final int[] FontFamily;

        static {
            FontFamilyFont_font = 1;
            FontFamilyFont_fontStyle = 0;
            FontFamilyFont_fontWeight = 2;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 3;
            FontFamily_fontProviderFetchStrategy = 4;
            FontFamily_fontProviderFetchTimeout = 5;
            FontFamily_fontProviderPackage = 1;
            FontFamily_fontProviderQuery = 2;
            // Entry order in each array must stay in step with the index constants above:
            // reordering a literal without renumbering the constants makes a lookup return a
            // different entry.
            FontFamily = new int[]{2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308};
            FontFamilyFont = new int[]{2130772309, 2130772310, 2130772311};
        }
    }
}
