package me.relex.circleindicator;

public final class DrawableResources {
    // aapt resource value: 0x7f08000f
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08000f;

    // aapt resource value: 0x7f080010
    public static final int abc_action_bar_item_background_material = 0x7f080010;

    // aapt resource value: 0x7f080011
    public static final int abc_btn_borderless_material = 0x7f080011;

    // aapt resource value: 0x7f080012
    public static final int abc_btn_check_material = 0x7f080012;

    // aapt resource value: 0x7f080013
    public static final int abc_btn_check_material_anim = 0x7f080013;

    // aapt resource value: 0x7f080014
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080014;

    // aapt resource value: 0x7f080015
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080015;

    // aapt resource value: 0x7f080016
    public static final int abc_btn_colored_material = 0x7f080016;

    // aapt resource value: 0x7f080017
    public static final int abc_btn_default_mtrl_shape = 0x7f080017;

    // aapt resource value: 0x7f080018
    public static final int abc_btn_radio_material = 0x7f080018;

    // aapt resource value: 0x7f080019
    public static final int abc_btn_radio_material_anim = 0x7f080019;

    // aapt resource value: 0x7f08001a
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08001a;

    // aapt resource value: 0x7f08001b
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08001b;

    // aapt resource value: 0x7f08001c
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08001c;

    // aapt resource value: 0x7f08001d
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08001d;

    // aapt resource value: 0x7f08001e
    public static final int abc_cab_background_internal_bg = 0x7f08001e;

    // aapt resource value: 0x7f08001f
    public static final int abc_cab_background_top_material = 0x7f08001f;

    // aapt resource value: 0x7f080020
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080020;

    // aapt resource value: 0x7f080021
    public static final int abc_control_background_material = 0x7f080021;

    // aapt resource value: 0x7f080022
    public static final int abc_dialog_material_background = 0x7f080022;

    // aapt resource value: 0x7f080023
    public static final int abc_edit_text_material = 0x7f080023;

    // aapt resource value: 0x7f080024
    public static final int abc_ic_ab_back_material = 0x7f080024;

    // aapt resource value: 0x7f080025
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080025;

    // aapt resource value: 0x7f080026
    public static final int abc_ic_clear_material = 0x7f080026;

    // aapt resource value: 0x7f080027
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080027;

    // aapt resource value: 0x7f080028
    public static final int abc_ic_go_search_api_material = 0x7f080028;

    // aapt resource value: 0x7f080029
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080029;

    // aapt resource value: 0x7f08002a
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08002a;

    // aapt resource value: 0x7f08002b
    public static final int abc_ic_menu_overflow_material = 0x7f08002b;

    // aapt resource value: 0x7f08002c
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08002c;

    // aapt resource value: 0x7f08002d
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08002d;

    // aapt resource value: 0x7f08002e
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08002e;

    // aapt resource value: 0x7f08002f
    public static final int abc_ic_search_api_material = 0x7f08002f;

    // aapt resource value: 0x7f080030
    public static final int abc_ic_voice_search_api_material = 0x7f080030;

    // aapt resource value: 0x7f080031
    public static final int abc_item_background_holo_dark = 0x7f080031;

    // aapt resource value: 0x7f080032
    public static final int abc_item_background_holo_light = 0x7f080032;

    // aapt resource value: 0x7f080033
    public static final int abc_list_divider_material = 0x7f080033;

    // aapt resource value: 0x7f080034
    public static final int abc_list_divider_mtrl_alpha = 0x7f080034;

    // aapt resource value: 0x7f080035
    public static final int abc_list_focused_holo = 0x7f080035;

    // aapt resource value: 0x7f080036
    public static final int abc_list_longpressed_holo = 0x7f080036;

    // aapt resource value: 0x7f080037
    public static final int abc_list_pressed_holo_dark = 0x7f080037;

    // aapt resource value: 0x7f080038
    public static final int abc_list_pressed_holo_light = 0x7f080038;

    // aapt resource value: 0x7f080039
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080039;

    // aapt resource value: 0x7f08003a
    public static final int abc_list_selector_background_transition_holo_light = 0x7f08003a;

