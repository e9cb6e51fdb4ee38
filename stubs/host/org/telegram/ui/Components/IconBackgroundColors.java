/*
 * Host stand-in: the messaging app's icon background colour pairs (top and bottom of the
 * gradient behind a settings icon). Plain, written from this project's callers.
 */
package org.telegram.ui.Components;

public class IconBackgroundColors {

    public static final IconBackgroundColors BLUE = new IconBackgroundColors(0xff4fa6f0, 0xff3c86d6);
    public static final IconBackgroundColors BLUE_DEEP = new IconBackgroundColors(0xff5b7bf0, 0xff4360d6);
    public static final IconBackgroundColors CYAN = new IconBackgroundColors(0xff3fc7d9, 0xff2aa6ba);
    public static final IconBackgroundColors GRAY = new IconBackgroundColors(0xff9aa4ad, 0xff7d8791);
    public static final IconBackgroundColors GREEN = new IconBackgroundColors(0xff5ccc62, 0xff43ad4a);
    public static final IconBackgroundColors ORANGE = new IconBackgroundColors(0xfff5a742, 0xffe08a25);
    public static final IconBackgroundColors ORANGE_DEEP = new IconBackgroundColors(0xfff27b3f, 0xffd95e24);
    public static final IconBackgroundColors PURPLE = new IconBackgroundColors(0xffa86ee0, 0xff8c52c7);
    public static final IconBackgroundColors RED = new IconBackgroundColors(0xfff05a5a, 0xffd63f3f);

    public final int top;
    public final int bottom;

    private IconBackgroundColors(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }
}
