package pk.torteno.app;

/**
 * Android resource IDs.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_button = 0x7f07004f;
        public static int bg_dialog = 0x7f070050;
        public static int bg_dot = 0x7f070051;
        public static int bg_glow = 0x7f070052;
        public static int bg_progress = 0x7f070053;
        public static int bg_ring = 0x7f070054;
        public static int bg_splash = 0x7f070055;
        public static int ic_launcher_background = 0x7f07007b;
        public static int ic_launcher_foreground = 0x7f07007c;
        public static int ic_launcher_monochrome = 0x7f07007d;
        public static int ic_logo = 0x7f07007e;
        public static int ic_notify = 0x7f07007f;
        public static int ic_offline = 0x7f070080;
        public static int ic_splash_logo = 0x7f070081;
        private drawable() {}
    }

    public static final class id {
        public static int dot1 = 0x7f080053;
        public static int dot2 = 0x7f080054;
        public static int dot3 = 0x7f080055;
        public static int dots = 0x7f080056;
        public static int glow = 0x7f08005e;
        public static int logo = 0x7f08006f;
        public static int offline = 0x7f08007a;
        public static int offlineIcon = 0x7f08007b;
        public static int progress = 0x7f08007e;
        public static int retry = 0x7f080083;
        public static int ring1 = 0x7f080086;
        public static int ring2 = 0x7f080087;
        public static int root = 0x7f080088;
        public static int splash = 0x7f08009e;
        public static int swipe = 0x7f0800a7;
        public static int tagline = 0x7f0800b6;
        public static int title = 0x7f0800bc;
        public static int version = 0x7f0800c5;
        public static int web = 0x7f0800cb;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class raw {
        public static int oa_delivered = 0x7f0d0001;
        public static int oa_failed = 0x7f0d0002;
        public static int oa_ofd = 0x7f0d0003;
        public static int oa_returned = 0x7f0d0004;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int ch_files = 0x7f0e0024;
        public static int ch_files_desc = 0x7f0e0025;
        public static int ch_parcels = 0x7f0e0026;
        public static int ch_parcels_desc = 0x7f0e0027;
        public static int ch_summary = 0x7f0e0028;
        public static int ch_summary_desc = 0x7f0e0029;
        public static int offline_text = 0x7f0e003d;
        public static int offline_title = 0x7f0e003e;
        public static int retry = 0x7f0e003f;
        public static int tagline = 0x7f0e0042;
        private string() {}
    }

    public static final class style {
        public static int OA_Dialog = 0x7f0f00a8;
        public static int Theme_OrderAudit = 0x7f0f0112;
        public static int Theme_OrderAudit_Start = 0x7f0f0113;
        private style() {}
    }

    public static final class color {
        public static int navy = 0x7f050052;
        public static int navy2 = 0x7f050053;
        public static int brand = 0x7f050023;
        public static int brand_dark = 0x7f050024;
        public static int ok = 0x7f050056;
        public static int warn = 0x7f05006d;
        public static int bad = 0x7f050021;
        public static int ink = 0x7f050044;
        public static int ink2 = 0x7f050045;
        public static int bg = 0x7f050022;
        public static int white = 0x7f05006e;
        private color() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;
        private xml() {}
    }
}
