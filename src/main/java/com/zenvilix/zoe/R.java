package com.zenvilix.zoe;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_gear = 0x7f08006b;
        public static int ic_gear_gb = 0x7f08006c;
        public static int ic_launcher_art = 0x7f08006d;
        public static int ic_stat_zoe = 0x7f08006e;
        public static int ic_tile_audio = 0x7f08006f;
        public static int ic_tile_audio_gb = 0x7f080070;
        public static int ic_tile_camera = 0x7f080071;
        public static int ic_tile_camera_gb = 0x7f080072;
        public static int ic_tile_other = 0x7f080073;
        public static int ic_tile_other_gb = 0x7f080074;
        public static int ic_tile_phone = 0x7f080075;
        public static int ic_tile_phone_gb = 0x7f080076;
        public static int ic_tile_router = 0x7f080077;
        public static int ic_tile_router_gb = 0x7f080078;
        public static int ic_tile_tracker = 0x7f080079;
        public static int ic_tile_tracker_gb = 0x7f08007a;
        public static int ic_tile_unknown = 0x7f08007b;
        public static int ic_tile_unknown_gb = 0x7f08007c;
        public static int ir_sample = 0x7f08007d;
        public static int zoe_screen_bg = 0x7f08008e;
        public static int zoe_screen_bg_marble = 0x7f08008f;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }
}
