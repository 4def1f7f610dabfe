package ru.taldano.radio;

public final class R {

    private R() {
    }

    public static final class array {
        public static int bitrate_filter = 0x7f030000;

        private array() {
        }
    }

    public static final class color {
        public static int accent = 0x7f060019;
        public static int accent2 = 0x7f06001a;
        public static int accent3 = 0x7f06001b;
        public static int accent_soft = 0x7f06001e;
        public static int bg = 0x7f060025;
        public static int bg_elevated = 0x7f060026;
        public static int bg_soft = 0x7f060027;
        public static int border = 0x7f060028;
        public static int genre_chip_text = 0x7f060065;
        public static int heart = 0x7f060066;
        public static int live = 0x7f060069;
        public static int neon_glow = 0x7f0603a3;
        public static int neon_glow_soft = 0x7f0603a4;
        public static int panel_bottom = 0x7f0603a7;
        public static int panel_top = 0x7f0603a8;
        public static int text = 0x7f0603bd;
        public static int text_muted = 0x7f0603be;
        public static int tile_stroke = 0x7f0603bf;
        public static int tv_action_text = 0x7f0603c2;
        public static int tv_chip_text = 0x7f0603c3;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_card = 0x7f080079;
        public static int bg_card_active = 0x7f08007a;
        public static int bg_chip = 0x7f08007b;
        public static int bg_cover = 0x7f08007c;
        public static int bg_genre_chip = 0x7f08007d;
        public static int bg_ghost_pill = 0x7f08007e;
        public static int bg_live_pill = 0x7f08007f;
        public static int bg_pill_button = 0x7f080080;
        public static int bg_play_button = 0x7f080081;
        public static int bg_play_pill = 0x7f080082;
        public static int bg_player = 0x7f080083;
        public static int bg_round_button = 0x7f080084;
        public static int bg_screen = 0x7f080085;
        public static int bg_tv_action = 0x7f080086;
        public static int bg_tv_app = 0x7f080087;
        public static int bg_tv_card = 0x7f080088;
        public static int bg_tv_card_focus = 0x7f080089;
        public static int bg_tv_chip = 0x7f08008a;
        public static int bg_tv_panel = 0x7f08008b;
        public static int bg_tv_station = 0x7f08008c;
        public static int chip_ripple = 0x7f080095;
        public static int ic_launcher_foreground = 0x7f0800a7;
        public static int tv_banner = 0x7f0800fd;

        private drawable() {
        }
    }

