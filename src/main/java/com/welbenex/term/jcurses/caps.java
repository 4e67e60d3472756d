/*
 * Copies the current terminal's compiled capability arrays into named public fields, and supplies
 * the tables that name those capabilities and pair key capabilities with key codes. The
 * constructor reads term.cur_term.type once and takes each boolean, number and string from a fixed
 * index, so field order and index order must follow the order of the compiled format. The static
 * name getters return parallel arrays: position i of each describes the capability read from index
 * i of the matching array, so position 0 of getStrNames, getStrCodes and getStrFNames all describe
 * back_tab, read from s[0]. getNames pairs string indexes with key codes and needs no terminal.
 */
package com.welbenex.term.jcurses;

/**
 * The capabilities of the current terminal by name, as read from its compiled terminfo entry
 * (booleans, numbers and strings, in the order of the compiled format), with the tables of their
 * short names, termcap codes and full names, and the key table: the key capabilities and the key
 * codes that getch gives for them. An absent number is -1, an absent string null.
 */
public class caps {
    /**
     * Boolean capabilities, one per entry of the Booleans array, declared in index order from
     * auto_left_margin (b[0]) to lpi_changes_res (b[36]). The values are copied when the object is
     * built, so a later change to the terminal's array does not reach these fields, and setting a
     * field here does not change the terminal.
     */
    public boolean auto_left_margin;
    public boolean auto_right_margin;
    public boolean no_esc_ctlc;
    public boolean ceol_standout_glitch;
    public boolean eat_newline_glitch;
    public boolean erase_overstrike;
    public boolean generic_type;
    public boolean hard_copy;
    public boolean has_meta_key;
    /**
     * has_status_line (b[9]) goes with width_status_line (n[7]) and the strings to_status_line
     * (s[135]), from_status_line (s[47]) and dis_status_line (s[23]); each of these is read
     * separately, so a string can be null even when the boolean is true.
     */
    public boolean has_status_line;
    public boolean insert_null_glitch;
    public boolean memory_above;
    public boolean memory_below;
    public boolean move_insert_mode;
    public boolean move_standout_mode;
    public boolean over_strike;
    public boolean status_line_esc_ok;
    public boolean dest_tabs_magic_smso;
    public boolean tilde_glitch;
    public boolean transparent_underline;
    /**
     * xon_xoff (b[20]) and needs_xon_xoff (b[21]) are separate flags; the characters themselves
     * come from xon_character (s[153]) and xoff_character (s[154]), which are null when the entry
     * leaves them out.
     */
    public boolean xon_xoff;
    public boolean needs_xon_xoff;
    public boolean prtr_silent;
    public boolean hard_cursor;
    public boolean non_rev_rmcup;
    public boolean no_pad_char;
    public boolean non_dest_scroll_region;
    public boolean can_change;
    /**
     * back_color_erase (b[28]) tells whether clearing the screen or a line fills with the current
     * background color; when it is false, cleared cells take the default background instead.
     */
    public boolean back_color_erase;
    public boolean hue_lightness_saturation;
    public boolean col_addr_glitch;
    public boolean cr_cancels_micro_mode;
    public boolean has_print_wheel;
    public boolean row_addr_glitch;
    public boolean semi_auto_right_margin;
    public boolean cpi_changes_res;
    public boolean lpi_changes_res;
    /**
     * Numeric capabilities from the Numbers array, declared in index order from columns (n[0]) to
     * bit_image_type (n[32]). Each is kept as the short stored in the array; by the rule in the
     * class comment -1 marks a number the entry leaves out, so a negative value here is not a size
     * and has to be tested for before it is used as a width, count or divisor.
     */
    public short columns;
    public short init_tabs;
    /**
     * lines is n[2], not n[1]: init_tabs sits between the two screen sizes, so columns and lines
     * are not adjacent in the array or in getNumFNames.
     */
    public short lines;
    public short lines_of_memory;
    public short magic_cookie_glitch;
    public short padding_baud_rate;
    public short virtual_terminal;
    public short width_status_line;
    public short num_labels;
    public short label_height;
    public short label_width;
    public short max_attributes;
    public short maximum_windows;
    /**
     * max_colors (n[13]) and max_pairs (n[14]) are -1 for an entry without them, not 0, so a test
     * such as max_colors > 0 covers both the absent case and a stated zero.
     */
    public short max_colors;
    public short max_pairs;
    public short no_color_video;
    public short buffer_capacity;
    public short dot_vert_spacing;
    public short dot_horz_spacing;
    public short max_micro_address;
    public short max_micro_jump;
    public short micro_col_size;
    public short micro_line_size;
    public short number_of_pins;
    public short output_res_char;
    public short output_res_line;
    public short output_res_horz_inch;
    public short output_res_vert_inch;
    public short print_rate;
    public short wide_char_size;
    public short buttons;
    public short bit_image_entwining;
    public short bit_image_type;
    /**
     * String capabilities from the Strings array, declared in index order from back_tab (s[0]) to
     * enter_vertical_hl_mode (s[391]). An absent capability is null, so code that writes one of
     * these to the terminal has to test it for null first.
     */
    public String back_tab;
    public String bell;
    public String carriage_return;
    public String change_scroll_region;
    public String clear_all_tabs;
    /**
     * clear_screen (s[5]), clr_eol (s[6]) and clr_eos (s[7]) are three independent strings; one
     * being present says nothing about the others, and clr_bol (s[269]) is read much later in the
     * array.
     */
    public String clear_screen;
    public String clr_eol;
    public String clr_eos;
    public String column_address;
    public String command_character;
    /**
     * cursor_address (s[10]) moves on both axes at once, while column_address (s[8]) and
     * row_address (s[127]) move on one; any of the three may be null on its own.
     */
    public String cursor_address;
    public String cursor_down;
    public String cursor_home;
    /**
     * cursor_invisible (s[13]), cursor_normal (s[16]) and cursor_visible (s[20]) are separate
     * capabilities, so hiding the cursor and showing it again each need their own null test.
     */
    public String cursor_invisible;
    public String cursor_left;
    public String cursor_mem_address;
    public String cursor_normal;
    public String cursor_right;
    public String cursor_to_ll;
    public String cursor_up;
    public String cursor_visible;
    public String delete_character;
    public String delete_line;
    public String dis_status_line;
    public String down_half_line;
    /**
     * enter_alt_charset_mode (s[25]) and exit_alt_charset_mode (s[38]) bracket line-drawing output
     * whose character mapping comes from acs_chars (s[146]); all three are read separately and any
     * can be null.
     */
    public String enter_alt_charset_mode;
    public String enter_blink_mode;
    public String enter_bold_mode;
    public String enter_ca_mode;
    public String enter_delete_mode;
    public String enter_dim_mode;
    public String enter_insert_mode;
    public String enter_secure_mode;
    public String enter_protected_mode;
    public String enter_reverse_mode;
    public String enter_standout_mode;
    public String enter_underline_mode;
    public String erase_chars;
    public String exit_alt_charset_mode;
    /**
     * exit_attribute_mode (s[39], short name "sgr0") turns off every attribute at once, while the
     * enter_*_mode strings above each turn on one and several have their own exit_*_mode string.
     */
    public String exit_attribute_mode;
    public String exit_ca_mode;
    public String exit_delete_mode;
    public String exit_insert_mode;
    public String exit_standout_mode;
    public String exit_underline_mode;
    public String flash_screen;
    public String form_feed;
    public String from_status_line;
    public String init_1string;
    public String init_2string;
    public String init_3string;
    public String init_file;
    public String insert_character;
    public String insert_line;
    public String insert_padding;
    /**
     * First key capability: key_backspace is s[55], and the strings from here to key_up (s[87])
     * are exactly the indexes 55 to 87 that getNames lists first. Key strings hold what the
     * terminal sends when the key is pressed, not what is written to it.
     */
    public String key_backspace;
    public String key_catab;
    public String key_clear;
    public String key_ctab;
    public String key_dc;
    public String key_dl;
    public String key_down;
    public String key_eic;
    public String key_eol;
    public String key_eos;
    /**
     * These function keys follow the compiled order key_f0, key_f1, key_f10, then key_f2 to
     * key_f9, so key_f10 is s[67], not s[75]; getNames gives s[67] the code 0422, one past
     * key_f9's 0421. key_f11 onward comes much later, from s[216].
     */
    public String key_f0;
    public String key_f1;
    public String key_f10;
    public String key_f2;
    public String key_f3;
    public String key_f4;
    public String key_f5;
    public String key_f6;
    public String key_f7;
    public String key_f8;
    public String key_f9;
    public String key_home;
    public String key_ic;
    public String key_il;
    public String key_left;
    public String key_ll;
    public String key_npage;
    public String key_ppage;
    public String key_right;
    public String key_sf;
    public String key_sr;
    public String key_stab;
    public String key_up;
    /**
     * keypad_local (s[88]) and keypad_xmit (s[89]) follow the key strings but are not keys;
     * getNames jumps from 87 to 139, so neither has a key code.
     */
    public String keypad_local;
    public String keypad_xmit;
    /**
     * Labels of the function keys, lab_f0 to lab_f9 (s[90] to s[100]), in the same f0, f1, f10, f2
     * order as the key strings; they are display text and none is in the key table.
     */
    public String lab_f0;
    public String lab_f1;
    public String lab_f10;
    public String lab_f2;
    public String lab_f3;
    public String lab_f4;
    public String lab_f5;
    public String lab_f6;
    public String lab_f7;
    public String lab_f8;
    public String lab_f9;
    public String meta_off;
    public String meta_on;
    public String newline;
    public String pad_char;
    /**
     * The parm_ strings (s[105] to s[114]) are the forms of single-step operations such as
     * delete_character and cursor_down that take a count; each may be null even when its
     * single-step form is present.
     */
    public String parm_dch;
    public String parm_delete_line;
    public String parm_down_cursor;
    public String parm_ich;
    public String parm_index;
    public String parm_insert_line;
    public String parm_left_cursor;
    public String parm_right_cursor;
    public String parm_rindex;
    public String parm_up_cursor;
    public String pkey_key;
    public String pkey_local;
    public String pkey_xmit;
    public String print_screen;
    public String prtr_off;
    public String prtr_on;
    public String repeat_char;
    public String reset_1string;
    public String reset_2string;
    public String reset_3string;
    public String reset_file;
    public String restore_cursor;
    public String row_address;
    public String save_cursor;
    public String scroll_forward;
    public String scroll_reverse;
    /**
     * set_attributes (s[131], short name "sgr") sets several attributes in one string, whereas the
     * enter_*_mode strings set one each.
     */
    public String set_attributes;
    public String set_tab;
    public String set_window;
    public String tab;
    public String to_status_line;
    public String underline_char;
    public String up_half_line;
    public String init_prog;
    /**
     * Keypad corner and center keys key_a1, key_a3, key_b2, key_c1 and key_c3 are s[139] to
     * s[143]; getNames maps them to the consecutive octal codes 0534 to 0540.
     */
    public String key_a1;
    public String key_a3;
    public String key_b2;
    public String key_c1;
    public String key_c3;
    public String prtr_non;
    public String char_padding;
    public String acs_chars;
    public String plab_norm;
    /**
     * key_btab (s[148]) is the only key between key_c3 and key_beg; indexes 144 to 147 and 149 to
     * 157 around it are not keys and have no entry in getNames.
     */
    public String key_btab;
    public String enter_xon_mode;
    public String exit_xon_mode;
    public String enter_am_mode;
    public String exit_am_mode;
    public String xon_character;
    public String xoff_character;
    public String ena_acs;
    public String label_on;
    public String label_off;
    /**
     * key_beg (s[158]) through key_sundo (s[214]) form one run that getNames covers without a gap;
     * the shifted variants are the ones from key_sbeg on.
     */
    public String key_beg;
    public String key_cancel;
    public String key_close;
    public String key_command;
    public String key_copy;
    public String key_create;
    public String key_end;
    /**
     * key_enter is s[165] but its code is 0527, lower than key_end's 0550 and key_exit's 0551
     * beside it, so a key code cannot be worked out from the string index by an offset; it has to
     * be looked up through the pairs in getNames.
     */
    public String key_enter;
    public String key_exit;
    public String key_find;
    public String key_help;
    public String key_mark;
    public String key_message;
    public String key_move;
    public String key_next;
    public String key_open;
    public String key_options;
    public String key_previous;
    public String key_print;
    public String key_redo;
    public String key_reference;
    public String key_refresh;
    public String key_replace;
    public String key_restart;
    public String key_resume;
    public String key_save;
    /**
     * key_suspend (s[184]) and key_undo (s[185]) get 0627 and 0630, above every shifted key's
     * code, while key_sbeg right after them gets 0572; code order and index order differ here too.
     */
    public String key_suspend;
    public String key_undo;
    public String key_sbeg;
    public String key_scancel;
    public String key_scommand;
    public String key_scopy;
    public String key_screate;
    public String key_sdc;
    public String key_sdl;
    public String key_select;
    public String key_send;
    public String key_seol;
    public String key_sexit;
    public String key_sfind;
    public String key_shelp;
    public String key_shome;
    public String key_sic;
    public String key_sleft;
    public String key_smessage;
    public String key_smove;
    public String key_snext;
    public String key_soptions;
    public String key_sprevious;
    public String key_sprint;
    public String key_sredo;
    public String key_sreplace;
    public String key_sright;
    public String key_srsume;
    public String key_ssave;
    public String key_ssuspend;
    public String key_sundo;
    /**
     * req_for_input (s[215]) sits between two runs of keys but is not a key: getNames goes from
     * 214 straight to 216.
     */
    public String req_for_input;
    /**
     * key_f11 to key_f63 are s[216] to s[268], one index each in numeric order, and getNames gives
     * them 0423 to 0507 in the same order, key_f11's 0423 following key_f10's 0422.
     */
    public String key_f11;
    public String key_f12;
    public String key_f13;
    public String key_f14;
    public String key_f15;
    public String key_f16;
    public String key_f17;
    public String key_f18;
    public String key_f19;
    public String key_f20;
    public String key_f21;
    public String key_f22;
    public String key_f23;
    public String key_f24;
    public String key_f25;
    public String key_f26;
    public String key_f27;
    public String key_f28;
    public String key_f29;
    public String key_f30;
    public String key_f31;
    public String key_f32;
    public String key_f33;
    public String key_f34;
    public String key_f35;
    public String key_f36;
    public String key_f37;
    public String key_f38;
    public String key_f39;
    public String key_f40;
    public String key_f41;
    public String key_f42;
    public String key_f43;
    public String key_f44;
    public String key_f45;
    public String key_f46;
    public String key_f47;
    public String key_f48;
    public String key_f49;
    public String key_f50;
    public String key_f51;
    public String key_f52;
    public String key_f53;
    public String key_f54;
    public String key_f55;
    public String key_f56;
    public String key_f57;
    public String key_f58;
    public String key_f59;
    public String key_f60;
    public String key_f61;
    public String key_f62;
    public String key_f63;
    public String clr_bol;
    public String clear_margins;
    public String set_left_margin;
    public String set_right_margin;
    public String label_format;
    public String set_clock;
    public String display_clock;
    public String remove_clock;
    public String create_window;
    public String goto_window;
    public String hangup;
    public String dial_phone;
    public String quick_dial;
    public String tone;
    public String pulse;
    public String flash_hook;
    public String fixed_pause;
    public String wait_tone;
    public String user0;
    public String user1;
    public String user2;
    public String user3;
    public String user4;
    public String user5;
    public String user6;
    public String user7;
    public String user8;
    public String user9;
    /**
     * orig_pair (s[297]) and orig_colors (s[298]) restore default colors;
     * set_foreground/set_background (s[302], s[303]) and set_a_foreground/set_a_background
     * (s[359], s[360]) are two separate pairs, and an entry may fill either pair, both or neither.
     */
    public String orig_pair;
    public String orig_colors;
    public String initialize_color;
    public String initialize_pair;
    public String set_color_pair;
    public String set_foreground;
    public String set_background;
    public String change_char_pitch;
    public String change_line_pitch;
    public String change_res_horz;
    public String change_res_vert;
    public String define_char;
    public String enter_doublewide_mode;
    public String enter_draft_quality;
    public String enter_italics_mode;
    public String enter_leftward_mode;
    public String enter_micro_mode;
    public String enter_near_letter_quality;
    public String enter_normal_quality;
    public String enter_shadow_mode;
    public String enter_subscript_mode;
    public String enter_superscript_mode;
    public String enter_upward_mode;
    public String exit_doublewide_mode;
    public String exit_italics_mode;
    public String exit_leftward_mode;
    public String exit_micro_mode;
    public String exit_shadow_mode;
    public String exit_subscript_mode;
    public String exit_superscript_mode;
    public String exit_upward_mode;
    public String micro_column_address;
    public String micro_down;
    public String micro_left;
    public String micro_right;
    public String micro_row_address;
    public String micro_up;
    public String order_of_pins;
    public String parm_down_micro;
    public String parm_left_micro;
    public String parm_right_micro;
    public String parm_up_micro;
    public String select_char_set;
    public String set_bottom_margin;
    public String set_bottom_margin_parm;
    public String set_left_margin_parm;
    public String set_right_margin_parm;
    public String set_top_margin;
    public String set_top_margin_parm;
    public String start_bit_image;
    public String start_char_set_def;
    public String stop_bit_image;
    public String stop_char_set_def;
    public String subscript_characters;
    public String superscript_characters;
    public String these_cause_cr;
    public String zero_motion;
    public String char_set_names;
    /**
     * key_mouse (s[355]) is the last key capability and the only one after key_f63 in getNames,
     * where it gets 0631.
     */
    public String key_mouse;
    public String mouse_info;
    public String req_mouse_pos;
    public String get_mouse;
    public String set_a_foreground;
    public String set_a_background;
    public String pkey_plab;
    public String device_type;
    public String code_set_init;
    public String set0_des_seq;
    public String set1_des_seq;
    public String set2_des_seq;
    public String set3_des_seq;
    public String set_lr_margin;
    public String set_tb_margin;
    public String bit_image_repeat;
    public String bit_image_newline;
    public String bit_image_carriage_return;
    public String color_names;
    public String define_bit_image_region;
    public String end_bit_image_region;
    public String set_color_band;
    public String set_page_length;
    public String display_pc_char;
    public String enter_pc_charset_mode;
    public String exit_pc_charset_mode;
    public String enter_scancode_mode;
    public String exit_scancode_mode;
    public String pc_term_options;
    public String scancode_escape;
    public String alt_scancode_esc;
    public String enter_horizontal_hl_mode;
    public String enter_left_hl_mode;
    public String enter_low_hl_mode;
    public String enter_right_hl_mode;
    public String enter_top_hl_mode;
    /**
     * Last string field, s[391]. A further string capability needs a new field, an assignment in
     * the constructor and an entry at the same position in each of getStrNames, getStrCodes and
     * getStrFNames.
     */
    public String enter_vertical_hl_mode;

