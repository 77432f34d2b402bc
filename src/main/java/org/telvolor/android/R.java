package org.telvolor.android;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int fade_out_slow=0x7f040002;
    }
    public static final class array {
        public static final int age_list=0x7f060007;
        public static final int breed_cat_list=0x7f060005;
        public static final int breed_dog_list=0x7f060004;
        public static final int breed_other_list=0x7f060006;
        public static final int entries_data_refresh=0x7f060000;
        public static final int entries_map_mode=0x7f060002;
        public static final int entryvalues_data_refresh=0x7f060001;
        public static final int entryvalues_map_mode=0x7f060003;
        public static final int gender_list=0x7f060008;
    }
    public static final class attr {
        /** Custom view attribute */
        public static final int alignCenter=0x7f010002;
        /** Custom view attribute */
        public static final int alignLeft=0x7f010003;
        /** Custom list divider style */
        public static final int alwaysShowDivider=0x7f01000b;
        /** Custom view attribute */
        public static final int backgroundColor=0x7f01000d;
        /** Custom ImageView attribute */
        public static final int filterBitmap=0x7f010005;
        /** Custom HiddenHintEditText attribute */
        public static final int hiddenHint=0x7f01000a;
        /** Custom ImageView attribute */
        public static final int isThumb=0x7f010004;
        /** Custom view attribute */
        public static final int itemDrawable=0x7f010000;
        /** Custom view attribute */
        public static final int listAll=0x7f010001;
        public static final int keywords=0x7f010010;
        /** Custom AdsContainer attribute */
        public static final int layoutName=0x7f01000c;
        /** Custom view attribute */
        public static final int primaryTextColor=0x7f01000e;
        /** Custom ImageView attribute */
        public static final int progressW=0x7f010009;
        /** Custom ImageView attribute */
        public static final int progressY=0x7f010008;
        public static final int refreshInterval=0x7f010011;
        /** Custom ImageView attribute */
        public static final int requireBeforeAttach=0x7f010006;
        /** Custom view attribute */
        public static final int secondaryTextColor=0x7f01000f;
        /** Custom ImageView attribute */
        public static final int showProgress=0x7f010007;
    }
    public static final class color {
        public static final int black=0x7f070001;
        public static final int config_active_text=0x7f070008;
        public static final int config_deactive_text=0x7f070009;
        public static final int dark=0x7f070003;
        public static final int dark_t=0x7f070004;
        public static final int dim_bound=0x7f07000f;
        public static final int dim_dark=0x7f070005;
        public static final int dim_dark_t=0x7f070006;
        public static final int direction_arrow_fill=0x7f07000a;
        public static final int direction_arrow_stroke=0x7f07000b;
        public static final int gray=0x7f070002;
        public static final int light_background=0x7f07000d;
        public static final int light_background2=0x7f07000e;
        public static final int rating_bar_bound=0x7f07000c;
        public static final int tab_background=0x7f070007;
        public static final int white=0x7f070000;
    }
    public static final class dimen {
        public static final int cb_padding_1=0x7f08000c;
        public static final int cb_padding_2=0x7f08000d;
        public static final int direction_arrow_stroke=0x7f080006;
        public static final int drop_pin_select_radius=0x7f080008;
        public static final int featured_height=0x7f080004;
        public static final int gallery_height=0x7f080003;
        public static final int map_select_radius=0x7f080007;
        public static final int my_tab_height=0x7f080001;
        public static final int my_tab_text_size=0x7f080000;
        public static final int padding=0x7f080002;
        public static final int pointer_height=0x7f080009;
        public static final int pointer_width=0x7f08000a;
        public static final int preview_thumb_size=0x7f08000b;
        public static final int rating_height=0x7f080005;
    }
    public static final class drawable {
        public static final int about_logo=0x7f020000;
        public static final int banner_thumb_frame=0x7f020001;
        public static final int banner_thumb_frame_normal=0x7f020002;
        public static final int banner_thumb_frame_pressed=0x7f020003;
        public static final int banner_thumb_frame_selected=0x7f020004;
        public static final int bottom_bar=0x7f020005;
        public static final int bottom_bar_v=0x7f020006;
        public static final int btn_circle=0x7f020007;
        public static final int btn_circle_big=0x7f020008;
        public static final int btn_circle_big_normal=0x7f020009;
        public static final int btn_circle_big_pressed=0x7f02000a;
        public static final int btn_circle_big_selected=0x7f02000b;
        public static final int btn_circle_disable=0x7f02000c;
        public static final int btn_circle_disable_focused=0x7f02000d;
        public static final int btn_circle_normal=0x7f02000e;
        public static final int btn_circle_pressed=0x7f02000f;
        public static final int btn_circle_selected=0x7f020010;
        public static final int btn_edit_caption=0x7f020011;
        public static final int btn_edit_caption_normal=0x7f020012;
        public static final int btn_edit_caption_pressed=0x7f020013;
        public static final int btn_gt=0x7f020014;
        public static final int btn_map_list=0x7f020015;
        public static final int btn_map_list_normal=0x7f020016;
        public static final int btn_map_list_pressed=0x7f020017;
        public static final int btn_map_locating=0x7f020018;
        public static final int btn_map_locating_normal=0x7f020019;
        public static final int btn_map_locating_pressed=0x7f02001a;
        public static final int btn_map_next=0x7f02001b;
        public static final int btn_map_next_disabled=0x7f02001c;
        public static final int btn_map_next_normal=0x7f02001d;
        public static final int btn_map_next_pressed=0x7f02001e;
        public static final int btn_map_prev=0x7f02001f;
        public static final int btn_map_prev_disabled=0x7f020020;
        public static final int btn_map_prev_normal=0x7f020021;
        public static final int btn_map_prev_pressed=0x7f020022;
        public static final int btn_map_zoom_in=0x7f020023;
        public static final int btn_map_zoom_in_disabled=0x7f020024;
        public static final int btn_map_zoom_in_normal=0x7f020025;
        public static final int btn_map_zoom_in_pressed=0x7f020026;
        public static final int btn_map_zoom_out=0x7f020027;
        public static final int btn_map_zoom_out_disabled=0x7f020028;
        public static final int btn_map_zoom_out_normal=0x7f020029;
        public static final int btn_map_zoom_out_pressed=0x7f02002a;
        public static final int btn_round_rect=0x7f02002b;
        public static final int btn_round_rect_empty=0x7f02002c;
        public static final int btn_round_rect_indicator=0x7f02002d;
        public static final int btn_round_rect_normal=0x7f02002e;
        public static final int btn_round_rect_pressed=0x7f02002f;
        public static final int btn_round_rect_selected=0x7f020030;
        public static final int bullet1=0x7f020031;
        public static final int bullet2=0x7f020032;
        public static final int bullet3=0x7f020033;
        public static final int category_cat=0x7f020034;
        public static final int category_cat_focused=0x7f020035;
        public static final int category_cat_off=0x7f020036;
        public static final int category_cat_on=0x7f020037;
        public static final int category_dog=0x7f020038;
        public static final int category_dog_focused=0x7f020039;
        public static final int category_dog_off=0x7f02003a;
        public static final int category_dog_on=0x7f02003b;
        public static final int category_other=0x7f02003c;
        public static final int category_other_focused=0x7f02003d;
        public static final int category_other_off=0x7f02003e;
        public static final int category_other_on=0x7f02003f;
        public static final int category_panel_bg=0x7f020040;
        public static final int checkbox_cat=0x7f020041;
        public static final int checkbox_dog=0x7f020042;
        public static final int checkbox_other=0x7f020043;
        public static final int dark_bg=0x7f020044;
        public static final int down_arrow=0x7f020045;
        public static final int down_arrow_normal=0x7f020046;
        public static final int down_arrow_pressed=0x7f020047;
        public static final int edit_text=0x7f020048;
        public static final int ic_btn_actionmenu_goto=0x7f020049;
        public static final int ic_btn_actionmenu_goto_default=0x7f02004a;
        public static final int ic_btn_actionmenu_goto_pressed=0x7f02004b;
        public static final int ic_btn_actionmenu_goto_selected=0x7f02004c;
        public static final int ic_btn_actionmenu_save=0x7f02004d;
        public static final int ic_btn_actionmenu_save_default=0x7f02004e;
        public static final int ic_btn_actionmenu_save_pressed=0x7f02004f;
        public static final int ic_btn_actionmenu_save_selected=0x7f020050;
        public static final int ic_btn_actionmenu_send=0x7f020051;
        public static final int ic_btn_actionmenu_send_default=0x7f020052;
        public static final int ic_btn_actionmenu_send_pressed=0x7f020053;
        public static final int ic_btn_actionmenu_send_selected=0x7f020054;
        public static final int ic_btn_round_plus=0x7f020055;
        public static final int ic_btn_round_plus_small=0x7f020056;
        public static final int ic_btn_search=0x7f020057;
        public static final int ic_camera_indicator=0x7f020058;
        public static final int ic_castle=0x7f020059;
        public static final int ic_cat=0x7f02005a;
        public static final int ic_checked=0x7f02005b;
        public static final int ic_crown=0x7f02005c;
        public static final int ic_diamond=0x7f02005d;
        public static final int ic_diamond_star=0x7f02005e;
        public static final int ic_dog=0x7f02005f;
        public static final int ic_dropdown=0x7f020060;
        public static final int ic_heart=0x7f020061;
        public static final int ic_heart_12=0x7f020062;
        public static final int ic_heart_14=0x7f020063;
        public static final int ic_heart_16=0x7f020064;
        public static final int ic_heart_big=0x7f020065;
        public static final int ic_heart_off=0x7f020066;
        public static final int ic_heart_on=0x7f020067;
        public static final int ic_key=0x7f020068;
        public static final int ic_menu_add_picture=0x7f020069;
        public static final int ic_menu_addcomment=0x7f02006a;
        public static final int ic_menu_attachment=0x7f02006b;
        public static final int ic_menu_camera_video=0x7f02006c;
        public static final int ic_menu_camera_video2=0x7f02006d;
        public static final int ic_menu_caption=0x7f02006e;
        public static final int ic_menu_delete_comment=0x7f02006f;
        public static final int ic_menu_featured=0x7f020070;
        public static final int ic_menu_flag=0x7f020071;
        public static final int ic_menu_goto=0x7f020072;
        public static final int ic_menu_home=0x7f020073;
        public static final int ic_menu_light=0x7f020074;
        public static final int ic_menu_list=0x7f020075;
        public static final int ic_menu_mark_spam=0x7f020076;
        public static final int ic_menu_myplaces=0x7f020077;
        public static final int ic_menu_new_story=0x7f020078;
        public static final int ic_menu_post_pebble=0x7f020079;
        public static final int ic_menu_refresh=0x7f02007a;
        public static final int ic_menu_show_barcode=0x7f02007b;
        public static final int ic_menu_sort_by_distance=0x7f02007c;
        public static final int ic_menu_sort_by_time=0x7f02007d;
        public static final int ic_menu_top_greeting_card=0x7f02007e;
        public static final int ic_other=0x7f02007f;
        public static final int ic_ribbon=0x7f020080;
        public static final int ic_ring=0x7f020081;
        public static final int ic_show_list=0x7f020082;
        public static final int ic_show_mylocation=0x7f020083;
        public static final int ic_small_call=0x7f020084;
        public static final int ic_small_contact=0x7f020085;
        public static final int ic_small_email=0x7f020086;
        public static final int ic_small_home=0x7f020087;
        public static final int ic_small_warning=0x7f020088;
        public static final int ic_tab_favourite=0x7f020089;
        public static final int ic_tab_favourite_selected=0x7f02008a;
        public static final int ic_tab_favourite_unselected=0x7f02008b;
        public static final int ic_tab_featured=0x7f02008c;
        public static final int ic_tab_featured_selected=0x7f02008d;
        public static final int ic_tab_featured_unselected=0x7f02008e;
        public static final int ic_tab_history=0x7f02008f;
        public static final int ic_tab_history_selected=0x7f020090;
        public static final int ic_tab_history_unselected=0x7f020091;
        public static final int ic_tab_mypost=0x7f020092;
        public static final int ic_tab_mypost_selected=0x7f020093;
        public static final int ic_tab_mypost_unselected=0x7f020094;
        public static final int ic_tab_view=0x7f020095;
        public static final int ic_tab_view_selected=0x7f020096;
        public static final int ic_tab_view_unselected=0x7f020097;
        public static final int ic_video_badge=0x7f020098;
        public static final int ic_youtube_thumbnail_big=0x7f020099;
        public static final int icon=0x7f02009a;
        public static final int image_frame=0x7f02009b;
        public static final int image_frame_normal=0x7f02009c;
        public static final int image_frame_pressed=0x7f02009d;
        public static final int image_frame_selected=0x7f02009e;
        public static final int list_selector=0x7f02009f;
        public static final int list_selector_empty=0x7f0200a0;
        public static final int list_selector_pressed=0x7f0200a1;
        public static final int list_selector_selected=0x7f0200a2;
        public static final int pin_blue_frame_normal=0x7f0200a3;
        public static final int pin_blue_frame_pressed=0x7f0200a4;
        public static final int pin_blue_glow=0x7f0200a5;
        public static final int pin_blue_normal=0x7f0200a6;
        public static final int pin_blue_pressed=0x7f0200a7;
        public static final int pin_blue_star_normal=0x7f0200a8;
        public static final int pin_blue_star_pressed=0x7f0200a9;
        public static final int pin_disabled_glow=0x7f0200aa;
        public static final int pin_green_frame_normal=0x7f0200ab;
        public static final int pin_green_frame_pressed=0x7f0200ac;
        public static final int pin_green_glow=0x7f0200ad;
        public static final int pin_green_normal=0x7f0200ae;
        public static final int pin_green_pressed=0x7f0200af;
        public static final int pin_green_star_normal=0x7f0200b0;
        public static final int pin_green_star_pressed=0x7f0200b1;
        public static final int pin_pink_down1=0x7f0200b2;
        public static final int pin_pink_down2=0x7f0200b3;
        public static final int pin_pink_down3=0x7f0200b4;
        public static final int pin_pink_fixed=0x7f0200b5;
        public static final int pin_pink_float=0x7f0200b6;
        public static final int pin_pink_frame_normal=0x7f0200b7;
        public static final int pin_pink_frame_pressed=0x7f0200b8;
        public static final int pin_pink_glow=0x7f0200b9;
        public static final int pin_pink_normal=0x7f0200ba;
        public static final int pin_pink_pressed=0x7f0200bb;
        public static final int pin_pink_star_normal=0x7f0200bc;
        public static final int pin_pink_star_pressed=0x7f0200bd;
        public static final int pin_red_frame_normal=0x7f0200be;
        public static final int pin_red_frame_pressed=0x7f0200bf;
        public static final int pin_red_glow=0x7f0200c0;
        public static final int pin_red_normal=0x7f0200c1;
        public static final int pin_red_pressed=0x7f0200c2;
        public static final int pin_red_star_normal=0x7f0200c3;
        public static final int pin_red_star_pressed=0x7f0200c4;
        public static final int place_holder_avatar=0x7f0200c5;
        public static final int place_holder_detail_compose_icon_empty=0x7f0200c6;
        public static final int place_holder_detail_compose_icon_error=0x7f0200c7;
        public static final int place_holder_detail_ep_icon_empty=0x7f0200c8;
        public static final int place_holder_detail_ep_icon_error=0x7f0200c9;
        public static final int place_holder_empty=0x7f0200ca;
        public static final int place_holder_empty_big=0x7f0200cb;
        public static final int place_holder_empty_trans=0x7f0200cc;
        public static final int place_holder_error=0x7f0200cd;
        public static final int place_holder_error_big=0x7f0200ce;
        public static final int place_holder_error_trans=0x7f0200cf;
        public static final int place_holder_loading=0x7f0200d0;
        public static final int place_holder_loading_trans=0x7f0200d1;
        public static final int popup_error=0x7f0200d2;
        public static final int popup_pointer=0x7f0200d3;
        public static final int popup_pointer2=0x7f0200d4;
        public static final int popup_pointer2_focused=0x7f0200d5;
        public static final int popup_pointer2_plain=0x7f0200d6;
        public static final int popup_pointer2_pressed=0x7f0200d7;
        public static final int popup_pointer_focused=0x7f0200d8;
        public static final int popup_pointer_plain=0x7f0200d9;
        public static final int popup_pointer_pressed=0x7f0200da;
        public static final int rating_blue=0x7f0200db;
        public static final int rating_red=0x7f0200dc;
        public static final int s_btn_bg=0x7f0200dd;
        public static final int search_plate=0x7f0200de;
        public static final int tab_bottom_left=0x7f0200df;
        public static final int tab_bottom_right=0x7f0200e0;
        public static final int tab_focus=0x7f0200e1;
        public static final int tab_focus_bar_left=0x7f0200e2;
        public static final int tab_focus_bar_right=0x7f0200e3;
        public static final int tab_indicator=0x7f0200e4;
        public static final int tab_press=0x7f0200e5;
        public static final int tab_press_bar_left=0x7f0200e6;
        public static final int tab_press_bar_right=0x7f0200e7;
        public static final int tab_selected=0x7f0200e8;
        public static final int tab_selected_bar_left=0x7f0200e9;
        public static final int tab_selected_bar_right=0x7f0200ea;
        public static final int tab_unselected=0x7f0200eb;
        public static final int textfield_default=0x7f0200ec;
        public static final int textfield_selected=0x7f0200ed;
        public static final int translate_off=0x7f0200ee;
        public static final int translate_on=0x7f0200ef;
        public static final int translucent_gray_bg=0x7f0200f0;
        public static final int watermark=0x7f0200f1;
        public static final int welcome_browser=0x7f0200f2;
        public static final int welcome_intro_btn=0x7f0200f3;
        public static final int youtube_play_btn=0x7f0200f4;
        public static final int youtube_play_btn_normal=0x7f0200f5;
        public static final int youtube_play_btn_pressed=0x7f0200f6;
        public static final int zoom_plate=0x7f0200f7;
    }
    public static final class id {
        public static final int about_email=0x7f0a0002;
        public static final int about_tos=0x7f0a0003;
        public static final int about_version=0x7f0a0000;
        public static final int about_website=0x7f0a0001;
        public static final int add_comment=0x7f0a0091;
        public static final int ads=0x7f0a0004;
        public static final int ads_gallery_bottom=0x7f0a0038;
        public static final int ads_gallery_top=0x7f0a0037;
        public static final int bottom_bar=0x7f0a0080;
        public static final int btn_cancel=0x7f0a005e;
        public static final int btn_ok=0x7f0a005d;
        public static final int category_bar=0x7f0a000a;
        public static final int category_cat=0x7f0a000c;
        public static final int category_dog=0x7f0a000b;
        public static final int category_favourite=0x7f0a000e;
        public static final int category_other=0x7f0a000d;
        public static final int cc_to_sender=0x7f0a0006;
        public static final int close=0x7f0a0061;
        public static final int detail_address=0x7f0a001d;
        public static final int detail_age=0x7f0a001b;
        public static final int detail_author=0x7f0a0027;
        public static final int detail_author_goto=0x7f0a0029;
        public static final int detail_author_text=0x7f0a0028;
        public static final int detail_author_title=0x7f0a0026;
        public static final int detail_date=0x7f0a0020;
        public static final int detail_full_image=0x7f0a0014;
        public static final int detail_gender=0x7f0a001c;
        public static final int detail_header=0x7f0a0019;
        public static final int detail_hobbies=0x7f0a001e;
        public static final int detail_kind=0x7f0a001a;
        public static final int detail_more_story=0x7f0a0024;
        public static final int detail_name=0x7f0a0018;
        public static final int detail_preview_review=0x7f0a0025;
        public static final int detail_rating=0x7f0a0015;
        public static final int detail_rating_text=0x7f0a0016;
        public static final int detail_story_body=0x7f0a0023;
        public static final int detail_story_title=0x7f0a0022;
        public static final int detail_translate=0x7f0a0021;
        public static final int detail_user_favourite=0x7f0a001f;
        public static final int detail_user_rating=0x7f0a0017;
        public static final int detail_view=0x7f0a0011;
        public static final int disable_crash_report=0x7f0a0010;
        public static final int email=0x7f0a0009;
        public static final int empty=0x7f0a0032;
        public static final int error=0x7f0a004d;
        public static final int featured=0x7f0a002d;
        public static final int flipper=0x7f0a0036;
        public static final int frame_normal=0x7f0a003f;
        public static final int frame_snippet=0x7f0a0041;
        public static final int gallery=0x7f0a0012;
        public static final int goto_pebble=0x7f0a0039;
        public static final int goto_pebble_btn=0x7f0a003a;
        public static final int greeting_card=0x7f0a003d;
        public static final int greeting_card_btn=0x7f0a003e;
        public static final int image=0x7f0a002a;
        public static final int list=0x7f0a007f;
        public static final int list1=0x7f0a0031;
        public static final int list_date=0x7f0a0035;
        public static final int list_frame=0x7f0a002f;
        public static final int list_gallery=0x7f0a0013;
        public static final int list_image=0x7f0a0033;
        public static final int list_name=0x7f0a0040;
        public static final int list_rating=0x7f0a0043;
        public static final int list_snippet=0x7f0a0042;
        public static final int list_snippet_hint=0x7f0a0044;
        public static final int list_title=0x7f0a0034;
        public static final int loading=0x7f0a002e;
        public static final int main=0x7f0a0045;
        public static final int map_control=0x7f0a0052;
        public static final int map_list=0x7f0a0057;
        public static final int map_my_location=0x7f0a0060;
        public static final int map_next=0x7f0a0056;
        public static final int map_pointer_drag_pin=0x7f0a0058;
        public static final int map_pointer_not_synchronized=0x7f0a0059;
        public static final int map_pointer_use_address=0x7f0a005a;
        public static final int map_prev=0x7f0a0055;
        public static final int map_zoom=0x7f0a005f;
        public static final int map_zoom_in=0x7f0a0054;
        public static final int map_zoom_out=0x7f0a0053;
        public static final int mapview=0x7f0a0051;
        public static final int message=0x7f0a0005;
        public static final int name=0x7f0a0008;
        public static final int network_progress=0x7f0a0050;
        public static final int password=0x7f0a004f;
        public static final int pick_location_address=0x7f0a005b;
        public static final int pick_location_search=0x7f0a005c;
        public static final int pointer=0x7f0a0062;
        public static final int pointer_desc=0x7f0a0066;
        public static final int pointer_name=0x7f0a0064;
        public static final int pointer_rating=0x7f0a0065;
        public static final int pointer_snippet=0x7f0a0067;
        public static final int pointer_snippet_hint=0x7f0a0068;
        public static final int pointer_thumb=0x7f0a0063;
        public static final int post_add_image=0x7f0a006d;
        public static final int post_add_more_pic=0x7f0a006c;
        public static final int post_address=0x7f0a0088;
        public static final int post_address_frame=0x7f0a0087;
        public static final int post_age=0x7f0a0078;
        public static final int post_author=0x7f0a007e;
        public static final int post_cat=0x7f0a0074;
        public static final int post_category_frame=0x7f0a0072;
        public static final int post_choose_age=0x7f0a0079;
        public static final int post_choose_gender=0x7f0a007b;
        public static final int post_choose_kind=0x7f0a0077;
        public static final int post_dog=0x7f0a0073;
        public static final int post_edit_profile=0x7f0a0085;
        public static final int post_gallery=0x7f0a006b;
        public static final int post_gallery_frame=0x7f0a006a;
        public static final int post_gender=0x7f0a007a;
        public static final int post_hobbies=0x7f0a007c;
        public static final int post_image0=0x7f0a0070;
        public static final int post_image0_hud=0x7f0a0083;
        public static final int post_image0_text=0x7f0a0084;
        public static final int post_kind=0x7f0a0076;
        public static final int post_list_gallery=0x7f0a006e;
        public static final int post_location=0x7f0a0086;
        public static final int post_name=0x7f0a0071;
        public static final int post_other=0x7f0a0075;
        public static final int post_owner_section=0x7f0a007d;
        public static final int post_pebble=0x7f0a0069;
        public static final int post_profile_section=0x7f0a006f;
        public static final int post_review_author=0x7f0a0081;
        public static final int post_review_comment=0x7f0a0082;
        public static final int post_story=0x7f0a008c;
        public static final int post_story_label=0x7f0a008a;
        public static final int post_story_section=0x7f0a0089;
        public static final int post_title=0x7f0a008b;
        public static final int recipient_edit=0x7f0a0007;
        public static final int review_author=0x7f0a008d;
        public static final int review_comment=0x7f0a008f;
        public static final int review_date=0x7f0a008e;
        public static final int review_delete=0x7f0a0092;
        public static final int review_translate=0x7f0a0090;
        public static final int save_image=0x7f0a003b;
        public static final int save_image_btn=0x7f0a003c;
        public static final int scrollview=0x7f0a004a;
        public static final int search_bar=0x7f0a0047;
        public static final int search_by_kind=0x7f0a0093;
        public static final int search_by_name=0x7f0a0094;
        public static final int search_empty_bg=0x7f0a0046;
        public static final int search_go_btn=0x7f0a0049;
        public static final int search_src_text=0x7f0a0048;
        public static final int switch_login=0x7f0a0095;
        public static final int switch_login_text=0x7f0a0096;
        public static final int switch_signup=0x7f0a004b;
        public static final int switch_signup_text=0x7f0a004c;
        public static final int text=0x7f0a000f;
        public static final int title=0x7f0a0030;
        public static final int username=0x7f0a004e;
        public static final int welcome_demo=0x7f0a0097;
        public static final int youtube_error=0x7f0a002c;
        public static final int youtube_watch=0x7f0a002b;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int ads_admob=0x7f030001;
        public static final int ads_adsense=0x7f030002;
        public static final int autocomplete_dropdown_list=0x7f030003;
        public static final int card_add_recipient_list_item=0x7f030004;
        public static final int card_message_edit_list_item=0x7f030005;
        public static final int card_recipient_edit_list_item=0x7f030006;
        public static final int category_bar=0x7f030007;
        public static final int crash_report_dialog=0x7f030008;
        public static final int detail=0x7f030009;
        public static final int detail_view=0x7f03000a;
        public static final int edit_caption_dialog=0x7f03000b;
        public static final int edit_image_full_item=0x7f03000c;
        public static final int edit_profile_list_item=0x7f03000d;
        public static final int empty_view_loading=0x7f03000e;
        public static final int empty_view_text=0x7f03000f;
        public static final int fav_list_item=0x7f030010;
        public static final int featured_bar=0x7f030011;
        public static final int gallery_item=0x7f030012;
        public static final int history_list_frame=0x7f030013;
        public static final int history_list_item=0x7f030014;
        public static final int history_list_loading=0x7f030015;
        public static final int icon_list_item=0x7f030016;
        public static final int image_gallery=0x7f030017;
        public static final int image_gallery_full_item=0x7f030018;
        public static final int list_divider=0x7f030019;
        public static final int list_frame=0x7f03001a;
        public static final int list_frame_ex=0x7f03001b;
        public static final int list_item1=0x7f03001c;
        public static final int list_item2=0x7f03001d;
        public static final int list_item3=0x7f03001e;
        public static final int locate=0x7f03001f;
        public static final int login_dialog=0x7f030020;
        public static final int main=0x7f030021;
        public static final int map=0x7f030022;
        public static final int map_control=0x7f030023;
        public static final int pick_location=0x7f030024;
        public static final int pin_dialog=0x7f030025;
        public static final int pin_list_item=0x7f030026;
        public static final int pointer=0x7f030027;
        public static final int post=0x7f030028;
        public static final int post_edit_profile_view=0x7f030029;
        public static final int post_greeting_card=0x7f03002a;
        public static final int post_review=0x7f03002b;
        public static final int post_view=0x7f03002c;
        public static final int preview_review_list_item=0x7f03002d;
        public static final int preview_review_list_loading=0x7f03002e;
        public static final int preview_review_list_post=0x7f03002f;
        public static final int preview_review_list_read_all=0x7f030030;
        public static final int review_list_frame=0x7f030031;
        public static final int review_list_item=0x7f030032;
        public static final int review_list_loading=0x7f030033;
        public static final int search=0x7f030034;
        public static final int search_list_loading=0x7f030035;
        public static final int signup_dialog=0x7f030036;
        public static final int tab_content=0x7f030037;
        public static final int warning_parental_permission=0x7f030038;
        public static final int welcome=0x7f030039;
        public static final int whats_new_dialog=0x7f03003a;
        public static final int youtube_login_dialog=0x7f03003b;
    }
    public static final class string {
        public static final int about=0x7f090003;
        public static final int about_copyright=0x7f090007;
        public static final int about_email=0x7f090005;
        public static final int about_tosurl=0x7f090006;
        public static final int about_website=0x7f090004;
        public static final int account_required_message_login=0x7f090140;
        public static final int anonymous=0x7f09010a;
        public static final int app_name=0x7f090000;
        public static final int attach_video_too_big=0x7f090139;
        public static final int barcode=0x7f090106;
        public static final int cancel=0x7f09011d;
        public static final int cont=0x7f09011c;
        public static final int crash_report_message=0x7f0900d8;
        public static final int crash_report_oom_message=0x7f0900db;
        public static final int crash_report_oom_title=0x7f0900da;
        public static final int crash_report_title=0x7f0900d7;
        public static final int crash_report_toast=0x7f0900d9;
        public static final int delete_unavailable_pebble_list=0x7f0900dc;
        public static final int delete_unavailable_pebble_map=0x7f0900dd;
        public static final int detail=0x7f09001e;
        public static final int detail_delete_comfirm=0x7f09002f;
        public static final int detail_delete_failed=0x7f090030;
        public static final int detail_delete_review_failed=0x7f09002d;
        public static final int detail_deleting=0x7f090031;
        public static final int detail_deleting_review=0x7f09002e;
        public static final int detail_detail=0x7f09001f;
        public static final int detail_goto_directions=0x7f09003c;
        public static final int detail_goto_location=0x7f09003b;
        public static final int detail_history=0x7f090021;
        public static final int detail_history_header=0x7f090041;
        public static final int detail_history_header_null=0x7f090042;
        public static final int detail_indents=0x7f09003d;
        public static final int detail_menu_delete=0x7f090027;
        public static final int detail_menu_edit=0x7f090025;
        public static final int detail_menu_gallery=0x7f090024;
        public static final int detail_menu_new_story=0x7f090026;
        public static final int detail_menu_review_delete=0x7f090029;
        public static final int detail_menu_review_post=0x7f090028;
        public static final int detail_menu_review_stop_delete=0x7f09002a;
        public static final int detail_na=0x7f09003e;
        public static final int detail_post_failed=0x7f09002b;
        public static final int detail_posting=0x7f09002c;
        public static final int detail_rating_text_plural=0x7f090033;
        public static final int detail_rating_text_singular=0x7f090032;
        public static final int detail_read_all_stories=0x7f090045;
        public static final int detail_read_all_stories_ex=0x7f090046;
        public static final int detail_review=0x7f090020;
        public static final int detail_review_delete=0x7f090037;
        public static final int detail_review_delete_hint=0x7f09003a;
        public static final int detail_review_delete_message=0x7f090039;
        public static final int detail_review_delete_title=0x7f090038;
        public static final int detail_review_header=0x7f090043;
        public static final int detail_review_header_null=0x7f090044;
        public static final int detail_review_no_profile=0x7f090036;
        public static final int detail_review_title=0x7f090034;
        public static final int detail_review_view_profile=0x7f090035;
        public static final int detail_see_owner_profile=0x7f090047;
        public static final int detail_story_header=0x7f09003f;
        public static final int detail_story_header_null=0x7f090040;
        public static final int detail_translate=0x7f090022;
        public static final int detail_translate_off=0x7f090023;
        public static final int dismiss=0x7f090123;
        public static final int done=0x7f0900e4;
        public static final int edit_caption_dlg_title=0x7f09008d;
        public static final int edit_profile=0x7f09008b;
        public static final int edit_profile_add_icon=0x7f09008c;
        public static final int err_crop_reject=0x7f0900b3;
        public static final int err_fav_reject=0x7f0900b0;
        public static final int err_intent_reject=0x7f0900ae;
        public static final int err_malformed_url=0x7f0900b4;
        public static final int err_network_unavailable_message=0x7f0900b6;
        public static final int err_network_unavailable_title=0x7f0900b5;
        public static final int err_post_failed=0x7f0900af;
        public static final int err_refresh_reject=0x7f0900b1;
        public static final int err_rquest_reject=0x7f0900ad;
        public static final int err_sdcard_not_available=0x7f0900b2;
        public static final int err_service_not_available=0x7f0900ac;
        public static final int favourite_layer_on=0x7f0900ec;
        public static final int feedback=0x7f09000a;
        public static final int feedback_email=0x7f09000b;
        public static final int feedback_subject=0x7f09000c;
        public static final int flip_orientation=0x7f090105;
        public static final int geocode_apikey=0x7f090002;
        public static final int go_to=0x7f0900e1;
        public static final int greeting_card=0x7f0900f7;
        public static final int greeting_card_downloading=0x7f09010d;
        public static final int greeting_card_failed=0x7f09010e;
        public static final int greeting_card_head_message=0x7f090111;
        public static final int greeting_card_head_recipient=0x7f090110;
        public static final int greeting_card_head_sender=0x7f09010f;
        public static final int greeting_card_invalid_email=0x7f090114;
        public static final int greeting_card_invalid_recipient_name=0x7f090113;
        public static final int greeting_card_invalid_sender_name=0x7f090112;
        public static final int greeting_card_no_email=0x7f090115;
        public static final int greeting_card_no_recipient=0x7f090116;
        public static final int greeting_card_send_failed=0x7f090118;
        public static final int greeting_card_send_success=0x7f090119;
        public static final int greeting_card_sending=0x7f090117;
        public static final int hide_featured=0x7f0900eb;
        public static final int i_dont_care=0x7f09011f;
        public static final int locate=0x7f0900e6;
        public static final int locate_geocoding=0x7f0900f1;
        public static final int locate_geocoding_failed=0x7f0900f2;
        public static final int locate_geocoding_network_failed=0x7f0900f3;
        public static final int locate_gps_required_message=0x7f0900f6;
        public static final int locate_gps_required_title=0x7f0900f5;
        public static final int locate_locate_me_message=0x7f0900ee;
        public static final int locate_locate_me_title=0x7f0900ed;
        public static final int locate_locating=0x7f0900ef;
        public static final int locate_locating_failed=0x7f0900f0;
        public static final int login=0x7f090121;
        public static final int login_1006=0x7f090132;
        public static final int login_recommanded_message=0x7f090135;
        public static final int login_recommanded_title=0x7f090134;
        public static final int login_session_expire=0x7f090128;
        public static final int login_signup=0x7f090124;
        public static final int logining=0x7f090126;
        public static final int map_apikey=0x7f090001;
        public static final int map_mode=0x7f0900e8;
        public static final int mark_spam=0x7f09010b;
        public static final int my_location=0x7f0900e2;
        public static final int my_profile=0x7f090098;
        public static final int my_profile_none_favorite=0x7f0900a1;
        public static final int my_profile_none_my_post=0x7f0900a0;
        public static final int my_profile_none_rating=0x7f0900a2;
        public static final int no=0x7f09011b;
        public static final int pebble_list=0x7f090015;
        public static final int pebble_list_featured=0x7f090017;
        public static final int pebble_list_featured_empty=0x7f09001a;
        public static final int pebble_list_in_view=0x7f090016;
        public static final int pebble_list_in_view_empty=0x7f090019;
        public static final int pebble_list_show_detail=0x7f09001d;
        public static final int pebble_list_show_on_map=0x7f09001c;
        public static final int pebble_list_whats_new=0x7f090018;
        public static final int pebble_list_whats_new_empty=0x7f09001b;
        public static final int pick_category=0x7f0900a7;
        public static final int pick_category_category=0x7f0900a8;
        public static final int pick_category_category_prompt=0x7f0900a9;
        public static final int pick_category_conflict_category=0x7f0900ab;
        public static final int pick_category_conflict_color=0x7f0900aa;
        public static final int pinbar_none=0x7f090011;
        public static final int post_add_caption=0x7f09005c;
        public static final int post_add_from_camera=0x7f090050;
        public static final int post_add_from_camera2=0x7f090052;
        public static final int post_add_from_picture=0x7f090054;
        public static final int post_add_photo=0x7f09004f;
        public static final int post_add_video_from_camera=0x7f090056;
        public static final int post_add_video_from_gallery=0x7f090057;
        public static final int post_age_hint=0x7f09007f;
        public static final int post_canceled=0x7f09006b;
        public static final int post_choose_age=0x7f090088;
        public static final int post_choose_color=0x7f09008a;
        public static final int post_choose_gender=0x7f090089;
        public static final int post_choose_kind=0x7f090087;
        public static final int post_color_hint=0x7f090082;
        public static final int post_crop_image=0x7f090059;
        public static final int post_crop_image2=0x7f09005a;
        public static final int post_discard=0x7f09005e;
        public static final int post_discard_pebble_message=0x7f09006f;
        public static final int post_discard_pebble_title=0x7f09006e;
        public static final int post_edit_category_reject=0x7f09006c;
        public static final int post_edit_location_reject=0x7f09006d;
        public static final int post_fail=0x7f090068;
        public static final int post_fail_data=0x7f090069;
        public static final int post_fail_network=0x7f09006a;
        public static final int post_fail_title=0x7f090067;
        public static final int post_gender_hint=0x7f090081;
        public static final int post_greeting_card=0x7f0900f8;
        public static final int post_hobbies_hint=0x7f090083;
        public static final int post_image0_from_camera=0x7f090051;
        public static final int post_image0_from_camera2=0x7f090053;
        public static final int post_image0_from_picture=0x7f090055;
        public static final int post_image_missing=0x7f09007c;
        public static final int post_invalid_category=0x7f090071;
        public static final int post_invalid_email=0x7f090079;
        public static final int post_invalid_empty_author=0x7f090077;
        public static final int post_invalid_field_too_long=0x7f090075;
        public static final int post_invalid_header=0x7f090078;
        public static final int post_invalid_image0=0x7f090074;
        public static final int post_invalid_location=0x7f090072;
        public static final int post_invalid_name=0x7f090076;
        public static final int post_invalid_profile=0x7f090073;
        public static final int post_invalid_title=0x7f090070;
        public static final int post_kind_hint=0x7f090080;
        public static final int post_name_hint=0x7f09007e;
        public static final int post_owner_hint=0x7f090084;
        public static final int post_pebble=0x7f09004c;
        public static final int post_pebble_edit=0x7f09004d;
        public static final int post_pebble_new_story=0x7f09004e;
        public static final int post_post=0x7f09005d;
        public static final int post_posting=0x7f09005f;
        public static final int post_posting_image=0x7f090061;
        public static final int post_posting_pebble=0x7f090064;
        public static final int post_posting_ready=0x7f090060;
        public static final int post_posting_video=0x7f090062;
        public static final int post_posting_video2=0x7f090063;
        public static final int post_remove_image=0x7f09005b;
        public static final int post_review_empty_comment=0x7f09004b;
        public static final int post_review_invalid_comment=0x7f09004a;
        public static final int post_review_invalid_rating=0x7f090049;
        public static final int post_review_title=0x7f090048;
        public static final int post_story_hint=0x7f090086;
        public static final int post_success_message=0x7f090066;
        public static final int post_success_title=0x7f090065;
        public static final int post_title_and_story_missing_message=0x7f09007b;
        public static final int post_title_and_story_missing_title=0x7f09007a;
        public static final int post_title_hint=0x7f090085;
        public static final int post_too_much_images=0x7f09007d;
        public static final int post_view_image=0x7f090058;
        public static final int preference=0x7f0900b7;
        public static final int prefs_account_title=0x7f0900b8;
        public static final int prefs_cache_title=0x7f0900bf;
        public static final int prefs_others_title=0x7f0900c0;
        public static final int prefs_summary_cache_lifetime=0x7f0900c8;
        public static final int prefs_summary_clear_cache=0x7f0900ca;
        public static final int prefs_summary_clear_private=0x7f0900ce;
        public static final int prefs_summary_confirm_clear_cache=0x7f0900cc;
        public static final int prefs_summary_confirm_clear_private=0x7f0900d0;
        public static final int prefs_summary_locate_on_start=0x7f0900c2;
        public static final int prefs_summary_logined=0x7f0900ba;
        public static final int prefs_summary_map_mode=0x7f0900c4;
        public static final int prefs_summary_my_location=0x7f0900c6;
        public static final int prefs_summary_not_logined=0x7f0900bb;
        public static final int prefs_title=0x7f0900be;
        public static final int prefs_title_cache_lifetime=0x7f0900c7;
        public static final int prefs_title_change_password=0x7f0900bd;
        public static final int prefs_title_clear_cache=0x7f0900c9;
        public static final int prefs_title_clear_private=0x7f0900cd;
        public static final int prefs_title_confirm_clear_cache=0x7f0900cb;
        public static final int prefs_title_confirm_clear_private=0x7f0900cf;
        public static final int prefs_title_locate_on_start=0x7f0900c1;
        public static final int prefs_title_login=0x7f0900b9;
        public static final int prefs_title_logout=0x7f0900bc;
        public static final int prefs_title_map_mode=0x7f0900c3;
        public static final int prefs_title_my_location=0x7f0900c5;
        public static final int prefs_title_video=0x7f0900d1;
        public static final int profile=0x7f090097;
        public static final int profile_failed=0x7f0900a3;
        public static final int profile_list_favorite=0x7f09009b;
        public static final int profile_list_my_post=0x7f09009a;
        public static final int profile_list_rating=0x7f09009c;
        public static final int profile_none_favorite=0x7f09009e;
        public static final int profile_none_my_post=0x7f09009d;
        public static final int profile_none_rating=0x7f09009f;
        public static final int profile_require_account=0x7f0900a6;
        public static final int profile_retry_message=0x7f0900a5;
        public static final int profile_retry_title=0x7f0900a4;
        public static final int profile_title=0x7f090099;
        public static final int refresh=0x7f0900f9;
        public static final int refreshing=0x7f0900fa;
        public static final int reply_email_body=0x7f0900d6;
        public static final int reply_email_title=0x7f0900d5;
        public static final int report_inappropriate_toast=0x7f09010c;
        public static final int retry=0x7f09011e;
        public static final int reverse_geocoding_hint=0x7f0900f4;
        public static final int revert=0x7f0900e5;
        public static final int satellite_mode=0x7f0900e9;
        public static final int save_image=0x7f090103;
        public static final int search=0x7f09008e;
        public static final int search_address=0x7f0900e3;
        public static final int search_empty=0x7f090091;
        public static final int search_error_too_short=0x7f090092;
        public static final int search_list=0x7f09008f;
        public static final int search_loading=0x7f090090;
        public static final int search_retry_message=0x7f090094;
        public static final int search_retry_title=0x7f090093;
        public static final int search_sort_by_distance=0x7f090096;
        public static final int search_sort_by_time=0x7f090095;
        public static final int send=0x7f090100;
        public static final int send_greeting_card=0x7f090104;
        public static final int send_image=0x7f090101;
        public static final int send_video=0x7f090102;
        public static final int share=0x7f0900ff;
        public static final int share_by_email=0x7f090107;
        public static final int share_by_email_body=0x7f0900d3;
        public static final int share_by_email_title=0x7f0900d2;
        public static final int share_by_sms=0x7f090108;
        public static final int share_by_sms_body=0x7f0900d4;
        public static final int share_locate_failed=0x7f090014;
        public static final int share_locate_missing=0x7f090013;
        public static final int share_locating=0x7f090012;
        public static final int share_video_by_email_body=0x7f09013b;
        public static final int share_video_by_email_title=0x7f09013a;
        public static final int show_featured=0x7f0900ea;
        public static final int signup=0x7f090122;
        public static final int signup_1004=0x7f090129;
        public static final int signup_1005=0x7f09012a;
        public static final int signup_2001=0x7f09012b;
        public static final int signup_2002=0x7f09012c;
        public static final int signup_2003=0x7f09012d;
        public static final int signup_2004=0x7f09012e;
        public static final int signup_3001=0x7f09012f;
        public static final int signup_3002=0x7f090130;
        public static final int signup_4001=0x7f090131;
        public static final int signup_success_message=0x7f090137;
        public static final int signup_success_title=0x7f090136;
        public static final int signuping=0x7f090127;
        public static final int start=0x7f090125;
        public static final int sync_account_data_added=0x7f090138;
        public static final int sync_fail=0x7f0900fe;
        public static final int sync_failed=0x7f090133;
        public static final int sync_retrying=0x7f0900fd;
        public static final int sync_unavailable_pebble_message=0x7f0900de;
        public static final int tell_friend=0x7f090120;
        public static final int toggle_satellite=0x7f0900e7;
        public static final int translate_failed=0x7f0900fc;
        public static final int translating=0x7f0900fb;
        public static final int unavailable_deleted=0x7f0900df;
        public static final int unavailable_sync=0x7f0900e0;
        public static final int warning_important=0x7f090141;
        public static final int warning_parental_permission=0x7f090142;
        public static final int website=0x7f090008;
        public static final int welcome_demo_url=0x7f09000e;
        public static final int welcome_screen=0x7f090009;
        public static final int welcome_title=0x7f09000d;
        public static final int whats_new_message=0x7f090010;
        public static final int whats_new_title=0x7f09000f;
        public static final int wifi_unavailable=0x7f09013e;
        public static final int wifi_weak=0x7f09013d;
        public static final int yes=0x7f09011a;
        public static final int your_friend=0x7f090109;
        public static final int youtube_upload=0x7f09013c;
        public static final int youtube_use_own_account=0x7f09013f;
    }
    public static final class styleable {
        /**
         * Attributes that can be used with an AdsContainer.
         * @see #AdsContainer_layoutName
         */
        public static final int[] AdsContainer = {
            0x7f01000c
        };
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#layoutName}
         * attribute's value can be found in the {@link #AdsContainer} array.
         */
        public static final int AdsContainer_layoutName = 0;
        /**
         * Attributes that can be used with a HiddenHintEditText.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #HiddenHintEditText_hiddenHint org.telvolor.android:hiddenHint}</code></td><td></td></tr>
         * </table>
         * @see #HiddenHintEditText_hiddenHint
         */
        public static final int[] HiddenHintEditText = {
            0x7f01000a
        };
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#hiddenHint}
         * attribute's value can be found in the {@link #HiddenHintEditText} array.
         */
        public static final int HiddenHintEditText_hiddenHint = 0;
        /**
         * Attributes that can be used with a LinearListView.
         * @see #LinearListView_alwaysShowDivider
         */
        public static final int[] LinearListView = {
            0x7f01000b
        };
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#alwaysShowDivider}
         * attribute's value can be found in the {@link #LinearListView} array.
         */
        public static final int LinearListView_alwaysShowDivider = 0;
        /**
         * Attributes that can be used with a NetworkImageView.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #NetworkImageView_isThumb org.telvolor.android:isThumb}</code></td><td></td></tr>
         * <tr><td><code>{@link #NetworkImageView_filterBitmap org.telvolor.android:filterBitmap}</code></td><td></td></tr>
         * <tr><td><code>{@link #NetworkImageView_requireBeforeAttach org.telvolor.android:requireBeforeAttach}</code></td><td></td></tr>
         * <tr><td><code>{@link #NetworkImageView_showProgress org.telvolor.android:showProgress}</code></td><td></td></tr>
         * <tr><td><code>{@link #NetworkImageView_progressY org.telvolor.android:progressY}</code></td><td></td></tr>
         * <tr><td><code>{@link #NetworkImageView_progressW org.telvolor.android:progressW}</code></td><td></td></tr>
         * </table>
         * @see #NetworkImageView_isThumb
         * @see #NetworkImageView_filterBitmap
         * @see #NetworkImageView_requireBeforeAttach
         * @see #NetworkImageView_showProgress
         * @see #NetworkImageView_progressY
         * @see #NetworkImageView_progressW
         */
        public static final int[] NetworkImageView = {
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009
        };
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#progressW}
         * attribute's value can be found in the {@link #NetworkImageView} array.
         */
        public static final int NetworkImageView_progressW = 5;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#progressY}
         * attribute's value can be found in the {@link #NetworkImageView} array.
         */
        public static final int NetworkImageView_progressY = 4;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#requireBeforeAttach}
         * attribute's value can be found in the {@link #NetworkImageView} array.
         */
        public static final int NetworkImageView_requireBeforeAttach = 2;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#showProgress}
         * attribute's value can be found in the {@link #NetworkImageView} array.
         */
        public static final int NetworkImageView_showProgress = 3;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#filterBitmap}
         * attribute's value can be found in the {@link #NetworkImageView} array.
         */
        public static final int NetworkImageView_filterBitmap = 1;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#isThumb}
         * attribute's value can be found in the {@link #NetworkImageView} array.
         */
        public static final int NetworkImageView_isThumb = 0;
        /**
         * Attributes that can be used with a RatingBar.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #RatingBar_itemDrawable org.telvolor.android:itemDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #RatingBar_listAll org.telvolor.android:listAll}</code></td><td></td></tr>
         * <tr><td><code>{@link #RatingBar_alignCenter org.telvolor.android:alignCenter}</code></td><td></td></tr>
         * <tr><td><code>{@link #RatingBar_alignLeft org.telvolor.android:alignLeft}</code></td><td></td></tr>
         * </table>
         * @see #RatingBar_itemDrawable
         * @see #RatingBar_listAll
         * @see #RatingBar_alignCenter
         * @see #RatingBar_alignLeft
         */
        public static final int[] RatingBar = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#alignCenter}
         * attribute's value can be found in the {@link #RatingBar} array.
         */
        public static final int RatingBar_alignCenter = 2;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#alignLeft}
         * attribute's value can be found in the {@link #RatingBar} array.
         */
        public static final int RatingBar_alignLeft = 3;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#itemDrawable}
         * attribute's value can be found in the {@link #RatingBar} array.
         */
        public static final int RatingBar_itemDrawable = 0;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#listAll}
         * attribute's value can be found in the {@link #RatingBar} array.
         */
        public static final int RatingBar_listAll = 1;
        /**
         * Attributes that can be used with a com_admob_android_ads_AdView.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #com_admob_android_ads_AdView_backgroundColor org.telvolor.android:backgroundColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #com_admob_android_ads_AdView_primaryTextColor org.telvolor.android:primaryTextColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #com_admob_android_ads_AdView_secondaryTextColor org.telvolor.android:secondaryTextColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #com_admob_android_ads_AdView_keywords org.telvolor.android:keywords}</code></td><td></td></tr>
         * <tr><td><code>{@link #com_admob_android_ads_AdView_refreshInterval org.telvolor.android:refreshInterval}</code></td><td></td></tr>
         * </table>
         * @see #com_admob_android_ads_AdView_backgroundColor
         * @see #com_admob_android_ads_AdView_primaryTextColor
         * @see #com_admob_android_ads_AdView_secondaryTextColor
         * @see #com_admob_android_ads_AdView_keywords
         * @see #com_admob_android_ads_AdView_refreshInterval
         */
        public static final int[] com_admob_android_ads_AdView = {
            0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010,
            0x7f010011
        };
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#backgroundColor}
         * attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
         */
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#keywords}
         * attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
         */
        public static final int com_admob_android_ads_AdView_keywords = 3;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#primaryTextColor}
         * attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
         */
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#refreshInterval}
         * attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
         */
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        /**
         * <p>This symbol is the offset where the {@link org.telvolor.android.R.attr#secondaryTextColor}
         * attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
         */
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    };
    public static final class xml {
        public static final int categories=0x7f050000;
    }
}
