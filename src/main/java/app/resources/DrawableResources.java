/*
 * Holds named int constants in one flat table; each is a compile-time constant that javac inlines
 * wherever it is read, so code compiled against an older value keeps that value until it is
 * recompiled. Values strictly increase in declaration order, which matches alphabetical name
 * order, running from 2131230769 to 2131231175. Unlike the animator table, this run has gaps, so a
 * value cannot be worked out from its neighbour's. Every value here is above the animator table's
 * highest, 2130837536, so no constant here equals one there.
 */
package app.resources;

/**
 * Declared final with only static members, so callers read entries as DrawableResources.name.
 * Because every initializer is a literal, each entry can also serve as a case label in a switch
 * statement.
 */
public final class DrawableResources {

    /**
     * Lowest value in the table. The 79 constants from here through abc_vector_test cover
     * 2131230769 to 2131230847 with no gap, since 2131230847 − 2131230769 = 78.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230769;

    public static final int abc_action_bar_item_background_material = 2131230770;

    public static final int abc_btn_borderless_material = 2131230771;

    public static final int abc_btn_check_material = 2131230772;

    public static final int abc_btn_check_material_anim = 2131230773;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131230774;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230775;

    public static final int abc_btn_colored_material = 2131230776;

    public static final int abc_btn_default_mtrl_shape = 2131230777;

    public static final int abc_btn_radio_material = 2131230778;

    public static final int abc_btn_radio_material_anim = 2131230779;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230780;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230781;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230782;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230783;

    public static final int abc_cab_background_internal_bg = 2131230784;

    public static final int abc_cab_background_top_material = 2131230785;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230786;

    public static final int abc_control_background_material = 2131230787;

    public static final int abc_dialog_material_background = 2131230788;

    public static final int abc_edit_text_material = 2131230789;

    public static final int abc_ic_ab_back_material = 2131230790;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230791;

    public static final int abc_ic_clear_material = 2131230792;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230793;

    public static final int abc_ic_go_search_api_material = 2131230794;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230795;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230796;

    public static final int abc_ic_menu_overflow_material = 2131230797;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230798;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230799;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230800;

    public static final int abc_ic_search_api_material = 2131230801;

    public static final int abc_ic_voice_search_api_material = 2131230802;

    public static final int abc_item_background_holo_dark = 2131230803;

    public static final int abc_item_background_holo_light = 2131230804;

    public static final int abc_list_divider_material = 2131230805;

    public static final int abc_list_divider_mtrl_alpha = 2131230806;

    public static final int abc_list_focused_holo = 2131230807;

    public static final int abc_list_longpressed_holo = 2131230808;

    public static final int abc_list_pressed_holo_dark = 2131230809;

    public static final int abc_list_pressed_holo_light = 2131230810;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230811;

    public static final int abc_list_selector_background_transition_holo_light = 2131230812;

    public static final int abc_list_selector_disabled_holo_dark = 2131230813;

    public static final int abc_list_selector_disabled_holo_light = 2131230814;

    public static final int abc_list_selector_holo_dark = 2131230815;

    public static final int abc_list_selector_holo_light = 2131230816;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230817;

    public static final int abc_popup_background_mtrl_mult = 2131230818;

    public static final int abc_ratingbar_indicator_material = 2131230819;

    public static final int abc_ratingbar_material = 2131230820;

    public static final int abc_ratingbar_small_material = 2131230821;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230822;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230823;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230824;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230825;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230826;

    public static final int abc_seekbar_thumb_material = 2131230827;

    public static final int abc_seekbar_tick_mark_material = 2131230828;

    public static final int abc_seekbar_track_material = 2131230829;

    public static final int abc_spinner_mtrl_am_alpha = 2131230830;

    public static final int abc_spinner_textfield_background_material = 2131230831;

    public static final int abc_star_black_48dp = 2131230832;

    public static final int abc_star_half_black_48dp = 2131230833;

    public static final int abc_switch_thumb_material = 2131230834;

    public static final int abc_switch_track_mtrl_alpha = 2131230835;

    public static final int abc_tab_indicator_material = 2131230836;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230837;

    public static final int abc_text_cursor_material = 2131230838;

    public static final int abc_text_select_handle_left_mtrl = 2131230839;

    public static final int abc_text_select_handle_middle_mtrl = 2131230840;

    public static final int abc_text_select_handle_right_mtrl = 2131230841;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230842;

    public static final int abc_textfield_default_mtrl_alpha = 2131230843;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230844;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230845;

    public static final int abc_textfield_search_material = 2131230846;

    public static final int abc_vector_test = 2131230847;

    /**
     * First gap: the sequence jumps from 2131230847 to 2131230852, so no constant here uses
     * 2131230848 through 2131230851, and code mapping values back to names cannot treat the range
     * as dense.
     */
    public static final int avd_hide_password = 2131230852;

