/*
 * Holds named int constants in one flat table, each a compile-time constant that javac copies into
 * any code reading it. The values start at 2130837504 and rise by exactly one per declaration, in
 * the same alphabetical order as the names, so the 33 constants are all distinct and gap-free.
 */
package app.resources;

/**
 * Declared final and holding only static constants, so there is nothing to instantiate or extend;
 * callers read a member directly, e.g. AnimatorResources.fragment_fade_enter.
 */
public final class AnimatorResources {

    public static final int design_appbar_state_list_animator = 2130837504;

    public static final int design_fab_hide_motion_spec = 2130837505;

    public static final int design_fab_show_motion_spec = 2130837506;

    public static final int fragment_close_enter = 2130837507;

    public static final int fragment_close_exit = 2130837508;

    public static final int fragment_fade_enter = 2130837509;

    public static final int fragment_fade_exit = 2130837510;

    public static final int fragment_open_enter = 2130837511;

    public static final int fragment_open_exit = 2130837512;

    public static final int m3_btn_elevated_btn_state_list_anim = 2130837513;

    public static final int m3_btn_state_list_anim = 2130837514;

    public static final int m3_card_elevated_state_list_anim = 2130837515;

    public static final int m3_card_state_list_anim = 2130837516;

    public static final int m3_chip_state_list_anim = 2130837517;

    public static final int m3_elevated_chip_state_list_anim = 2130837518;

    /**
     * The m3_ and mtrl_ groups use parallel names but different values:
     * m3_extended_fab_hide_motion_spec is 2130837521 and mtrl_extended_fab_hide_motion_spec is
     * 2130837530, nine apart, so the prefix decides which entry is meant.
     */
    public static final int m3_extended_fab_change_size_collapse_motion_spec = 2130837519;

    public static final int m3_extended_fab_change_size_expand_motion_spec = 2130837520;

    public static final int m3_extended_fab_hide_motion_spec = 2130837521;

    public static final int m3_extended_fab_show_motion_spec = 2130837522;

    public static final int m3_extended_fab_state_list_animator = 2130837523;

    public static final int mtrl_btn_state_list_anim = 2130837524;

    public static final int mtrl_btn_unelevated_state_list_anim = 2130837525;

    public static final int mtrl_card_state_list_anim = 2130837526;

    public static final int mtrl_chip_state_list_anim = 2130837527;

    public static final int mtrl_extended_fab_change_size_collapse_motion_spec = 2130837528;

    public static final int mtrl_extended_fab_change_size_expand_motion_spec = 2130837529;

    public static final int mtrl_extended_fab_hide_motion_spec = 2130837530;

    public static final int mtrl_extended_fab_show_motion_spec = 2130837531;

    public static final int mtrl_extended_fab_state_list_animator = 2130837532;

    public static final int mtrl_fab_hide_motion_spec = 2130837533;

    public static final int mtrl_fab_show_motion_spec = 2130837534;

    public static final int mtrl_fab_transformation_sheet_collapse_spec = 2130837535;

    /**
     * Highest value in the table, 2130837504 + 32.
     */
    public static final int mtrl_fab_transformation_sheet_expand_spec = 2130837536;

}
