package org.garlanix.kotlin;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131165351;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PocketMai = 2131690172;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131820544;
    }
}