    public static final int avd_show_password = 2131230853;

    /**
     * A jump of 31 from avd_show_password (2131230853). The eight btn_ constants then run without
     * gaps to 2131230891.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230884;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230885;

    public static final int btn_checkbox_unchecked_mtrl = 2131230886;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230887;

    public static final int btn_radio_off_mtrl = 2131230888;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230889;

    public static final int btn_radio_on_mtrl = 2131230890;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230891;

    /**
     * The five design_ constants are consecutive, 2131230944 to 2131230948, after a jump of 53
     * from 2131230891.
     */
    public static final int design_fab_background = 2131230944;

    public static final int design_ic_visibility = 2131230945;

    public static final int design_ic_visibility_off = 2131230946;

    public static final int design_password_eye = 2131230947;

    public static final int design_snackbar_background = 2131230948;

    /**
     * From here the ic_ values are sparse. ic_arrow_back_black_24 is 2131230965 while
     * ic_clear_black_24 is 2131230969, four apart.
     */
    public static final int ic_arrow_back_black_24 = 2131230965;

    public static final int ic_clear_black_24 = 2131230969;

    public static final int ic_clock_black_24dp = 2131230972;

    public static final int ic_keyboard_black_24dp = 2131230994;

    /**
     * The three ic_m3_ chip constants (2131231001 to 2131231003) and the four ic_mtrl_ ones
     * (2131231009 to 2131231012) form two separate consecutive runs, six apart.
     */
    public static final int ic_m3_chip_check = 2131231001;

    public static final int ic_m3_chip_checked_circle = 2131231002;

    public static final int ic_m3_chip_close = 2131231003;

    public static final int ic_mtrl_checked_circle = 2131231009;

    public static final int ic_mtrl_chip_checked_black = 2131231010;

    public static final int ic_mtrl_chip_checked_circle = 2131231011;

    public static final int ic_mtrl_chip_close_circle = 2131231012;

    /**
     * Sits 15 above ic_mtrl_chip_close_circle (2131231012), with no constants in between.
     */
    public static final int ic_search_black_24 = 2131231027;

    /**
     * The eleven m3_ constants run without gaps from 2131231055 to 2131231065, so adding 10 to the
     * first gives the last.
     */
    public static final int m3_appbar_background = 2131231055;

    public static final int m3_avd_hide_password = 2131231056;

    public static final int m3_avd_show_password = 2131231057;

    public static final int m3_password_eye = 2131231058;

    public static final int m3_popupmenu_background_overlay = 2131231059;

    public static final int m3_radiobutton_ripple = 2131231060;

    public static final int m3_selection_control_ripple = 2131231061;

    public static final int m3_tabs_background = 2131231062;

    public static final int m3_tabs_line_indicator = 2131231063;

    public static final int m3_tabs_rounded_line_indicator = 2131231064;

    public static final int m3_tabs_transparent_background = 2131231065;

    /**
     * The material_ values resume four above m3_tabs_transparent_background, at 2131231069, and
     * ten of them run in a row to 2131231078.
     */
    public static final int material_cursor_drawable = 2131231069;

    public static final int material_ic_calendar_black_24dp = 2131231070;

    public static final int material_ic_clear_black_24dp = 2131231071;

    public static final int material_ic_edit_black_24dp = 2131231072;

    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231073;

    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231074;

    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231075;

    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231076;

    public static final int material_ic_menu_arrow_down_black_24dp = 2131231077;

    public static final int material_ic_menu_arrow_up_black_24dp = 2131231078;

    /**
     * Start of the second long gap-free run: the 38 constants from here (2131231083) through
     * navigation_empty_icon (2131231120) are consecutive, since 2131231120 − 2131231083 = 37.
     */
    public static final int mtrl_bottomsheet_drag_handle = 2131231083;

