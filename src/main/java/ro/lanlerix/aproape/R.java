package ro.lanlerix.aproape;

public final class R {
    private R() {
    }

    public static final class style {
        public static int AppTheme = 0x7f010000;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f020000;

        private xml() {
        }
    }
}
