package com.galrilin.ecodecip;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int brand_logo = 2130968576;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131296256;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131427328;
        public static int extraction_rules = 2131427329;

        private xml() {
        }
    }
}
