package art.lazying.weblog;

/** Resource identifiers. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_art = 2130968603;
        public static int weblog_brand = 2130968617;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class color {
        public static int icon_background = 2130837519;

        private color() {
        }
    }

    public static final class xml {
        public static int data_extraction = 2131558401;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_WeBlog = 2131427337;

        private style() {
        }
    }
}