    /** The capabilities of the terminal that is current in term. */
    public caps(terminfo term) {
        // The three arrays are read from term.cur_term.type only here; if term.cur_term is later
        // replaced, an existing caps keeps the old values. Each array must be longer than the
        // highest index read below (36, 32 and 391), or the constructor fails with
        // ArrayIndexOutOfBoundsException.
        boolean[] b = term.cur_term.type.Booleans;
        short[] n = term.cur_term.type.Numbers;
        // The string fields take the same String objects as s; since a String cannot change, later
        // writes into s leave these fields as they were.
        String[] s = term.cur_term.type.Strings;
        // Each boolean field takes the element whose index is its position among the booleans, the
        // same position its name has in getBoolFNames: b[0] here and getBoolFNames()[0] are both
        // auto_left_margin.
        auto_left_margin = b[0];
        auto_right_margin = b[1];
        no_esc_ctlc = b[2];
        ceol_standout_glitch = b[3];
        eat_newline_glitch = b[4];
        erase_overstrike = b[5];
        generic_type = b[6];
        hard_copy = b[7];
        has_meta_key = b[8];
        has_status_line = b[9];
        insert_null_glitch = b[10];
        memory_above = b[11];
        memory_below = b[12];
        move_insert_mode = b[13];
        move_standout_mode = b[14];
        over_strike = b[15];
        status_line_esc_ok = b[16];
        dest_tabs_magic_smso = b[17];
        tilde_glitch = b[18];
        transparent_underline = b[19];
        xon_xoff = b[20];
        needs_xon_xoff = b[21];
        prtr_silent = b[22];
        hard_cursor = b[23];
        non_rev_rmcup = b[24];
        no_pad_char = b[25];
        non_dest_scroll_region = b[26];
        can_change = b[27];
        back_color_erase = b[28];
        hue_lightness_saturation = b[29];
        col_addr_glitch = b[30];
        cr_cancels_micro_mode = b[31];
        has_print_wheel = b[32];
        row_addr_glitch = b[33];
        semi_auto_right_margin = b[34];
        cpi_changes_res = b[35];
        lpi_changes_res = b[36];
        // Numbers start again at index 0; columns = n[0] matches getNumFNames()[0] and
        // getNumNames()[0], "cols".
        columns = n[0];
        init_tabs = n[1];
        lines = n[2];
        lines_of_memory = n[3];
        magic_cookie_glitch = n[4];
        padding_baud_rate = n[5];
        virtual_terminal = n[6];
        width_status_line = n[7];
        num_labels = n[8];
        label_height = n[9];
        label_width = n[10];
        max_attributes = n[11];
        maximum_windows = n[12];
        // max_colors is n[13]; a -1 stored there is copied as it is, with no default put in its
        // place.
        max_colors = n[13];
        max_pairs = n[14];
        no_color_video = n[15];
        buffer_capacity = n[16];
        dot_vert_spacing = n[17];
        dot_horz_spacing = n[18];
        max_micro_address = n[19];
        max_micro_jump = n[20];
        micro_col_size = n[21];
        micro_line_size = n[22];
        number_of_pins = n[23];
        output_res_char = n[24];
        output_res_line = n[25];
        output_res_horz_inch = n[26];
        output_res_vert_inch = n[27];
        print_rate = n[28];
        wide_char_size = n[29];
        buttons = n[30];
        bit_image_entwining = n[31];
        bit_image_type = n[32];
        // Strings start again at index 0; each index here must agree with the position of the same
        // name in the three string tables, because getNames refers to strings only by index.
        back_tab = s[0];
        bell = s[1];
        carriage_return = s[2];
        change_scroll_region = s[3];
        clear_all_tabs = s[4];
        clear_screen = s[5];
        clr_eol = s[6];
        clr_eos = s[7];
        column_address = s[8];
        command_character = s[9];
        cursor_address = s[10];
        cursor_down = s[11];
        cursor_home = s[12];
        cursor_invisible = s[13];
        cursor_left = s[14];
        cursor_mem_address = s[15];
        cursor_normal = s[16];
        cursor_right = s[17];
        cursor_to_ll = s[18];
        cursor_up = s[19];
        cursor_visible = s[20];
        delete_character = s[21];
        delete_line = s[22];
        dis_status_line = s[23];
        down_half_line = s[24];
        enter_alt_charset_mode = s[25];
        enter_blink_mode = s[26];
        enter_bold_mode = s[27];
        enter_ca_mode = s[28];
        enter_delete_mode = s[29];
        enter_dim_mode = s[30];
        enter_insert_mode = s[31];
        enter_secure_mode = s[32];
        enter_protected_mode = s[33];
        enter_reverse_mode = s[34];
        enter_standout_mode = s[35];
        enter_underline_mode = s[36];
        erase_chars = s[37];
        exit_alt_charset_mode = s[38];
        exit_attribute_mode = s[39];
        exit_ca_mode = s[40];
        exit_delete_mode = s[41];
        exit_insert_mode = s[42];
        exit_standout_mode = s[43];
        exit_underline_mode = s[44];
        flash_screen = s[45];
        form_feed = s[46];
        from_status_line = s[47];
        init_1string = s[48];
        init_2string = s[49];
        init_3string = s[50];
        init_file = s[51];
        insert_character = s[52];
        insert_line = s[53];
        insert_padding = s[54];
        // Index 55 here is the 55 that getNames pairs with 0407; moving a key string to another
        // index means changing its pair in getNames as well, or the code would be paired with a
        // different capability.
        key_backspace = s[55];
        key_catab = s[56];
        key_clear = s[57];
        key_ctab = s[58];
        key_dc = s[59];
        key_dl = s[60];
        key_down = s[61];
        key_eic = s[62];
        key_eol = s[63];
        key_eos = s[64];
        key_f0 = s[65];
        key_f1 = s[66];
        // key_f10 is read from s[67], between key_f1 and key_f2, following the compiled order
        // rather than the number in its name.
        key_f10 = s[67];
        key_f2 = s[68];
        key_f3 = s[69];
        key_f4 = s[70];
        key_f5 = s[71];
        key_f6 = s[72];
        key_f7 = s[73];
        key_f8 = s[74];
        key_f9 = s[75];
        key_home = s[76];
        key_ic = s[77];
        key_il = s[78];
        key_left = s[79];
        key_ll = s[80];
        key_npage = s[81];
        key_ppage = s[82];
        key_right = s[83];
        key_sf = s[84];
        key_sr = s[85];
        key_stab = s[86];
        key_up = s[87];
        keypad_local = s[88];
        keypad_xmit = s[89];
        lab_f0 = s[90];
        lab_f1 = s[91];
        lab_f10 = s[92];
        lab_f2 = s[93];
        lab_f3 = s[94];
        lab_f4 = s[95];
        lab_f5 = s[96];
        lab_f6 = s[97];
        lab_f7 = s[98];
        lab_f8 = s[99];
        lab_f9 = s[100];
        meta_off = s[101];
        meta_on = s[102];
        newline = s[103];
        pad_char = s[104];
        parm_dch = s[105];
        parm_delete_line = s[106];
        parm_down_cursor = s[107];
        parm_ich = s[108];
        parm_index = s[109];
        parm_insert_line = s[110];
        parm_left_cursor = s[111];
        parm_right_cursor = s[112];
        parm_rindex = s[113];
        parm_up_cursor = s[114];
        pkey_key = s[115];
        pkey_local = s[116];
        pkey_xmit = s[117];
        print_screen = s[118];
        prtr_off = s[119];
        prtr_on = s[120];
        repeat_char = s[121];
        reset_1string = s[122];
        reset_2string = s[123];
        reset_3string = s[124];
        reset_file = s[125];
        restore_cursor = s[126];
        row_address = s[127];
        save_cursor = s[128];
        scroll_forward = s[129];
        scroll_reverse = s[130];
        set_attributes = s[131];
        set_tab = s[132];
        set_window = s[133];
        tab = s[134];
        to_status_line = s[135];
        underline_char = s[136];
        up_half_line = s[137];
        init_prog = s[138];
        key_a1 = s[139];
        key_a3 = s[140];
        key_b2 = s[141];
        key_c1 = s[142];
        key_c3 = s[143];
        prtr_non = s[144];
        char_padding = s[145];
        // acs_chars is s[146], read apart from the alternate-charset mode strings at s[25] and
        // s[38].
        acs_chars = s[146];
        plab_norm = s[147];
        key_btab = s[148];
        enter_xon_mode = s[149];
        exit_xon_mode = s[150];
        enter_am_mode = s[151];
        exit_am_mode = s[152];
        xon_character = s[153];
        xoff_character = s[154];
        ena_acs = s[155];
        label_on = s[156];
        label_off = s[157];
        key_beg = s[158];
        key_cancel = s[159];
        key_close = s[160];
        key_command = s[161];
        key_copy = s[162];
        key_create = s[163];
        key_end = s[164];
        // key_enter = s[165]; its pair in getNames is { 165, 0527 }.
        key_enter = s[165];
        key_exit = s[166];
        key_find = s[167];
        key_help = s[168];
        key_mark = s[169];
        key_message = s[170];
        key_move = s[171];
        key_next = s[172];
        key_open = s[173];
        key_options = s[174];
        key_previous = s[175];
        key_print = s[176];
        key_redo = s[177];
        key_reference = s[178];
        key_refresh = s[179];
        key_replace = s[180];
        key_restart = s[181];
        key_resume = s[182];
        key_save = s[183];
        key_suspend = s[184];
        key_undo = s[185];
        key_sbeg = s[186];
        key_scancel = s[187];
        key_scommand = s[188];
        key_scopy = s[189];
        key_screate = s[190];
        key_sdc = s[191];
        key_sdl = s[192];
        key_select = s[193];
        key_send = s[194];
        key_seol = s[195];
        key_sexit = s[196];
        key_sfind = s[197];
        key_shelp = s[198];
        key_shome = s[199];
        key_sic = s[200];
        key_sleft = s[201];
        key_smessage = s[202];
        key_smove = s[203];
        key_snext = s[204];
        key_soptions = s[205];
        key_sprevious = s[206];
        key_sprint = s[207];
        key_sredo = s[208];
        key_sreplace = s[209];
        key_sright = s[210];
        key_srsume = s[211];
        key_ssave = s[212];
        key_ssuspend = s[213];
        key_sundo = s[214];
        req_for_input = s[215];
        // key_f11 = s[216] restarts the function keys after req_for_input at s[215]; s[216] to
        // s[268] hold key_f11 to key_f63 in order with no gap.
        key_f11 = s[216];
        key_f12 = s[217];
        key_f13 = s[218];
        key_f14 = s[219];
        key_f15 = s[220];
        key_f16 = s[221];
        key_f17 = s[222];
        key_f18 = s[223];
        key_f19 = s[224];
        key_f20 = s[225];
        key_f21 = s[226];
        key_f22 = s[227];
        key_f23 = s[228];
        key_f24 = s[229];
        key_f25 = s[230];
        key_f26 = s[231];
        key_f27 = s[232];
        key_f28 = s[233];
        key_f29 = s[234];
        key_f30 = s[235];
        key_f31 = s[236];
        key_f32 = s[237];
        key_f33 = s[238];
        key_f34 = s[239];
        key_f35 = s[240];
        key_f36 = s[241];
        key_f37 = s[242];
        key_f38 = s[243];
        key_f39 = s[244];
        key_f40 = s[245];
        key_f41 = s[246];
        key_f42 = s[247];
        key_f43 = s[248];
        key_f44 = s[249];
        key_f45 = s[250];
        key_f46 = s[251];
        key_f47 = s[252];
        key_f48 = s[253];
        key_f49 = s[254];
        key_f50 = s[255];
        key_f51 = s[256];
        key_f52 = s[257];
        key_f53 = s[258];
        key_f54 = s[259];
        key_f55 = s[260];
        key_f56 = s[261];
        key_f57 = s[262];
        key_f58 = s[263];
        key_f59 = s[264];
        key_f60 = s[265];
        key_f61 = s[266];
        key_f62 = s[267];
        key_f63 = s[268];
        clr_bol = s[269];
        clear_margins = s[270];
        set_left_margin = s[271];
        set_right_margin = s[272];
        label_format = s[273];
        set_clock = s[274];
        display_clock = s[275];
        remove_clock = s[276];
        create_window = s[277];
        goto_window = s[278];
        hangup = s[279];
        dial_phone = s[280];
        quick_dial = s[281];
        tone = s[282];
        pulse = s[283];
        flash_hook = s[284];
        fixed_pause = s[285];
        wait_tone = s[286];
        user0 = s[287];
        user1 = s[288];
        user2 = s[289];
        user3 = s[290];
        user4 = s[291];
        user5 = s[292];
        user6 = s[293];
        user7 = s[294];
        user8 = s[295];
        user9 = s[296];
        orig_pair = s[297];
        orig_colors = s[298];
        initialize_color = s[299];
        initialize_pair = s[300];
        set_color_pair = s[301];
        // set_foreground and set_background are read from s[302] and s[303], far from
        // set_a_foreground and set_a_background at s[359] and s[360].
        set_foreground = s[302];
        set_background = s[303];
        change_char_pitch = s[304];
        change_line_pitch = s[305];
        change_res_horz = s[306];
        change_res_vert = s[307];
        define_char = s[308];
        enter_doublewide_mode = s[309];
        enter_draft_quality = s[310];
        enter_italics_mode = s[311];
        enter_leftward_mode = s[312];
        enter_micro_mode = s[313];
        enter_near_letter_quality = s[314];
        enter_normal_quality = s[315];
        enter_shadow_mode = s[316];
        enter_subscript_mode = s[317];
        enter_superscript_mode = s[318];
        enter_upward_mode = s[319];
        exit_doublewide_mode = s[320];
        exit_italics_mode = s[321];
        exit_leftward_mode = s[322];
        exit_micro_mode = s[323];
        exit_shadow_mode = s[324];
        exit_subscript_mode = s[325];
        exit_superscript_mode = s[326];
        exit_upward_mode = s[327];
        micro_column_address = s[328];
        micro_down = s[329];
        micro_left = s[330];
        micro_right = s[331];
        micro_row_address = s[332];
        micro_up = s[333];
        order_of_pins = s[334];
        parm_down_micro = s[335];
        parm_left_micro = s[336];
        parm_right_micro = s[337];
        parm_up_micro = s[338];
        select_char_set = s[339];
        set_bottom_margin = s[340];
        set_bottom_margin_parm = s[341];
        set_left_margin_parm = s[342];
        set_right_margin_parm = s[343];
        set_top_margin = s[344];
        set_top_margin_parm = s[345];
        start_bit_image = s[346];
        start_char_set_def = s[347];
        stop_bit_image = s[348];
        stop_char_set_def = s[349];
        subscript_characters = s[350];
        superscript_characters = s[351];
        these_cause_cr = s[352];
        zero_motion = s[353];
        char_set_names = s[354];
        // key_mouse = s[355] is the string index that getNames pairs last, with 0631.
        key_mouse = s[355];
        mouse_info = s[356];
        req_mouse_pos = s[357];
        get_mouse = s[358];
        set_a_foreground = s[359];
        set_a_background = s[360];
        pkey_plab = s[361];
        device_type = s[362];
        code_set_init = s[363];
        set0_des_seq = s[364];
        set1_des_seq = s[365];
        set2_des_seq = s[366];
        set3_des_seq = s[367];
        set_lr_margin = s[368];
        set_tb_margin = s[369];
        bit_image_repeat = s[370];
        bit_image_newline = s[371];
        bit_image_carriage_return = s[372];
        color_names = s[373];
        define_bit_image_region = s[374];
        end_bit_image_region = s[375];
        set_color_band = s[376];
        set_page_length = s[377];
        display_pc_char = s[378];
        enter_pc_charset_mode = s[379];
        exit_pc_charset_mode = s[380];
        enter_scancode_mode = s[381];
        exit_scancode_mode = s[382];
        pc_term_options = s[383];
        scancode_escape = s[384];
        alt_scancode_esc = s[385];
        enter_horizontal_hl_mode = s[386];
        enter_left_hl_mode = s[387];
        enter_low_hl_mode = s[388];
        enter_right_hl_mode = s[389];
        enter_top_hl_mode = s[390];
        // enter_vertical_hl_mode = s[391] is the highest index read, so a Strings array of 392
        // entries is the least this constructor accepts.
        enter_vertical_hl_mode = s[391];
    }

