/*
 * Host stand-in: the messaging app's theme (colour keys and drawables). Plain, one light palette,
 * written from this project's callers.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * One fixed light palette indexed by key, with no theme switching, and getColor gives black for a
 * key outside the table.
 */
public class Theme {

    public interface ResourcesProvider {
        int getColor(int key);
    }

    public static final int key_windowBackgroundWhite = 0;
    public static final int key_windowBackgroundGray = 1;
    public static final int key_windowBackgroundWhiteBlackText = 2;
    public static final int key_windowBackgroundWhiteBlueHeader = 3;
    public static final int key_windowBackgroundWhiteBlueText4 = 4;
    public static final int key_windowBackgroundWhiteHintText = 5;
    public static final int key_windowBackgroundWhiteInputField = 6;
    public static final int key_windowBackgroundWhiteInputFieldActivated = 7;
    public static final int key_windowBackgroundWhiteRedText3 = 8;
    public static final int key_windowBackgroundWhiteValueText = 9;
    public static final int key_dialogBackground = 10;
    public static final int key_dialogTextBlack = 11;
    public static final int key_dialogTextHint = 12;
    public static final int key_listSelector = 13;
    public static final int key_switchTrackChecked = 14;
    public static final int key_text_RedRegular = 15;
    public static final int key_chat_inBubble = 16;
    public static final int key_chat_outBubble = 17;
    public static final int key_chat_messageTextIn = 18;
    public static final int key_chat_messageTextOut = 19;
    public static final int key_chat_messagePanelIcons = 20;
    public static final int key_chat_messagePanelSend = 21;
    public static final int key_actionBarDefault = 22;
    public static final int key_actionBarDefaultTitle = 23;

    private static final int[] colors = {
            0xffffffff, 0xfff0f0f0, 0xff222222, 0xff3a8ad1, 0xff2f7fcc, 0xff8a8a8a, 0xffdbdbdb, 0xff3a8ad1,
            0xffcc2929, 0xff2f7fcc, 0xffffffff, 0xff222222, 0xff8a8a8a, 0x0f000000, 0xff4fa3e0, 0xffd93636,
            0xffffffff, 0xffdcf5c4, 0xff222222, 0xff222222, 0xff7a8a99, 0xff3a8ad1, 0xff527da3, 0xffffffff
    };

    public static int getColor(int key) {
        return key >= 0 && key < colors.length ? colors[key] : Color.BLACK;
    }

    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        return resourcesProvider != null ? resourcesProvider.getColor(key) : getColor(key);
    }

    public static int getColor(String key) {
        try {
            return getColor(Theme.class.getField("key_" + key).getInt(null));
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    public static Drawable createRoundRectDrawable(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    public static Drawable createSelectorDrawable(int color) {
        return createSelectorDrawable(color, 0);
    }

    /**
     * maskType is ignored and a plain pressed-state colour is returned, where the host builds a
     * ripple whose shape depends on maskType.
     */
    public static Drawable createSelectorDrawable(int color, int maskType) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    /**
     * whiteBackground is ignored in this stub.
     */
    public static Drawable getSelectorDrawable(boolean whiteBackground) {
        return createSelectorDrawable(getColor(key_listSelector));
    }
}
