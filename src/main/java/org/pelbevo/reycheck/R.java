package org.pelbevo.reycheck;

public final class R {
    public static final class color {
        public static final int bg = 0x7f010000;
    }
    public static final class drawable {
        public static final int btn = 0x7f020000;
        public static final int icon = 0x7f020001;
    }
    public static final class style {
        public static final int App = 0x7f030000;
    }
    public static final class xml {
        public static final int admin = 0x7f040000;
    }
}