    /**
     * Short terminfo names of the booleans, position i naming the capability read from b[i]; for
     * example "am" at position 1 names auto_right_margin. A new array is built on each call, so a
     * caller may change or keep the result without affecting other callers.
     */
    public static String[] getBoolNames() {
        return new String[] {
            "bw", "am", "xsb", "xhp", "xenl", "eo", "gn", "hc",
            "km", "hs", "in", "da", "db", "mir", "msgr", "os",
            "eslok", "xt", "hz", "ul", "xon", "nxon", "mc5i", "chts",
            "nrrmc", "npc", "ndscr", "ccc", "bce", "hls", "xhpa", "crxm",
            "daisy", "xvpa", "sam", "cpix", "lpix",
        };
    }

    /**
     * Two-character termcap codes of the same booleans, in the same order; a code is not always
     * the short name, for example position 2 is "xb" here and "xsb" in getBoolNames, so match a
     * capability across the tables by position, not by text.
     */
    public static String[] getBoolCodes() {
        return new String[] {
            "bw", "am", "xb", "xs", "xn", "eo", "gn", "hc",
            "km", "hs", "in", "da", "db", "mi", "ms", "os",
            "es", "xt", "hz", "ul", "xo", "nx", "5i", "HC",
            "NR", "NP", "ND", "cc", "ut", "hl", "YA", "YB",
            "YC", "YD", "YE", "YF", "YG",
        };
    }

