package com.duowan.ark;

/**
 * Defines the resource identifier groups for colors, attributes, arrays
 * and animations.
 */
public final class R {
    public static final class attr {
        /* Adapter view 通用的属性 */
        public static int adapterViewBackground = 0x7f010000;
        public static int headerBackground = 0x7f010001;
        public static int headerTextColor = 0x7f010002;
        public static int mode = 0x7f010003;

        /* 容器 view 的 id */
        public static int containerId = 0x7f010004;

        /* tab 布局 */
        public static int tabLayout = 0x7f010005;

        /* 占位图 */
        public static int stubImage = 0x7f010006;

        public static int type = 0x7f010007;

        public static int message = 0x7f010008;
        public static int direction = 0x7f010009;
        public static int animationDuration = 0x7f01000a;
        public static int position = 0x7f01000b;
        public static int handle = 0x7f01000c;
        public static int content = 0x7f01000d;
        public static int linearFlying = 0x7f01000e;
        public static int weight = 0x7f01000f;
        public static int openedHandle = 0x7f010010;
        public static int closedHandle = 0x7f010011;
        public static int alertLeftIcon = 0x7f010012;
        public static int alertTopIcon = 0x7f010013;
        public static int alertText = 0x7f010014;
        public static int alertTextSize = 0x7f010015;
        public static int alertTextColor = 0x7f010016;
        public static int btn1Text = 0x7f010017;
        public static int btn2Text = 0x7f010018;
        public static int btn3Text = 0x7f010019;
        public static int btnResId = 0x7f01001a;
        public static int state = 0x7f01001b;
        public static int positiveText = 0x7f01001c;
        public static int negativeText = 0x7f01001d;
        public static int positiveDrawable = 0x7f01001e;
        public static int negativeDrawable = 0x7f01001f;
        public static int positiveBackground = 0x7f010020;
        public static int negativeBackground = 0x7f010021;

        public static int numColumns = 0x7f010022;
        public static int numLines = 0x7f010023;
        public static int defaultAvatar = 0x7f010024;
        public static int otherAvatarRadius = 0x7f010025;
        public static int otherAvatarBg = 0x7f010026;
        public static int ownAvatarRadius = 0x7f010027;
        public static int ownAvatarBg = 0x7f010028;
        public static int horizontalSpacing = 0x7f010029;
        public static int verticalSpacing = 0x7f01002a;
        public static int orientation = 0x7f01002b;
        public static int itemBackground = 0x7f01002c;
        public static int divider = 0x7f01002d;
        public static int showDividers = 0x7f01002e;
        public static int defaultSrc = 0x7f01002f;
        public static int ImageSrc = 0x7f010030;

        public static int roundColor = 0x7f010031;
        public static int roundProgressColor = 0x7f010032;
        public static int roundWidth = 0x7f010033;
        public static int max = 0x7f010034;
        public static int style = 0x7f010035;
        public static int nightPattern = 0x7f010036;
    }

    public static final class color {
        public static int TextColorBlack = 0x7f070000;
        public static int TextColorWhite = 0x7f070001;
        public static int TextColorGray = 0x7f070002;

        /* toast 弹出层 背景颜色 */
        public static int ToastBgColor = 0x7f070003;

        public static int btnColor = 0x7f070004;
        public static int bgColor = 0x7f070008;
        /* 条目 title 字体颜色 */
        public static int textColorforItemTitle = 0x7f070005;
        /* 选项选中后字体颜色 */
        public static int textColorforCheckBox = 0x7f070007;

        public static int downLoadTextNomal = 0x7f070009;
        public static int downLoadTextPressed = 0x7f07000a;

        /* 下载按钮的背景颜色设置--非选中颜色 */
        public static int downLoadBackNomal = 0x7f07000b;
        /* 下载按钮的背景颜色设置--按下颜色 */
        public static int downLoadBackPressed = 0x7f07000d;
        /* 下载按钮的背景颜色设置--获得焦点颜色 */
        public static int downLoadBackFocus = 0x7f07000c;

        public static int secondbtntextColor = 0x7f070006;
        public static int dialog_tiltle_blue = 0x7f07000e;

        public static int transparent = 0x7f07000f;
        public static int white = 0x7f070010;
        public static int viewfinder_frame = 0x7f070011;
        public static int viewfinder_laser = 0x7f070012;
        public static int viewfinder_mask = 0x7f070013;
        public static int result_view = 0x7f070014;
        public static int text_black = 0x7f070015;

        public static int umeng_fb_color_btn_pressed = 0x7f070016;
        public static int umeng_fb_color_btn_normal = 0x7f070017;

        public static int black = 0x7f070019;

        public static int vague_transparent = 0x7f070018;