    // aapt resource value: 0x7f08003b
    public static final int abc_list_selector_disabled_holo_dark = 0x7f08003b;

    // aapt resource value: 0x7f08003c
    public static final int abc_list_selector_disabled_holo_light = 0x7f08003c;

    // aapt resource value: 0x7f08003d
    public static final int abc_list_selector_holo_dark = 0x7f08003d;

    // aapt resource value: 0x7f08003e
    public static final int abc_list_selector_holo_light = 0x7f08003e;

    // aapt resource value: 0x7f08003f
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003f;

    // aapt resource value: 0x7f080040
    public static final int abc_popup_background_mtrl_mult = 0x7f080040;

    // aapt resource value: 0x7f080041
    public static final int abc_ratingbar_indicator_material = 0x7f080041;

    // aapt resource value: 0x7f080042
    public static final int abc_ratingbar_material = 0x7f080042;

    // aapt resource value: 0x7f080043
    public static final int abc_ratingbar_small_material = 0x7f080043;

    // aapt resource value: 0x7f080044
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080044;

    // aapt resource value: 0x7f080045
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080045;

    // aapt resource value: 0x7f080046
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080046;

    // aapt resource value: 0x7f080047
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080047;

    // aapt resource value: 0x7f080048
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080048;

    // aapt resource value: 0x7f080049
    public static final int abc_seekbar_thumb_material = 0x7f080049;

    // aapt resource value: 0x7f08004a
    public static final int abc_seekbar_tick_mark_material = 0x7f08004a;

    // aapt resource value: 0x7f08004b
    public static final int abc_seekbar_track_material = 0x7f08004b;

    // aapt resource value: 0x7f08004c
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08004c;

    // aapt resource value: 0x7f08004d
    public static final int abc_spinner_textfield_background_material = 0x7f08004d;

    // aapt resource value: 0x7f080050
    public static final int abc_switch_thumb_material = 0x7f080050;

    // aapt resource value: 0x7f080051
    public static final int abc_switch_track_mtrl_alpha = 0x7f080051;

    // aapt resource value: 0x7f080052
    public static final int abc_tab_indicator_material = 0x7f080052;

    // aapt resource value: 0x7f080053
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080053;

    // aapt resource value: 0x7f080054
    public static final int abc_text_cursor_material = 0x7f080054;

    // aapt resource value: 0x7f080058
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080058;

    // aapt resource value: 0x7f080059
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080059;

    // aapt resource value: 0x7f08005a
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08005a;

    // aapt resource value: 0x7f08005b
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005b;

    // aapt resource value: 0x7f08005c
    public static final int abc_textfield_search_material = 0x7f08005c;

    // aapt resource value: 0x7f08005d
    public static final int abc_vector_test = 0x7f08005d;

    // aapt resource value: 0x7f080068
    public static final int avd_hide_password = 0x7f080068;

    // aapt resource value: 0x7f080069
    public static final int avd_show_password = 0x7f080069;

    // aapt resource value: 0x7f08007c
    public static final int btn_checkbox_checked_mtrl = 0x7f08007c;

    // aapt resource value: 0x7f08007d
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08007d;

    // aapt resource value: 0x7f08007e
    public static final int btn_checkbox_unchecked_mtrl = 0x7f08007e;

    // aapt resource value: 0x7f08007f
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08007f;

    // aapt resource value: 0x7f080081
    public static final int btn_radio_off_mtrl = 0x7f080081;

    // aapt resource value: 0x7f080082
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080082;

    // aapt resource value: 0x7f080083
    public static final int btn_radio_on_mtrl = 0x7f080083;

    // aapt resource value: 0x7f080084
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080084;

    // aapt resource value: 0x7f080098
    public static final int design_bottom_navigation_item_background = 0x7f080098;

    // aapt resource value: 0x7f080099
    public static final int design_fab_background = 0x7f080099;

    // aapt resource value: 0x7f08009a
    public static final int design_ic_visibility = 0x7f08009a;

    // aapt resource value: 0x7f08009b
    public static final int design_ic_visibility_off = 0x7f08009b;