    /**
     * Full names of the booleans, each equal to the name of the field set from the same index;
     * position 36 is "lpi_changes_res" for b[36].
     */
    public static String[] getBoolFNames() {
        return new String[] {
            "auto_left_margin", "auto_right_margin", "no_esc_ctlc", "ceol_standout_glitch", "eat_newline_glitch", "erase_overstrike", "generic_type", "hard_copy",
            "has_meta_key", "has_status_line", "insert_null_glitch", "memory_above", "memory_below", "move_insert_mode", "move_standout_mode", "over_strike",
            "status_line_esc_ok", "dest_tabs_magic_smso", "tilde_glitch", "transparent_underline", "xon_xoff", "needs_xon_xoff", "prtr_silent", "hard_cursor",
            "non_rev_rmcup", "no_pad_char", "non_dest_scroll_region", "can_change", "back_color_erase", "hue_lightness_saturation", "col_addr_glitch", "cr_cancels_micro_mode",
            "has_print_wheel", "row_addr_glitch", "semi_auto_right_margin", "cpi_changes_res", "lpi_changes_res",
        };
    }

    /**
     * Short names of the numbers in Numbers-array order; "cols" at 0 and "lines" at 2 name the
     * fields columns and lines.
     */
    public static String[] getNumNames() {
        return new String[] {
            "cols", "it", "lines", "lm", "xmc", "pb", "vt", "wsl",
            "nlab", "lh", "lw", "ma", "wnum", "colors", "pairs", "ncv",
            "bufsz", "spinv", "spinh", "maddr", "mjump", "mcs", "mls", "npins",
            "orc", "orl", "orhi", "orvi", "cps", "widcs", "btns", "bitwin",
            "bitype",
        };
    }