        public static int half_transparent_black = 0x7f07001a;
        public static int trans_user_toolbar = 0x7f07001b;

        public static int light_gray = 0x7f07001c;
        public static int gray = 0x7f07001d;
        public static int dark = 0x7f07001e;
        public static int silver = 0x7f07001f;
        public static int blue = 0x7f070020;
        public static int alert_text_color = 0x7f070021;
        public static int text_gray = 0x7f070022;
        public static int text_white = 0x7f070023;
        public static int text_green = 0x7f070024;
        public static int text_red = 0x7f070026;
        public static int text_blue = 0x7f070025;
        public static int text_light_gray = 0x7f070027;
        public static int green = 0x7f070028;
        public static int user_toolbar_edge = 0x7f070029;
        public static int YTabWidget_item_bg = 0x7f07003c;
        public static int background_homepage = 0x7f07002b;
        public static int bg_mainframe_navigation_bar = 0x7f07002a;
        public static int splitter = 0x7f07002c;
        public static int homepage_navigation_text_normal = 0x7f07002d;
        public static int homepage_navigation_text_highlight = 0x7f07002e;
        public static int background_sub_tab = 0x7f07002f;
        public static int background_chat_tool_bar = 0x7f070030;
        public static int button_send = 0x7f070031;
        public static int background_smileyboard = 0x7f070032;
        public static int trans_background_smileyboard = 0x7f070033;
        public static int background_recharge = 0x7f070034;
        public static int bg_user_info_dialog = 0x7f070035;
        public static int navigation_topmenu_bg = 0x7f070036;
        public static int trans_white = 0x7f070037;
        public static int trans_navigation_topmenu_bg = 0x7f070038;
        public static int navigation_secmenu_bg = 0x7f070039;
        public static int sub_menu_bg = 0x7f07003b;
        public static int menu_text = 0x7f07003a;
        public static int personal_info_top_bg = 0x7f07003d;
        public static int personal_info_bottom_bg = 0x7f07003e;
        public static int personal_info_splitter = 0x7f07003f;
        public static int liveroom_title_text = 0x7f070040;
        public static int forget_password = 0x7f070042;
        public static int text_tip = 0x7f070043;
        public static int hint = 0x7f070041;
        public static int bg_popup = 0x7f070046;
        public static int bg_dialog = 0x7f070044;
        public static int text_info_black = 0x7f070045;
        public static int im_buddy_name = 0x7f070047;
        public static int im_buddy_info = 0x7f070048;
        public static int im_search_buddy_label = 0x7f070049;
        public static int group_number_bg = 0x7f07004a;
        public static int bg_chat = 0x7f07004b;
        public static int bg_chat_time_stamp = 0x7f07004c;
        public static int bg_vice_record = 0x7f07004d;
        public static int take_image_split = 0x7f07004e;
        public static int bg_chat_bar_layout = 0x7f07004f;
        public static int bg_channel_chat_browser = 0x7f070050;
        public static int bg_channel_chat_send_btn = 0x7f070052;
        public static int bg_room_title = 0x7f070051;
        public static int bg_sub_channel = 0x7f070053;
        public static int bg_btn_logout = 0x7f070054;
        public static int text_grey = 0x7f070055;
        public static int bg_selectable = 0x7f070056;
        public static int state_channel_tool_text = 0x7f070057;
        public static int state_homepage_tab = 0x7f070058;
        public static int state_homepage_tab_sub = 0x7f070059;
    }

    public static final class anim {
        public static int spinner = 0x7f04000e;

        public static int alpha_show = 0x7f040001;
        public static int alpah_hide = 0x7f040000;
        public static int zoom_in_show = 0x7f040013;
        public static int zoom_out_hide = 0x7f040014;

        public static int empty_anim = 0x7f040004;

        public static int umeng_fb_slide_in_from_left = 0x7f04000f;
        public static int umeng_fb_slide_in_from_right = 0x7f040010;
        public static int umeng_fb_slide_out_from_left = 0x7f040011;
        public static int umeng_fb_slide_out_from_right = 0x7f040012;

        public static int bottom_in = 0x7f040002;
        public static int bottom_out = 0x7f040003;
        public static int left_in = 0x7f040009;
        public static int left_out = 0x7f04000a;

        public static int right_in = 0x7f04000c;
        public static int right_out = 0x7f04000d;
        public static int push_left_out = 0x7f04000b;

        public static int enter_left_to_right = 0x7f040005;
        public static int enter_right_to_left = 0x7f040006;
        public static int exit_left_to_right = 0x7f040007;
        public static int exit_right_to_left = 0x7f040008;

    }

    public static final class array {
        public static int report_type = 0x7f0c0000;
        public static int gender = 0x7f0c0001;
        public static int weeks = 0x7f0c0002;
    }

}
