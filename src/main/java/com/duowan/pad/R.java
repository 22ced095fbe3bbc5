package com.duowan.pad;

public final class R {
	public static final class styleable {
		// Attributes for class PullToRefresh
		public static final int PullToRefresh_adapterViewBackground = 0;
		public static final int PullToRefresh_headerBackground = 1;
		public static final	int PullToRefresh_headerTextColor = 2;
		public static final	int PullToRefresh_mode = 3;

		// Attributes for class FragmentTabWidget
		public static final int FragmentTabWidget_containerId = 0;
		public static final int FragmentTabWidget_tabLayout = 1;

		// Attributes for class AsyncImageView
		public static final int AsyncImageView_stubImage = 0;
		public static final int AsyncImageView_type = 1;

		// Attributes for class YYProgressHud
		public static final int YYProgressHud_message = 0;
		
		//Attributes for class Panel
        public static final int Panel_animationDuration = 0;
        public static final int Panel_position = 1;
        public static final int Panel_handle = 2;
        public static final int Panel_content = 3;
        public static final int Panel_linearFlying = 4;
        public static final int Panel_weight = 5;
        public static final int Panel_openedHandle = 6;
        public static final int Panel_closedHandle = 7;

		public static final int[] PullToRefresh = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003 };
		public static final int[] FragmentTabWidget = { 0x7f010004, 0x7f010005 };
		public static final int[] AsyncImageView = { 0x7f010006, 0x7f010007 };
		public static final int[] YYProgressHud = { 0x7f010008 };
		public static final int[] Panel = { 
		    0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 
		    0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011 };
		
        public static final int[] AlertView = { 
            0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 
            0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 
            0x7f01001a };
        public static final int AlertView_alertLeftIcon = 0;
        public static final int AlertView_alertTopIcon = 1;
        public static final int AlertView_alertText = 2;
        public static final int AlertView_alertTextSize = 3;
        public static final int AlertView_alertTextColor = 4;
        public static final int AlertView_btn1Text = 5;
        public static final int AlertView_btn2Text = 6;
        public static final int AlertView_btn3Text = 7;
        public static final int AlertView_btnResId = 8;

        public static final int[] StateButton = { 
            0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 
            0x7f01001f, 0x7f010020, 0x7f010021 };
        public static final int StateButton_state = 0;
        public static final int StateButton_positiveText = 1;
        public static final int StateButton_negativeText = 2;
        public static final int StateButton_positiveDrawable = 3;
        public static final int StateButton_negativeDrawable = 4;
        public static final int StateButton_positiveBackground = 5;
        public static final int StateButton_negativeBackground = 6;
        
        public static final int[] Auditorium = { 
            0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 
            0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029, 
            0x7f01002a };
        public static final int Auditorium_numColumns = 0;
        public static final int Auditorium_numLines = 1;
        public static final int Auditorium_defaultAvatar = 2;
        public static final int Auditorium_otherAvatarRadius = 3;
        public static final int Auditorium_otherAvatarBg = 4;
        public static final int Auditorium_ownAvatarRadius = 5;
        public static final int Auditorium_ownAvatarBg = 6;
        public static final int Auditorium_horizontalSpacing = 7;
        public static final int Auditorium_verticalSpacing = 8;
        
        public static final int[] YTabWidget = { 
             0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e };
        public static final int YTabWidget_orientation = 0;
        public static final int YTabWidget_itemBackground = 1;
        public static final int YTabWidget_divider = 2;
        public static final int YTabWidget_showDividers = 3;

        public static final int[] Avatar = { 
            0x7f01002f };
        public static final int Avatar_defaultSrc = 0;
        
        public static final int[] MicAvatar = { 
            0x7f010030, 0x7f010031, 0x7f010032, 
            0x7f010033, 0x7f010034, 0x7f010035 };
        public static final int MicAvatar_ImageSrc = 0;
        public static final int MicAvatar_roundColor = 1;
        public static final int MicAvatar_roundProgressColor = 2;
        public static final int MicAvatar_roundWidth = 3;
        public static final int MicAvatar_max = 4;
        public static final int MicAvatar_style = 5;
        