    public static final class id {
        public static int bitrate = 0x7f090060;
        public static int btn_copy = 0x7f090067;
        public static int btn_history = 0x7f090068;
        public static int btn_play = 0x7f090069;
        public static int btn_save = 0x7f09006a;
        public static int btn_saved = 0x7f09006b;
        public static int btn_stop = 0x7f09006c;
        public static int chips_scroll = 0x7f09007a;
        public static int cover = 0x7f09008e;
        public static int cover_box = 0x7f09008f;
        public static int empty = 0x7f0900bb;
        public static int eq = 0x7f0900c1;
        public static int genre_chips = 0x7f0900d7;
        public static int list = 0x7f090101;
        public static int meta = 0x7f09011f;
        public static int name = 0x7f090140;
        public static int now_station = 0x7f090156;
        public static int now_track = 0x7f090157;
        public static int only_working = 0x7f09015a;
        public static int root = 0x7f09018b;
        public static int search = 0x7f090198;
        public static int star = 0x7f0901c1;
        public static int stations_count = 0x7f0901c9;
        public static int tile = 0x7f0901ef;
        public static int tile_text = 0x7f0901f0;
        public static int tv_chips_row1 = 0x7f090205;
        public static int tv_chips_row2 = 0x7f090206;
        public static int tv_clock = 0x7f090207;
        public static int tv_count = 0x7f090208;
        public static int tv_eq = 0x7f090209;
        public static int tv_favorite = 0x7f09020a;
        public static int tv_glow_bg = 0x7f09020b;
        public static int tv_hint = 0x7f09020c;
        public static int tv_item_live = 0x7f09020d;
        public static int tv_item_meta = 0x7f09020e;
        public static int tv_item_monogram = 0x7f09020f;
        public static int tv_item_name = 0x7f090210;
        public static int tv_item_star = 0x7f090211;
        public static int tv_item_tile = 0x7f090212;
        public static int tv_list = 0x7f090213;
        public static int tv_meta = 0x7f090214;
        public static int tv_next = 0x7f090215;
        public static int tv_overlay = 0x7f090216;
        public static int tv_play = 0x7f090217;
        public static int tv_prev = 0x7f090218;
        public static int tv_save = 0x7f090219;
        public static int tv_saved = 0x7f09021a;
        public static int tv_saved_clear = 0x7f09021b;
        public static int tv_saved_close = 0x7f09021c;
        public static int tv_saved_empty = 0x7f09021d;
        public static int tv_saved_list = 0x7f09021e;
        public static int tv_saved_title = 0x7f09021f;
        public static int tv_state = 0x7f090220;
        public static int tv_station = 0x7f090221;
        public static int tv_track = 0x7f090222;
        public static int tv_track_sub = 0x7f090223;
        public static int tv_track_title = 0x7f090224;
        public static int vinyl = 0x7f090232;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int activity_tv = 0x7f0c001d;
        public static int item_station = 0x7f0c0030;
        public static int item_tv_station = 0x7f0c0031;
        public static int item_tv_track = 0x7f0c0032;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int close = 0x7f10002e;
        public static int copy = 0x7f10002f;
        public static int cover_description = 0x7f100030;
        public static int empty_favorites = 0x7f100031;
        public static int empty_list = 0x7f100032;
        public static int error_play = 0x7f100035;
        public static int favorite_added = 0x7f100042;
        public static int favorite_removed = 0x7f100043;
        public static int favorites_only = 0x7f100044;
        public static int history = 0x7f100046;
        public static int history_clear = 0x7f100047;
        public static int history_cleared = 0x7f100048;
        public static int history_empty = 0x7f100049;
        public static int history_title = 0x7f10004a;
        public static int not_playing = 0x7f1000b8;
        public static int only_working = 0x7f1000b9;
        public static int pause = 0x7f1000bf;
        public static int play = 0x7f1000c0;
        public static int save = 0x7f1000c1;
        public static int saved_clear = 0x7f1000c2;
        public static int saved_cleared = 0x7f1000c3;
        public static int saved_empty = 0x7f1000c4;
        public static int saved_title = 0x7f1000c5;
        public static int search_hint = 0x7f1000c6;
        public static int stations_count = 0x7f1000cd;
        public static int stop = 0x7f1000cf;
        public static int track_copied = 0x7f1000d0;
        public static int track_saved = 0x7f1000d1;
        public static int track_saved_already = 0x7f1000d2;
        public static int track_unknown = 0x7f1000d3;
        public static int track_waiting = 0x7f1000d4;
        public static int tracks_button = 0x7f1000d5;
        public static int tv_all = 0x7f1000d6;
        public static int tv_clear = 0x7f1000d7;
        public static int tv_close = 0x7f1000d8;
        public static int tv_favorite = 0x7f1000d9;
        public static int tv_favorites_chip = 0x7f1000da;
        public static int tv_hint = 0x7f1000db;
        public static int tv_last_hint = 0x7f1000dc;
        public static int tv_next = 0x7f1000dd;
        public static int tv_next_station = 0x7f1000de;
        public static int tv_prev = 0x7f1000df;
        public static int tv_saved_empty = 0x7f1000e0;
        public static int tv_saved_title = 0x7f1000e1;
        public static int tv_state_buffering = 0x7f1000e2;
        public static int tv_state_idle = 0x7f1000e3;
        public static int tv_state_paused = 0x7f1000e4;
        public static int tv_state_playing = 0x7f1000e5;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Taldano = 0x7f1102b8;
        public static int Theme_Taldano_Tv = 0x7f1102b9;

        private style() {
        }
    }
}