    /**
     * Termcap codes of the numbers, parallel to getNumNames: "co" for cols at 0 and "li" for lines
     * at 2.
     */
    public static String[] getNumCodes() {
        return new String[] {
            "co", "it", "li", "lm", "sg", "pb", "vt", "ws",
            "Nl", "lh", "lw", "ma", "MW", "Co", "pa", "NC",
            "Ya", "Yb", "Yc", "Yd", "Ye", "Yf", "Yg", "Yh",
            "Yi", "Yj", "Yk", "Yl", "Ym", "Yn", "BT", "Yo",
            "Yp",
        };
    }

    /**
     * Full names of the numbers, equal to the field names in constructor order; position 32 is
     * "bit_image_type" for n[32].
     */
    public static String[] getNumFNames() {
        return new String[] {
            "columns", "init_tabs", "lines", "lines_of_memory", "magic_cookie_glitch", "padding_baud_rate", "virtual_terminal", "width_status_line",
            "num_labels", "label_height", "label_width", "max_attributes", "maximum_windows", "max_colors", "max_pairs", "no_color_video",
            "buffer_capacity", "dot_vert_spacing", "dot_horz_spacing", "max_micro_address", "max_micro_jump", "micro_col_size", "micro_line_size", "number_of_pins",
            "output_res_char", "output_res_line", "output_res_horz_inch", "output_res_vert_inch", "print_rate", "wide_char_size", "buttons", "bit_image_entwining",
            "bit_image_type",
        };
    }