        public static final int[] ChannelToolButton = {
            0x7f010036 };
        public static final int ChannelToolButton_nightPattern = 0;

	}

	public static final class xml {
		public static final int gif_smile_1 = 0x7f050000;
		public static final int gif_smile_2 = 0x7f050001;
		public static final int gif_smile_3 = 0x7f050002;
		public static final int gif_smile_4 = 0x7f050003;
		public static final int smile = 0x7f050004;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f090000;
		public static final int AppTheme = 0x7f090001;
		public static final int AlertDialog = 0x7f090002;
		
		public static final int Theme_YY = 0x7f090003;
		public static final int Theme_YY_NoActionBar = 0x7f090004;
		public static final int Theme_YY_Dialog = 0x7f090005;
		public static final int Widget_YY_Button = 0x7f090006;
		public static final int Widget_YY_Button_Blue = 0x7f090007;
		public static final int Widget_YY_Button_Blue_Normal = 0x7f090008;
		public static final int Widget_YY_Button_Green = 0x7f090009;
		public static final int Widget_YY_Button_Green_Large = 0x7f09000a;
		public static final int Widget_YY_Button_Green_Normal = 0x7f09000b;
		public static final int Widget_YY_Button_Gray = 0x7f09000d;
		public static final int Widget_YY_Button_Gray_Normal = 0x7f09000c;
		public static final int Widget_YY_ImageButton = 0x7f09000e;
		public static final int Widget_YY_ImageButton_Transparent = 0x7f09000f;
		public static final int Widget_YY_ProgressBar = 0x7f090010;
		public static final int FeedbackInputButtonStyle = 0x7f090011;
		public static final int ToastTextStyle = 0x7f090012;
		public static final int normalTextStyle = 0x7f090013;
		public static final int italicTextStyle = 0x7f090014;
		public static final int ContentOverlay = 0x7f090015;
		public static final int TextBtn = 0x7f090016;
        public static final int IconTextBtn = 0x7f090017;
        public static final int TextBtn_Blue = 0x7f090018; 

        public static final int MiniDialog = 0x7f090019;
        public static final int VolumeDialogTheme = 0x7f09001a;
        
        public static final int recharge_text_view = 0x7f090023;
		public static final int dialog_transparent = 0x7f09001f;
		public static final int dialog = 0x7f09001e;
		public static final int left_in_out = 0x7f09001d;
		public static final int bottom_in_out = 0x7f09001c;
		public static final int alpah_show_hide = 0x7f09001b;
		public static final int avater_white_ring = 0x7f090022;
        public static final int Theme_FullScreenDialog = 0x7f090020;
        public static final int voiceRatingBar = 0x7f090021;
		
	}

	public static final class string {
		public static final int about = 0x7f0800f8;
		public static final int account = 0x7f080078;
		public static final int account_admin = 0x7f08020e;
		public static final int account_freeze = 0x7f0800c9;
		public static final int account_global_ban = 0x7f0800c8;
		public static final int account_info = 0x7f08007d;
		public static final int account_not_available = 0x7f0800c6;
		public static final int account_offline = 0x7f0800ca;
		public static final int account_tip = 0x7f08007c;
		public static final int add_buddy = 0x7f080210;
		public static final int affirm_password = 0x7f08007a;
		public static final int affirm_password_hint = 0x7f08017f;
		public static final int age_declaration = 0x7f08015f;
		public static final int all_photos = 0x7f080221;
		public static final int already_in_subchannel = 0x7f08021c;
		public static final int already_judged_record = 0x7f080174;
		public static final int app_name = 0x7f08004e;
		public static final int appkey = 0x7f08004d;
		public static final int appkey_hiido = 0x7f08000d;
		public static final int attent = 0x7f0800a1;
		public static final int attent_fail = 0x7f0800bb;
		public static final int attent_live = 0x7f080146;
		public static final int attent_program = 0x7f080147;
		public static final int attention = 0x7f080145;
		public static final int audiorecorder_init_failed = 0x7f080133;
		public static final int back = 0x7f080172;
		public static final int back_homepage = 0x7f080099;
		public static final int balance = 0x7f0800f1;
		public static final int bekicked_other_equipment = 0x7f0800cc;
		public static final int bg_suggested = 0x7f0801fa;
		public static final int birthday = 0x7f080069;
		public static final int bluetooth_record_interrupt = 0x7f080135;
		public static final int buddy_info = 0x7f0801d7;
		public static final int can_not_attent_yourself = 0x7f0801de;
		public static final int can_not_send_empty_msg = 0x7f0801ca;
		public static final int cancel = 0x7f080002;
		public static final int cancel_attent = 0x7f0800a2;
		public static final int cancel_attent_fail = 0x7f0800bc;
		public static final int cancel_collect = 0x7f08017e;
		public static final int cancel_favorite = 0x7f08017a;
		public static final int cancel_install_alipay = 0x7f080009;
		public static final int cancel_install_msp = 0x7f080008;
		public static final int cancel_reserve = 0x7f0800bf;
		public static final int cancel_reserve_fail = 0x7f0800c1;
		public static final int cancel_reserving = 0x7f0800be;
		public static final int catalog_photo_number = 0x7f080222;
		public static final int change_device_download_st = 0x7f08016a;
		public static final int change_device_later = 0x7f080169;
		public static final int change_device_later_st = 0x7f08016d;
		public static final int change_device_message = 0x7f080167;
		public static final int change_device_message_st = 0x7f08016b;
		public static final int change_device_now = 0x7f080168;
		public static final int change_device_now_st = 0x7f08016c;
		public static final int change_device_title = 0x7f080166;
		public static final int change_setting = 0x7f080098;
		public static final int channel_display_info = 0x7f0801c5;
		public static final int channel_loading = 0x7f080108;
		public static final int channel_member = 0x7f080202;
		public static final int channel_text_deny_all = 0x7f080155;
		public static final int channel_text_deny_guest = 0x7f080156;
		public static final int channel_text_deny_me = 0x7f080157;
		public static final int channel_text_length_exceeded = 0x7f080152;
		public static final int channel_text_reject_bind_phone = 0x7f08021a;
		public static final int channel_text_reject_black = 0x7f080219;
		public static final int channel_text_reject_filter = 0x7f08021b;
		public static final int channel_text_too_fast = 0x7f080154;
		public static final int channel_text_waiting = 0x7f080153;
		public static final int channelname = 0x7f08000e;
		public static final int check_version_update = 0x7f0800a6;
		public static final int checking_update = 0x7f0800cf;
		public static final int choose_chat_background = 0x7f0800a8;
		public static final int choose_group_msg_mode = 0x7f08020b;
		public static final int clear_message = 0x7f0801d9;
		public static final int coin = 0x7f0800f6;
		public static final int collect_channel = 0x7f08017d;
		public static final int commit = 0x7f08005e;
		public static final int confirm = 0x7f08005d;
		public static final int confirm_title = 0x7f080000;
		public static final int conform = 0x7f080223;
		public static final int connect_server_failed = 0x7f0800a3;
		public static final int content_alert_a = 0x7f0800ac;
		public static final int content_alert_d = 0x7f0800ad;
		public static final int content_alert_e = 0x7f0800ae;
		public static final int content_alert_f = 0x7f0800af;
		public static final int content_alert_g = 0x7f0800b0;
		public static final int content_alert_h = 0x7f0800b1;
		public static final int content_alert_i = 0x7f0800b2;
		public static final int content_alert_k = 0x7f0800b3;
		public static final int content_alert_l = 0x7f0800b4;
		public static final int content_alert_m = 0x7f0800b5;
		public static final int content_alert_n = 0x7f0800b6;
		public static final int content_alert_o = 0x7f0800b7;
		public static final int content_alert_p = 0x7f0800b8;
		public static final int content_alert_q = 0x7f0800b9;
		public static final int content_alert_r = 0x7f0800ba;
		public static final int content_description_icon = 0x7f080003;
		public static final int contents_contact = 0x7f08001c;
		public static final int contents_email = 0x7f08001d;
		public static final int contents_location = 0x7f08001e;
		public static final int contents_phone = 0x7f08001f;
		public static final int contents_sms = 0x7f080020;
		public static final int contents_text = 0x7f080021;
		public static final int copy_message = 0x7f0801cc;
		public static final int copy_succeed = 0x7f0801cf;
		public static final int copy_text_only = 0x7f0801ce;
		public static final int crop_fail_to_load_img = 0x7f08016f;
		public static final int current_account = 0x7f0800df;
		public static final int d_key_verify_code = 0x7f08008b;
		public static final int daily_update_url = 0x7f080050;
		public static final int defaule_channel_name = 0x7f08000f;
		public static final int defaule_presenter_name = 0x7f080010;
		public static final int default_my_nickname = 0x7f08006b;
		public static final int default_others_nickname = 0x7f08006e;
		public static final int delete_message = 0x7f0801cd;
		public static final int delete_prompts = 0x7f080182;
		public static final int description_none = 0x7f080031;
		public static final int developer = 0x7f0801bb;
		public static final int device_not_support = 0x7f080132;
		public static final int downLoad_update_error = 0x7f0800d1;
		public static final int download = 0x7f080006;
		public static final int download_fail = 0x7f080007;
		public static final int downloading_update = 0x7f0800ce;
		public static final int dummy_content_desc = 0x7f0801d5;
		public static final int edit_infos = 0x7f080070;
		public static final int empty_list = 0x7f080011;
		public static final int ensure = 0x7f080001;
		public static final int err_empty_text = 0x7f080055;
		public static final int errcode_cancel = 0x7f080126;
		public static final int errcode_deny = 0x7f080127;
		public static final int errcode_success = 0x7f080125;
		public static final int errcode_unknown = 0x7f080128;
		public static final int error = 0x7f080217;
		public static final int error_account_or_password = 0x7f08008d;
		public static final int error_account_refuse_uppercase = 0x7f080083;
		public static final int error_different_password = 0x7f080085;
		public static final int error_length_account = 0x7f080082;
		public static final int error_length_password = 0x7f080084;
		public static final int every_week = 0x7f080140;
		public static final int everyday = 0x7f08013e;
		public static final int featured = 0x7f08013c;
		public static final int feedback = 0x7f0800a9;
		public static final int feedback_cannot_null = 0x7f08010c;
		public static final int feedback_content_only = 0x7f08010f;
		public static final int feedback_failure = 0x7f08010e;
		public static final int feedback_log = 0x7f080110;
		public static final int feedback_success = 0x7f08010d;
		public static final int female = 0x7f080162;
		public static final int file_downloading = 0x7f080032;
		public static final int folder_intro = 0x7f0801c3;
		public static final int folder_notice = 0x7f0801c2;
		public static final int folder_number = 0x7f0801c1;
		public static final int forget_password = 0x7f08007b;
		public static final int forget_password_url = 0x7f080054;
		public static final int format_balance = 0x7f0800e8;
		public static final int format_fans = 0x7f0800e7;
		public static final int format_flower = 0x7f0800e6;
		public static final int format_imid = 0x7f0800e4;
		public static final int format_level = 0x7f0801bd;
		public static final int format_score = 0x7f0801bc;
		public static final int format_signature = 0x7f0800e5;
		public static final int fun = 0x7f080139;
		public static final int fun_record = 0x7f08014f;
		public static final int game = 0x7f08013a;
		public static final int game_record = 0x7f080150;
		public static final int gender = 0x7f080067;
		public static final int gender_declaration = 0x7f08015e;
		public static final int good_live = 0x7f08013d;
		public static final int greet_text = 0x7f08006d;
		public static final int group_info = 0x7f0801d8;
		public static final int group_intro = 0x7f0801c0;
		public static final int group_not_remind = 0x7f080206;
		public static final int group_notice = 0x7f0801bf;
		public static final int group_number = 0x7f0801be;
		public static final int group_remind = 0x7f080205;
		public static final int group_shield = 0x7f080207;
		public static final int group_vibrate = 0x7f08020c;
		public static final int group_voice = 0x7f0801fc;
		public static final int group_voice_setting = 0x7f0801fe;
		public static final int has_new_snapshot_version = 0x7f0800d5;
		public static final int has_new_version = 0x7f0800d4;
		public static final int hint_search = 0x7f080137;
		public static final int history = 0x7f08014a;
		public static final int hot_record = 0x7f08014e;
		public static final int identifying_code = 0x7f080088;
		public static final int identifying_code_label = 0x7f080089;
		public static final int ids_str_button_cancel = 0x7f080030;
		public static final int ids_str_button_ok = 0x7f08002f;
		public static final int ids_str_send = 0x7f08006f;
		public static final int im_all_member_folder = 0x7f080014;
		public static final int im_black = 0x7f080015;
		public static final int im_black_list = 0x7f080183;
		public static final int im_buddy_no_exist = 0x7f0801d6;
		public static final int im_buddy_remove = 0x7f08019f;
		public static final int im_buddy_signature = 0x7f08019d;
		public static final int im_busy = 0x7f080188;
		public static final int im_choose_picture = 0x7f0801ba;
		public static final int im_gaming = 0x7f08018a;
		public static final int im_group_no_exist = 0x7f08019e;
		public static final int im_group_user = 0x7f08019c;
		public static final int im_hide = 0x7f080186;
		public static final int im_inform_buddy_remove_tip = 0x7f0801a2;
		public static final int im_inform_helper = 0x7f0801a0;
		public static final int im_inform_verify_agree = 0x7f0801b0;
		public static final int im_inform_verify_buddy = 0x7f0801a3;
		public static final int im_inform_verify_buddy_agree_pass = 0x7f0801b2;
		public static final int im_inform_verify_buddy_pass = 0x7f0801a4;
		public static final int im_inform_verify_buddy_reject = 0x7f0801a5;
		public static final int im_inform_verify_buddy_remove = 0x7f0801a6;
		public static final int im_inform_verify_folder = 0x7f0801a8;
		public static final int im_inform_verify_folder_agree_pass = 0x7f0801b4;
		public static final int im_inform_verify_folder_pass = 0x7f0801ac;
		public static final int im_inform_verify_group = 0x7f0801a7;
		public static final int im_inform_verify_group_agree_pass = 0x7f0801b3;
		public static final int im_inform_verify_group_delete = 0x7f0801af;
		public static final int im_inform_verify_group_pass = 0x7f0801ab;
		public static final int im_inform_verify_group_reject = 0x7f0801ad;
		public static final int im_inform_verify_group_remove = 0x7f0801ae;
		public static final int im_inform_verify_ignore = 0x7f0801b1;
		public static final int im_inform_verify_ignore_pass = 0x7f0801b5;
		public static final int im_inform_verify_invite_folder = 0x7f0801aa;
		public static final int im_inform_verify_invite_group = 0x7f0801a9;
		public static final int im_inform_verify_tip = 0x7f0801a1;
		public static final int im_leave = 0x7f080189;
		public static final int im_my_buddy_list = 0x7f080184;
		public static final int im_my_group = 0x7f080013;
		public static final int im_offline = 0x7f080187;
		public static final int im_online = 0x7f080185;
		public static final int im_press_to_speak = 0x7f0801b7;
		public static final int im_release_to_send = 0x7f0801b8;
		public static final int im_search_buddy = 0x7f08018c;
		public static final int im_search_channel = 0x7f08018b;
		public static final int im_search_group = 0x7f08018d;
		public static final int im_search_isInGFolder = 0x7f0801db;
		public static final int im_search_isMyFriend = 0x7f0801dc;
		public static final int im_search_tip = 0x7f08018e;
		public static final int im_take_photo = 0x7f0801b9;
		public static final int im_type_content = 0x7f0801b6;
		public static final int im_verify_answer_error = 0x7f080199;
		public static final int im_verify_answer_right = 0x7f08019a;
		public static final int im_verify_buddy_allow_tip = 0x7f080194;
		public static final int im_verify_buddy_disallow_tip = 0x7f080195;
		public static final int im_verify_buddy_exp = 0x7f080196;
		public static final int im_verify_group_allow_tip = 0x7f080191;
		public static final int im_verify_group_disallow_tip = 0x7f080192;
		public static final int im_verify_group_majia = 0x7f080193;
		public static final int im_verify_post = 0x7f08018f;
		public static final int im_verify_post_fail_tip = 0x7f080198;
		public static final int im_verify_post_success_tip = 0x7f080197;
		public static final int im_verify_succeed_to_add_friends = 0x7f08019b;
		public static final int im_verify_tip = 0x7f080190;
		public static final int img_message = 0x7f0801d1;
		public static final int inform = 0x7f080203;
		public static final int infos_save_error = 0x7f080215;
		public static final int infos_saved = 0x7f080214;
		public static final int input_content = 0x7f08010a;
		public static final int input_password = 0x7f08009f;
		public static final int input_recharge_value = 0x7f0800ec;
		public static final int input_search_info = 0x7f080165;
		public static final int input_text_number = 0x7f08010b;
		public static final int install_alipay = 0x7f08000c;
		public static final int install_error = 0x7f0800da;
		public static final int install_msp = 0x7f08000b;
		public static final int intro_declaration = 0x7f080161;
		public static final int is_delete_account = 0x7f0800e0;
		public static final int is_delete_channel = 0x7f080181;
		public static final int join_chanel_failed_info = 0x7f080093;
		public static final int join_channel = 0x7f080179;
		public static final int join_mic_queue = 0x7f0801f6;
		public static final int joining_channel = 0x7f080060;
		public static final int kick_other_equipment = 0x7f0800cb;
		public static final int kicked_out_info = 0x7f080092;
		public static final int lack_of_flower_info = 0x7f0800a4;
		public static final int last_refresh_time = 0x7f080019;
		public static final int leave_mic_fail = 0x7f0801f9;
		public static final int leave_mic_queue = 0x7f0801f7;
		public static final int leave_mic_too_soon = 0x7f0801f8;
		public static final int length_account = 0x7f080086;
		public static final int length_password = 0x7f080087;
		public static final int listen = 0x7f08013b;
		public static final int livecast_no_camera = 0x7f08011e;
		public static final int livecast_no_network = 0x7f08011d;
		public static final int livecast_start_time_str = 0x7f08011c;
		public static final int livecast_user_lable = 0x7f080173;
		public static final int load_fail = 0x7f0801d4;
		public static final int loading_msg = 0x7f0801c8;
		public static final int local_photos = 0x7f080074;
		public static final int location = 0x7f08006a;
		public static final int location_declaration = 0x7f080160;
		public static final int login = 0x7f080075;
		public static final int login_again = 0x7f0800c3;
		public static final int login_failed = 0x7f080090;
		public static final int login_in_other_equipment = 0x7f0800c7;
		public static final int login_timeout = 0x7f0800c5;
		public static final int logining = 0x7f080071;
		public static final int logout = 0x7f080077;
		public static final int male = 0x7f080163;
		public static final int market = 0x7f080052;
		public static final int market_update_url = 0x7f080053;
		public static final int mic_queue = 0x7f080200;
		public static final int mic_style_chairman = 0x7f0801f2;
	}
}