    public static final int mtrl_checkbox_button = 2131231084;

    public static final int mtrl_checkbox_button_checked_unchecked = 2131231085;

    public static final int mtrl_checkbox_button_icon = 2131231086;

    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131231087;

    /**
     * Names for a state pair appear in both word orders, as with this one (2131231088) and
     * mtrl_checkbox_button_icon_unchecked_checked (2131231091). These are separate constants with
     * different values, so the word order alone selects the entry.
     */
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131231088;

    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131231089;

    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231090;

    public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131231091;

    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231092;

    public static final int mtrl_checkbox_button_unchecked_checked = 2131231093;

    public static final int mtrl_dialog_background = 2131231094;

    public static final int mtrl_dropdown_arrow = 2131231095;

    public static final int mtrl_ic_arrow_drop_down = 2131231096;

    public static final int mtrl_ic_arrow_drop_up = 2131231097;

    public static final int mtrl_ic_cancel = 2131231098;

    public static final int mtrl_ic_check_mark = 2131231099;

    public static final int mtrl_ic_checkbox_checked = 2131231100;

    public static final int mtrl_ic_checkbox_unchecked = 2131231101;

    public static final int mtrl_ic_error = 2131231102;

    public static final int mtrl_ic_indeterminate = 2131231103;

    public static final int mtrl_navigation_bar_item_background = 2131231104;

    public static final int mtrl_popupmenu_background = 2131231105;

    public static final int mtrl_popupmenu_background_overlay = 2131231106;

    public static final int mtrl_switch_thumb = 2131231107;

    public static final int mtrl_switch_thumb_checked = 2131231108;

    /**
     * Likewise, mtrl_switch_thumb_checked_pressed and mtrl_switch_thumb_pressed_checked are
     * distinct entries, 2131231109 and 2131231112.
     */
    public static final int mtrl_switch_thumb_checked_pressed = 2131231109;

    public static final int mtrl_switch_thumb_checked_unchecked = 2131231110;

    public static final int mtrl_switch_thumb_pressed = 2131231111;

    public static final int mtrl_switch_thumb_pressed_checked = 2131231112;

    public static final int mtrl_switch_thumb_pressed_unchecked = 2131231113;

    public static final int mtrl_switch_thumb_unchecked = 2131231114;

    public static final int mtrl_switch_thumb_unchecked_checked = 2131231115;

    public static final int mtrl_switch_thumb_unchecked_pressed = 2131231116;

    /**
     * mtrl_switch_track and mtrl_switch_track_decoration are adjacent, 2131231117 and 2131231118,
     * and close the switch group that began with mtrl_switch_thumb at 2131231107.
     */
    public static final int mtrl_switch_track = 2131231117;

    public static final int mtrl_switch_track_decoration = 2131231118;

    public static final int mtrl_tabs_default_indicator = 2131231119;

    public static final int navigation_empty_icon = 2131231120;

    /**
     * The notification_ constants and notify_panel_notification_icon_bg form one run of twelve,
     * 2131231124 to 2131231135, starting four after navigation_empty_icon.
     */
    public static final int notification_action_background = 2131231124;

    public static final int notification_bg = 2131231125;

    public static final int notification_bg_low = 2131231126;

    public static final int notification_bg_low_normal = 2131231127;

    public static final int notification_bg_low_pressed = 2131231128;

    public static final int notification_bg_normal = 2131231129;

    public static final int notification_bg_normal_pressed = 2131231130;

    public static final int notification_icon_background = 2131231131;

    public static final int notification_template_icon_bg = 2131231132;

    public static final int notification_template_icon_low_bg = 2131231133;

    public static final int notification_tile_bg = 2131231134;

    public static final int notify_panel_notification_icon_bg = 2131231135;

    /**
     * A jump of 37 from 2131231135. The one value skipped between this and tooltip_frame_dark,
     * 2131231173, also has no constant here.
     */
    public static final int test_level_drawable = 2131231172;

    public static final int tooltip_frame_dark = 2131231174;

    /**
     * Highest value in the table. The 180 constants span 407 possible values (2131230769 to
     * 2131231175), so the 227 values left over name nothing.
     */
    public static final int tooltip_frame_light = 2131231175;

}