    /**
     * Short names of the strings, position i naming the capability read from s[i]: "cup" at 10 for
     * cursor_address and "kbs" at 55 for key_backspace, the first index in getNames. The table
     * needs one entry per string field, in constructor order, for the positions to line up.
     */
    public static String[] getStrNames() {
        return new String[] {
            "cbt", "bel", "cr", "csr", "tbc", "clear", "el", "ed",
            "hpa", "cmdch", "cup", "cud1", "home", "civis", "cub1", "mrcup",
            "cnorm", "cuf1", "ll", "cuu1", "cvvis", "dch1", "dl1", "dsl",
            "hd", "smacs", "blink", "bold", "smcup", "smdc", "dim", "smir",
            "invis", "prot", "rev", "smso", "smul", "ech", "rmacs", "sgr0",
            "rmcup", "rmdc", "rmir", "rmso", "rmul", "flash", "ff", "fsl",
            "is1", "is2", "is3", "if", "ich1", "il1", "ip", "kbs",
            "ktbc", "kclr", "kctab", "kdch1", "kdl1", "kcud1", "krmir", "kel",
            "ked", "kf0", "kf1", "kf10", "kf2", "kf3", "kf4", "kf5",
            "kf6", "kf7", "kf8", "kf9", "khome", "kich1", "kil1", "kcub1",
            "kll", "knp", "kpp", "kcuf1", "kind", "kri", "khts", "kcuu1",
            "rmkx", "smkx", "lf0", "lf1", "lf10", "lf2", "lf3", "lf4",
            "lf5", "lf6", "lf7", "lf8", "lf9", "rmm", "smm", "nel",
            "pad", "dch", "dl", "cud", "ich", "indn", "il", "cub",
            "cuf", "rin", "cuu", "pfkey", "pfloc", "pfx", "mc0", "mc4",
            "mc5", "rep", "rs1", "rs2", "rs3", "rf", "rc", "vpa",
            "sc", "ind", "ri", "sgr", "hts", "wind", "ht", "tsl",
            "uc", "hu", "iprog", "ka1", "ka3", "kb2", "kc1", "kc3",
            "mc5p", "rmp", "acsc", "pln", "kcbt", "smxon", "rmxon", "smam",
            "rmam", "xonc", "xoffc", "enacs", "smln", "rmln", "kbeg", "kcan",
            "kclo", "kcmd", "kcpy", "kcrt", "kend", "kent", "kext", "kfnd",
            "khlp", "kmrk", "kmsg", "kmov", "knxt", "kopn", "kopt", "kprv",
            "kprt", "krdo", "kref", "krfr", "krpl", "krst", "kres", "ksav",
            "kspd", "kund", "kBEG", "kCAN", "kCMD", "kCPY", "kCRT", "kDC",
            "kDL", "kslt", "kEND", "kEOL", "kEXT", "kFND", "kHLP", "kHOM",
            "kIC", "kLFT", "kMSG", "kMOV", "kNXT", "kOPT", "kPRV", "kPRT",
            "kRDO", "kRPL", "kRIT", "kRES", "kSAV", "kSPD", "kUND", "rfi",
            "kf11", "kf12", "kf13", "kf14", "kf15", "kf16", "kf17", "kf18",
            "kf19", "kf20", "kf21", "kf22", "kf23", "kf24", "kf25", "kf26",
            "kf27", "kf28", "kf29", "kf30", "kf31", "kf32", "kf33", "kf34",
            "kf35", "kf36", "kf37", "kf38", "kf39", "kf40", "kf41", "kf42",
            "kf43", "kf44", "kf45", "kf46", "kf47", "kf48", "kf49", "kf50",
            "kf51", "kf52", "kf53", "kf54", "kf55", "kf56", "kf57", "kf58",
            "kf59", "kf60", "kf61", "kf62", "kf63", "el1", "mgc", "smgl",
            "smgr", "fln", "sclk", "dclk", "rmclk", "cwin", "wingo", "hup",
            "dial", "qdial", "tone", "pulse", "hook", "pause", "wait", "u0",
            "u1", "u2", "u3", "u4", "u5", "u6", "u7", "u8",
            "u9", "op", "oc", "initc", "initp", "scp", "setf", "setb",
            "cpi", "lpi", "chr", "cvr", "defc", "swidm", "sdrfq", "sitm",
            "slm", "smicm", "snlq", "snrmq", "sshm", "ssubm", "ssupm", "sum",
            "rwidm", "ritm", "rlm", "rmicm", "rshm", "rsubm", "rsupm", "rum",
            "mhpa", "mcud1", "mcub1", "mcuf1", "mvpa", "mcuu1", "porder", "mcud",
            "mcub", "mcuf", "mcuu", "scs", "smgb", "smgbp", "smglp", "smgrp",
            "smgt", "smgtp", "sbim", "scsd", "rbim", "rcsd", "subcs", "supcs",
            "docr", "zerom", "csnm", "kmous", "minfo", "reqmp", "getm", "setaf",
            "setab", "pfxl", "devt", "csin", "s0ds", "s1ds", "s2ds", "s3ds",
            "smglr", "smgtb", "birep", "binel", "bicr", "colornm", "defbi", "endbi",
            "setcolor", "slines", "dispc", "smpch", "rmpch", "smsc", "rmsc", "pctrm",
            "scesc", "scesa", "ehhlm", "elhlm", "elohlm", "erhlm", "ethlm", "evhlm",
        };
    }

