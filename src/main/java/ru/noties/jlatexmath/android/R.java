package ru.noties.jlatexmath.android;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static final int jlmv_alignHorizontal  = 0x7f0400f3;
        public static final int jlmv_alignVertical    = 0x7f0400f4;
        public static final int jlmv_background       = 0x7f0400f5;
        public static final int jlmv_latex            = 0x7f0400f6;
        public static final int jlmv_textColor        = 0x7f0400f7;
        public static final int jlmv_textSize         = 0x7f0400f8;
    }

    public static final class id {

        private id() {}

        public static final int center = 0x7f090080;
        public static final int end    = 0x7f0900ad;
        public static final int start  = 0x7f0901a1;
    }

    public static final class styleable {

        private styleable() {}

        public static final int JLatexMathView_jlmv_alignHorizontal = 0;
        public static final int JLatexMathView_jlmv_alignVertical   = 1;
        public static final int JLatexMathView_jlmv_background      = 2;
        public static final int JLatexMathView_jlmv_latex           = 3;
        public static final int JLatexMathView_jlmv_textColor       = 4;
        public static final int JLatexMathView_jlmv_textSize        = 5;

        public static final int[] JLatexMathView = {
                0x7f0400f3,
                0x7f0400f4,
                0x7f0400f5,
                0x7f0400f6,
                0x7f0400f7,
                0x7f0400f8
        };
    }
}
