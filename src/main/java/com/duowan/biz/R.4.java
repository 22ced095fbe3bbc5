package com.duowan.biz;

public final class R {

    public static final class color {
        /** 黑色 */
        public static int TextColorBlack = 2131165184;
        /** 白色 */
        public static int TextColorWhite = 2131165185;
        /** 灰色 */
        public static int TextColorGray = 2131165186;
        /** Toast背景色 */
        public static int ToastBgColor = 2131165187;

        public static int bg_mainframe_navigation_bar = 2131165226;
        // 通用用户信息悬浮窗背景
        public static int bg_user_info_dialog = 2131165237;
        // 顶部菜单背景
        public static int navigation_topmenu_bg = 2131165238;
        public static int trans_white = 2131165239;
        public static int trans_navigation_topmenu_bg = 2131165240;
        /*	一级菜单文本字体颜色 */
        public static int homepage_navigation_text_normal = 2131165229;
        public static int homepage_navigation_text_highlight = 2131165230;
        /*	二级菜单背景色 */
        public static int navigation_secmenu_bg = 2131165241;
        public static int user_toolbar_edge = 2131165225;
        public static int textColorforItemTitle = 2131165189;
        public static int textColorforCheckBox = 2131165191;
        /*  Button BgColor*/
        public static int btnColor = 2131165188;
        /*  second menu button Text Color*/
        public static int secondbtntextColor = 2131165190;
        public static int bgColor = 2131165192;
        public static int downLoadTextNomal = 2131165193;
        public static int downLoadTextPressed = 2131165194;
        public static int downLoadBackNomal = 2131165195;
        public static int downLoadBackPressed = 2131165197;
        public static int downLoadBackFocus = 2131165196;
        public static int dialog_tiltle_blue = 2131165198;

        // 透明色
        public static int transparent = 2131165199;
        // 白色
        public static int white = 2131165200;
        // 取景框边框
        public static int viewfinder_frame = 2131165201;
        // 激光颜色
        public static int viewfinder_laser = 2131165202;
        // 取景框外的背景
        public static int viewfinder_mask = 2131165203;
        public static int result_view = 2131165204;
        public static int text_black = 2131165205;
        public static int silver = 2131165215;
        public static int dark = 2131165214;
        public static int gray = 2131165213;
        public static int light_gray = 2131165212;
        public static int black = 2131165209;
        public static int vague_transparent = 2131165208;
        public static int half_transparent_black = 2131165210;
        public static int trans_user_toolbar = 2131165211;
        public static int umeng_fb_color_btn_pressed = 2131165206;
        public static int umeng_fb_color_btn_normal = 2131165207;
        /* Alert Color*/
        public static int alert_text_color = 2131165217;
        public static int menu_text = 2131165242;
        public static int text_grey = 2131165269;
        //<!--Text color-->
        public static int text_white = 2131165219;
        public static int text_gray = 2131165218;
        public static int text_green = 2131165220;
        public static int text_blue = 2131165221;
        public static int text_red = 2131165222;
        public static int background_homepage = 2131165227;
        public static int green = 2131165224;
        public static int background_recharge = 2131165236;
        public static int YTabWidget_item_bg = 2131165244;
        public static int blue = 2131165216;
        public static int background_sub_tab = 2131165231;
        public static int background_chat_tool_bar = 2131165232;
        public static int text_light_gray = 2131165223;
        public static int button_send = 2131165233;
        public static int background_smileyboard = 2131165234;
        public static int trans_background_smileyboard = 2131165235;
        public static int liveroom_title_text = 2131165248;
        public static int hint = 2131165249;
        public static int forget_password = 2131165250;
        public static int text_tip = 2131165251;
        public static int bg_dialog = 2131165252;
        public static int text_info_black = 2131165253;
        public static int bg_popup = 2131165254;
        public static int im_buddy_name = 2131165255;
        public static int im_buddy_info = 2131165256;
        public static int im_search_buddy_label = 2131165257;
        public static int group_number_bg = 2131165258;
        public static int bg_chat = 2131165259;
        public static int bg_chat_time_stamp = 2131165260;
        public static int bg_vice_record = 2131165261;
        public static int bg_chat_bar_layout = 2131165263;
        /* 拍照界面分隔色 */
        public static int take_image_split = 2131165262;