    /**
     * Termcap codes of the strings, parallel to getStrNames: "cm" at 10 for cursor_address and
     * "kb" at 55 for key_backspace. A new array is returned on each call, as with the other
     * tables.
     */
    public static String[] getStrCodes() {
        return new String[] {
            "bt", "bl", "cr", "cs", "ct", "cl", "ce", "cd",
            "ch", "CC", "cm", "do", "ho", "vi", "le", "CM",
            "ve", "nd", "ll", "up", "vs", "dc", "dl", "ds",
            "hd", "as", "mb", "md", "ti", "dm", "mh", "im",
            "mk", "mp", "mr", "so", "us", "ec", "ae", "me",
            "te", "ed", "ei", "se", "ue", "vb", "ff", "fs",
            "i1", "is", "i3", "if", "ic", "al", "ip", "kb",
            "ka", "kC", "kt", "kD", "kL", "kd", "kM", "kE",
            "kS", "k0", "k1", "k;", "k2", "k3", "k4", "k5",
            "k6", "k7", "k8", "k9", "kh", "kI", "kA", "kl",
            "kH", "kN", "kP", "kr", "kF", "kR", "kT", "ku",
            "ke", "ks", "l0", "l1", "la", "l2", "l3", "l4",
            "l5", "l6", "l7", "l8", "l9", "mo", "mm", "nw",
            "pc", "DC", "DL", "DO", "IC", "SF", "AL", "LE",
            "RI", "SR", "UP", "pk", "pl", "px", "ps", "pf",
            "po", "rp", "r1", "r2", "r3", "rf", "rc", "cv",
            "sc", "sf", "sr", "sa", "st", "wi", "ta", "ts",
            "uc", "hu", "iP", "K1", "K3", "K2", "K4", "K5",
            "pO", "rP", "ac", "pn", "kB", "SX", "RX", "SA",
            "RA", "XN", "XF", "eA", "LO", "LF", "@1", "@2",
            "@3", "@4", "@5", "@6", "@7", "@8", "@9", "@0",
            "%1", "%2", "%3", "%4", "%5", "%6", "%7", "%8",
            "%9", "%0", "&1", "&2", "&3", "&4", "&5", "&6",
            "&7", "&8", "&9", "&0", "*1", "*2", "*3", "*4",
            "*5", "*6", "*7", "*8", "*9", "*0", "#1", "#2",
            "#3", "#4", "%a", "%b", "%c", "%d", "%e", "%f",
            "%g", "%h", "%i", "%j", "!1", "!2", "!3", "RF",
            "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8",
            "F9", "FA", "FB", "FC", "FD", "FE", "FF", "FG",
            "FH", "FI", "FJ", "FK", "FL", "FM", "FN", "FO",
            "FP", "FQ", "FR", "FS", "FT", "FU", "FV", "FW",
            "FX", "FY", "FZ", "Fa", "Fb", "Fc", "Fd", "Fe",
            "Ff", "Fg", "Fh", "Fi", "Fj", "Fk", "Fl", "Fm",
            "Fn", "Fo", "Fp", "Fq", "Fr", "cb", "MC", "ML",
            "MR", "Lf", "SC", "DK", "RC", "CW", "WG", "HU",
            "DI", "QD", "TO", "PU", "fh", "PA", "WA", "u0",
            "u1", "u2", "u3", "u4", "u5", "u6", "u7", "u8",
            "u9", "op", "oc", "Ic", "Ip", "sp", "Sf", "Sb",
            "ZA", "ZB", "ZC", "ZD", "ZE", "ZF", "ZG", "ZH",
            "ZI", "ZJ", "ZK", "ZL", "ZM", "ZN", "ZO", "ZP",
            "ZQ", "ZR", "ZS", "ZT", "ZU", "ZV", "ZW", "ZX",
            "ZY", "ZZ", "Za", "Zb", "Zc", "Zd", "Ze", "Zf",
            "Zg", "Zh", "Zi", "Zj", "Zk", "Zl", "Zm", "Zn",
            "Zo", "Zp", "Zq", "Zr", "Zs", "Zt", "Zu", "Zv",
            "Zw", "Zx", "Zy", "Km", "Mi", "RQ", "Gm", "AF",
            "AB", "xl", "dv", "ci", "s0", "s1", "s2", "s3",
            "ML", "MT", "Xy", "Zz", "Yv", "Yw", "Yx", "Yy",
            "Yz", "YZ", "S1", "S2", "S3", "S4", "S5", "S6",
            "S7", "S8", "Xh", "Xl", "Xo", "Xr", "Xt", "Xv",
        };
    }

    /**
     * Full names of the strings, equal to the field names in constructor order; position 55 is
     * "key_backspace", so getStrFNames()[i] gives a readable name for an index i taken from
     * getNames.
     */
    public static String[] getStrFNames() {
        return new String[] {
            "back_tab", "bell", "carriage_return", "change_scroll_region", "clear_all_tabs", "clear_screen", "clr_eol", "clr_eos",
            "column_address", "command_character", "cursor_address", "cursor_down", "cursor_home", "cursor_invisible", "cursor_left", "cursor_mem_address",
            "cursor_normal", "cursor_right", "cursor_to_ll", "cursor_up", "cursor_visible", "delete_character", "delete_line", "dis_status_line",
            "down_half_line", "enter_alt_charset_mode", "enter_blink_mode", "enter_bold_mode", "enter_ca_mode", "enter_delete_mode", "enter_dim_mode", "enter_insert_mode",
            "enter_secure_mode", "enter_protected_mode", "enter_reverse_mode", "enter_standout_mode", "enter_underline_mode", "erase_chars", "exit_alt_charset_mode", "exit_attribute_mode",
            "exit_ca_mode", "exit_delete_mode", "exit_insert_mode", "exit_standout_mode", "exit_underline_mode", "flash_screen", "form_feed", "from_status_line",
            "init_1string", "init_2string", "init_3string", "init_file", "insert_character", "insert_line", "insert_padding", "key_backspace",
            "key_catab", "key_clear", "key_ctab", "key_dc", "key_dl", "key_down", "key_eic", "key_eol",
            "key_eos", "key_f0", "key_f1", "key_f10", "key_f2", "key_f3", "key_f4", "key_f5",
            "key_f6", "key_f7", "key_f8", "key_f9", "key_home", "key_ic", "key_il", "key_left",
            "key_ll", "key_npage", "key_ppage", "key_right", "key_sf", "key_sr", "key_stab", "key_up",
            "keypad_local", "keypad_xmit", "lab_f0", "lab_f1", "lab_f10", "lab_f2", "lab_f3", "lab_f4",
            "lab_f5", "lab_f6", "lab_f7", "lab_f8", "lab_f9", "meta_off", "meta_on", "newline",
            "pad_char", "parm_dch", "parm_delete_line", "parm_down_cursor", "parm_ich", "parm_index", "parm_insert_line", "parm_left_cursor",
            "parm_right_cursor", "parm_rindex", "parm_up_cursor", "pkey_key", "pkey_local", "pkey_xmit", "print_screen", "prtr_off",
            "prtr_on", "repeat_char", "reset_1string", "reset_2string", "reset_3string", "reset_file", "restore_cursor", "row_address",
            "save_cursor", "scroll_forward", "scroll_reverse", "set_attributes", "set_tab", "set_window", "tab", "to_status_line",
            "underline_char", "up_half_line", "init_prog", "key_a1", "key_a3", "key_b2", "key_c1", "key_c3",
            "prtr_non", "char_padding", "acs_chars", "plab_norm", "key_btab", "enter_xon_mode", "exit_xon_mode", "enter_am_mode",
            "exit_am_mode", "xon_character", "xoff_character", "ena_acs", "label_on", "label_off", "key_beg", "key_cancel",
            "key_close", "key_command", "key_copy", "key_create", "key_end", "key_enter", "key_exit", "key_find",
            "key_help", "key_mark", "key_message", "key_move", "key_next", "key_open", "key_options", "key_previous",
            "key_print", "key_redo", "key_reference", "key_refresh", "key_replace", "key_restart", "key_resume", "key_save",
            "key_suspend", "key_undo", "key_sbeg", "key_scancel", "key_scommand", "key_scopy", "key_screate", "key_sdc",
            "key_sdl", "key_select", "key_send", "key_seol", "key_sexit", "key_sfind", "key_shelp", "key_shome",
            "key_sic", "key_sleft", "key_smessage", "key_smove", "key_snext", "key_soptions", "key_sprevious", "key_sprint",
            "key_sredo", "key_sreplace", "key_sright", "key_srsume", "key_ssave", "key_ssuspend", "key_sundo", "req_for_input",
            "key_f11", "key_f12", "key_f13", "key_f14", "key_f15", "key_f16", "key_f17", "key_f18",
            "key_f19", "key_f20", "key_f21", "key_f22", "key_f23", "key_f24", "key_f25", "key_f26",
            "key_f27", "key_f28", "key_f29", "key_f30", "key_f31", "key_f32", "key_f33", "key_f34",
            "key_f35", "key_f36", "key_f37", "key_f38", "key_f39", "key_f40", "key_f41", "key_f42",
            "key_f43", "key_f44", "key_f45", "key_f46", "key_f47", "key_f48", "key_f49", "key_f50",
            "key_f51", "key_f52", "key_f53", "key_f54", "key_f55", "key_f56", "key_f57", "key_f58",
            "key_f59", "key_f60", "key_f61", "key_f62", "key_f63", "clr_bol", "clear_margins", "set_left_margin",
            "set_right_margin", "label_format", "set_clock", "display_clock", "remove_clock", "create_window", "goto_window", "hangup",
            "dial_phone", "quick_dial", "tone", "pulse", "flash_hook", "fixed_pause", "wait_tone", "user0",
            "user1", "user2", "user3", "user4", "user5", "user6", "user7", "user8",
            "user9", "orig_pair", "orig_colors", "initialize_color", "initialize_pair", "set_color_pair", "set_foreground", "set_background",
            "change_char_pitch", "change_line_pitch", "change_res_horz", "change_res_vert", "define_char", "enter_doublewide_mode", "enter_draft_quality", "enter_italics_mode",
            "enter_leftward_mode", "enter_micro_mode", "enter_near_letter_quality", "enter_normal_quality", "enter_shadow_mode", "enter_subscript_mode", "enter_superscript_mode", "enter_upward_mode",
            "exit_doublewide_mode", "exit_italics_mode", "exit_leftward_mode", "exit_micro_mode", "exit_shadow_mode", "exit_subscript_mode", "exit_superscript_mode", "exit_upward_mode",
            "micro_column_address", "micro_down", "micro_left", "micro_right", "micro_row_address", "micro_up", "order_of_pins", "parm_down_micro",
            "parm_left_micro", "parm_right_micro", "parm_up_micro", "select_char_set", "set_bottom_margin", "set_bottom_margin_parm", "set_left_margin_parm", "set_right_margin_parm",
            "set_top_margin", "set_top_margin_parm", "start_bit_image", "start_char_set_def", "stop_bit_image", "stop_char_set_def", "subscript_characters", "superscript_characters",
            "these_cause_cr", "zero_motion", "char_set_names", "key_mouse", "mouse_info", "req_mouse_pos", "get_mouse", "set_a_foreground",
            "set_a_background", "pkey_plab", "device_type", "code_set_init", "set0_des_seq", "set1_des_seq", "set2_des_seq", "set3_des_seq",
            "set_lr_margin", "set_tb_margin", "bit_image_repeat", "bit_image_newline", "bit_image_carriage_return", "color_names", "define_bit_image_region", "end_bit_image_region",
            "set_color_band", "set_page_length", "display_pc_char", "enter_pc_charset_mode", "exit_pc_charset_mode", "enter_scancode_mode", "exit_scancode_mode", "pc_term_options",
            "scancode_escape", "alt_scancode_esc", "enter_horizontal_hl_mode", "enter_left_hl_mode", "enter_low_hl_mode", "enter_right_hl_mode", "enter_top_hl_mode", "enter_vertical_hl_mode",
        };
    }