    // aapt resource value: 0x7f08009c
    public static final int design_password_eye = 0x7f08009c;

    // aapt resource value: 0x7f08009d
    public static final int design_snackbar_background = 0x7f08009d;

    // aapt resource value: 0x7f08010c
    public static final int ic_mtrl_checked_circle = 0x7f08010c;

    // aapt resource value: 0x7f08010d
    public static final int ic_mtrl_chip_checked_black = 0x7f08010d;

    // aapt resource value: 0x7f08010e
    public static final int ic_mtrl_chip_checked_circle = 0x7f08010e;

    // aapt resource value: 0x7f08010f
    public static final int ic_mtrl_chip_close_circle = 0x7f08010f;

    // aapt resource value: 0x7f080164
    public static final int material_ic_calendar_black_24dp = 0x7f080164;

    // aapt resource value: 0x7f080165
    public static final int material_ic_clear_black_24dp = 0x7f080165;

    // aapt resource value: 0x7f080166
    public static final int material_ic_edit_black_24dp = 0x7f080166;

    // aapt resource value: 0x7f080167
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f080167;

    // aapt resource value: 0x7f08016a
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f08016a;

    // aapt resource value: 0x7f08016b
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f08016b;

    // aapt resource value: 0x7f08016c
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f08016c;

    // aapt resource value: 0x7f080176
    public static final int mtrl_dialog_background = 0x7f080176;

    // aapt resource value: 0x7f080177
    public static final int mtrl_dropdown_arrow = 0x7f080177;

    // aapt resource value: 0x7f080178
    public static final int mtrl_ic_arrow_drop_down = 0x7f080178;

    // aapt resource value: 0x7f080179
    public static final int mtrl_ic_arrow_drop_up = 0x7f080179;

    // aapt resource value: 0x7f08017a
    public static final int mtrl_ic_cancel = 0x7f08017a;

    // aapt resource value: 0x7f08017b
    public static final int mtrl_ic_error = 0x7f08017b;

    // aapt resource value: 0x7f08017c
    public static final int mtrl_popupmenu_background = 0x7f08017c;

    // aapt resource value: 0x7f08017d
    public static final int mtrl_popupmenu_background_dark = 0x7f08017d;

    // aapt resource value: 0x7f08017e
    public static final int mtrl_tabs_default_indicator = 0x7f08017e;

    // aapt resource value: 0x7f080183
    public static final int navigation_empty_icon = 0x7f080183;

    // aapt resource value: 0x7f080185
    public static final int notification_action_background = 0x7f080185;

    // aapt resource value: 0x7f080186
    public static final int notification_bg = 0x7f080186;

    // aapt resource value: 0x7f080187
    public static final int notification_bg_low = 0x7f080187;

    // aapt resource value: 0x7f080188
    public static final int notification_bg_low_normal = 0x7f080188;

    // aapt resource value: 0x7f080189
    public static final int notification_bg_low_pressed = 0x7f080189;

    // aapt resource value: 0x7f08018a
    public static final int notification_bg_normal = 0x7f08018a;

    // aapt resource value: 0x7f08018b
    public static final int notification_bg_normal_pressed = 0x7f08018b;

    // aapt resource value: 0x7f08018c
    public static final int notification_icon_background = 0x7f08018c;

    // aapt resource value: 0x7f08018d
    public static final int notification_template_icon_bg = 0x7f08018d;

    // aapt resource value: 0x7f08018e
    public static final int notification_template_icon_low_bg = 0x7f08018e;

    // aapt resource value: 0x7f08018f
    public static final int notification_tile_bg = 0x7f08018f;

    // aapt resource value: 0x7f080190
    public static final int notify_panel_notification_icon_bg = 0x7f080190;

    // aapt resource value: 0x7f0801ad
    public static final int test_custom_background = 0x7f0801ad;

    // aapt resource value: 0x7f0801b0
    public static final int tooltip_frame_dark = 0x7f0801b0;

    // aapt resource value: 0x7f0801b1
    public static final int tooltip_frame_light = 0x7f0801b1;

    // aapt resource value: 0x7f0801b4
    public static final int white_radius = 0x7f0801b4;

}