        public static int bg_room_title = 2131165265;
        public static int bg_channel_chat_browser = 2131165264;
        public static int bg_channel_chat_send_btn = 2131165266;
        public static int bg_sub_channel = 2131165267;
        public static int bg_btn_logout = 2131165268;
        public static int bg_selectable = 2131165270;
        public static int state_channel_tool_text = 2131165271;
        public static int state_homepage_tab = 2131165272;
        public static int state_homepage_tab_sub = 2131165273;
        public static int splitter = 2131165228;
        public static int sub_menu_bg = 2131165243;
        public static int personal_info_top_bg = 2131165245;
        public static int personal_info_bottom_bg = 2131165246;
        public static int personal_info_splitter = 2131165247;

    }

    public static final class attr {
        public static int direction=2130771977;
        public static int animationDuration=2130771978;

        public static int position=2130771979;
        public static int handle=2130771980;
        public static int content=2130771981;

        public static int linearFlying=2130771982;
        public static int weight=2130771983;
        public static int openedHandle=2130771984;
        public static int closedHandle=2130771985;

        public static int alertLeftIcon=2130771986;
        public static int alertTopIcon=2130771987;
        public static int alertText=2130771988;
        public static int alertTextSize=2130771989;
        public static int alertTextColor=2130771990;

        public static int btn1Text=2130771991;
        public static int btn2Text=2130771992;
        public static int btn3Text=2130771993;
        public static int btnResId=2130771994;
        public static int state=2130771995;

        public static int positiveText=2130771996;
        public static int negativeText=2130771997;
        public static int positiveDrawable=2130771998;
        public static int negativeDrawable=2130771999;
        public static int positiveBackground=2130772000;
        public static int negativeBackground=2130772001;

        public static int numColumns=2130772002;
        public static int numLines=2130772003;

        public static int defaultAvatar=2130772004;
        public static int otherAvatarRadius=2130772005;
        public static int otherAvatarBg=2130772006;
        public static int ownAvatarRadius=2130772007;
        public static int ownAvatarBg=2130772008;
        public static int horizontalSpacing=2130772009;
        public static int verticalSpacing=2130772010;

        public static int orientation=2130772011;
        public static int itemBackground=2130772012;
        public static int divider=2130772013;
        public static int showDividers=2130772014;

        public static int tabLayout=2130771973;
        public static int stubImage=2130771974;
        public static int adapterViewBackground=2130771968;
        public static int headerBackground=2130771969;
        public static int headerTextColor=2130771970;
        public static int mode=2130771971;
        public static int containerId=2130771972;
        public static int ImageSrc=2130772016;
        public static int defaultSrc=2130772015;

        public static int message=2130771976;

        public static int type=2130771975;

        public static int roundColor=2130772017;
        public static int roundProgressColor=2130772018;
        public static int roundWidth=2130772019;
        public static int max=2130772020;
        public static int nightPattern=2130772022;
        public static int style=2130772021;

    }

    public static final class array {
        /**
         * 举报类型
         */
        public static int report_type = 2131492864;
        /**
         * 性别列表
         */
        public static int gender = 2131492865;
        public static int weeks = 2131492866;
    }

    public static final class anim {
        public static int enter_left_to_right = 2130968581;
        public static int enter_right_to_left = 2130968582;
        public static int exit_left_to_right = 2130968583;
        public static int exit_right_to_left = 2130968584;

        public static int left_in = 2130968585;
        public static int right_in = 2130968588;
        public static int left_out = 2130968586;
        public static int right_out = 2130968589;

        public static int empty_anim = 2130968580;//空动画
        public static int alpha_show = 2130968577;//渐渐显现
        public static int alpah_hide = 2130968576;//渐渐抹去
        public static int zoom_out_hide = 2130968596;//放大隐退
        public static int zoom_in_show = 2130968595;//从大显现
        public static int push_left_out = 2130968587;
        public static int bottom_in = 2130968578;//底部显示
        public static int bottom_out = 2130968579;//底部隐藏
        public static int umeng_fb_slide_in_from_left = 2130968591;
        public static int umeng_fb_slide_in_from_right = 2130968592;
        public static int umeng_fb_slide_out_from_left = 2130968593;
        public static int umeng_fb_slide_out_from_right = 2130968594;
        public static int spinner = 2130968590;//加载动画
    }
}