    /** The key table: each key capability (its index among the strings) with its key code. */
    public static struct_table[] getNames() {
        // Each pair is { string index, key code }: the first number indexes the Strings array and
        // the string name tables, the second is the code reported for that key. The codes are
        // octal literals because of the leading 0, so 0407 is 263 decimal. The pairs are in
        // ascending order of string index, not of code.
        int[][] keys = {
            { 55, 0407 }, { 56, 0526 }, { 57, 0515 }, { 58, 0525 }, { 59, 0512 }, { 60, 0510 },
            { 61, 0402 }, { 62, 0514 }, { 63, 0517 }, { 64, 0516 }, { 65, 0410 }, { 66, 0411 },
            { 67, 0422 }, { 68, 0412 }, { 69, 0413 }, { 70, 0414 }, { 71, 0415 }, { 72, 0416 },
            { 73, 0417 }, { 74, 0420 }, { 75, 0421 }, { 76, 0406 }, { 77, 0513 }, { 78, 0511 },
            { 79, 0404 }, { 80, 0533 }, { 81, 0522 }, { 82, 0523 }, { 83, 0405 }, { 84, 0520 },
            { 85, 0521 }, { 86, 0524 }, { 87, 0403 }, { 139, 0534 }, { 140, 0535 }, { 141, 0536 },
            { 142, 0537 }, { 143, 0540 }, { 148, 0541 }, { 158, 0542 }, { 159, 0543 }, { 160, 0544 },
            { 161, 0545 }, { 162, 0546 }, { 163, 0547 }, { 164, 0550 }, { 165, 0527 }, { 166, 0551 },
            { 167, 0552 }, { 168, 0553 }, { 169, 0554 }, { 170, 0555 }, { 171, 0556 }, { 172, 0557 },
            { 173, 0560 }, { 174, 0561 }, { 175, 0562 }, { 176, 0532 }, { 177, 0563 }, { 178, 0564 },
            { 179, 0565 }, { 180, 0566 }, { 181, 0567 }, { 182, 0570 }, { 183, 0571 }, { 184, 0627 },
            { 185, 0630 }, { 186, 0572 }, { 187, 0573 }, { 188, 0574 }, { 189, 0575 }, { 190, 0576 },
            { 191, 0577 }, { 192, 0600 }, { 193, 0601 }, { 194, 0602 }, { 195, 0603 }, { 196, 0604 },
            { 197, 0605 }, { 198, 0606 }, { 199, 0607 }, { 200, 0610 }, { 201, 0611 }, { 202, 0612 },
            { 203, 0613 }, { 204, 0614 }, { 205, 0615 }, { 206, 0616 }, { 207, 0617 }, { 208, 0620 },
            { 209, 0621 }, { 210, 0622 }, { 211, 0623 }, { 212, 0624 }, { 213, 0625 }, { 214, 0626 },
            { 216, 0423 }, { 217, 0424 }, { 218, 0425 }, { 219, 0426 }, { 220, 0427 }, { 221, 0430 },
            { 222, 0431 }, { 223, 0432 }, { 224, 0433 }, { 225, 0434 }, { 226, 0435 }, { 227, 0436 },
            { 228, 0437 }, { 229, 0440 }, { 230, 0441 }, { 231, 0442 }, { 232, 0443 }, { 233, 0444 },
            { 234, 0445 }, { 235, 0446 }, { 236, 0447 }, { 237, 0450 }, { 238, 0451 }, { 239, 0452 },
            { 240, 0453 }, { 241, 0454 }, { 242, 0455 }, { 243, 0456 }, { 244, 0457 }, { 245, 0460 },
            { 246, 0461 }, { 247, 0462 }, { 248, 0463 }, { 249, 0464 }, { 250, 0465 }, { 251, 0466 },
            { 252, 0467 }, { 253, 0470 }, { 254, 0471 }, { 255, 0472 }, { 256, 0473 }, { 257, 0474 },
            { 258, 0475 }, { 259, 0476 }, { 260, 0477 }, { 261, 0500 }, { 262, 0501 }, { 263, 0502 },
            { 264, 0503 }, { 265, 0504 }, { 266, 0505 }, { 267, 0506 }, { 268, 0507 }, { 355, 0631 },
        };
        // One struct_table per pair, in the same order as keys, so table[i] describes keys[i]; the
        // table is built anew on each call.
        struct_table[] table = new struct_table[keys.length];
        // keys[i][0], the string index, and keys[i][1], the key code, are passed to struct_table
        // in that order.
        for (int i = 0; i < keys.length; i++)
            table[i] = new struct_table(keys[i][0], keys[i][1]);
        // The returned array has 150 entries, one per listed key capability, and no string index
        // appears twice.
        return table;
    }
}
