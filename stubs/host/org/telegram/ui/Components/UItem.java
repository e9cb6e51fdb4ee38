/*
 * Host stand-in: the messaging app's UItem (one row of a UniversalAdapter list). Plain, written
 * from this project's callers.
 */
package org.telegram.ui.Components;

public class UItem {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_SHADOW = 1;
    public static final int VIEW_TYPE_SPACE = 2;
    public static final int VIEW_TYPE_SETTING = 3;
    public static final int VIEW_TYPE_SEARCH_RESULT = 4;

    public final int viewType;
    public int id;
    public CharSequence text;
    public Object object;
    public int iconResId;
    public int intValue;
    public int backgroundTop;
    public int backgroundBottom;

    public UItem(int viewType) {
        this.viewType = viewType;
    }

    public static UItem asHeader(CharSequence text) {
        UItem item = new UItem(VIEW_TYPE_HEADER);
        item.text = text;
        return item;
    }

    public static UItem asShadow(CharSequence text) {
        UItem item = new UItem(VIEW_TYPE_SHADOW);
        item.text = text;
        return item;
    }

    public static UItem asSpace(int height) {
        UItem item = new UItem(VIEW_TYPE_SPACE);
        item.intValue = height;
        return item;
    }
}
