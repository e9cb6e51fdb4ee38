/*
 * Host stand-in: the messaging app's ActionBarMenuItem (an icon button, optionally opening a search
 * field in the bar). Plain, written from this project's callers.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;

/**
 * An icon button that reports each click to its menu and can serve as the action bar's search
 * field. setIsSearchField registers it with the bar, the EditText is built on first use, and
 * toggleSearch shows or hides it through the bar. Hiding clears the text and the keyboard, and
 * text changes reach the listener only while the field is shown.
 */
public class ActionBarMenuItem extends ImageView {

    public static class ActionBarMenuItemSearchListener {
        public void onSearchExpand() {
        }

        public void onSearchCollapse() {
        }

        public void onTextChanged(EditText editText) {
        }
    }

    private final ActionBarMenu parentMenu;
    private boolean isSearchField;
    private boolean searchFieldVisible;
    private EditText searchField;
    private CharSequence searchFieldHint;
    private ActionBarMenuItemSearchListener listener;

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int id, int icon) {
        super(context);
        parentMenu = menu;
        setTag(id);
        setScaleType(ScaleType.CENTER);
        if (icon != 0) {
            setImageResource(icon);
        }
        setOnClickListener(v -> parentMenu.onItemClick(this));
    }

    public ActionBarMenuItem setIsSearchField(boolean value) {
        isSearchField = value;
        if (value) {
            parentMenu.parentActionBar.searchFieldItem = this;
        }
        return this;
    }

    boolean isSearchField() {
        return isSearchField;
    }

    public ActionBarMenuItem setActionBarMenuItemSearchListener(ActionBarMenuItemSearchListener listener) {
        this.listener = listener;
        return this;
    }

    public void setSearchFieldHint(CharSequence hint) {
        searchFieldHint = hint;
        if (searchField != null) {
            searchField.setHint(hint);
        }
    }

    public boolean isSearchFieldVisible2() {
        return searchFieldVisible;
    }

    public EditText getSearchField() {
        if (searchField == null) {
            searchField = new EditText(getContext());
            searchField.setSingleLine(true);
            searchField.setHint(searchFieldHint);
            searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (searchFieldVisible && listener != null) {
                        listener.onTextChanged(searchField);
                    }
                }
            });
        }
        return searchField;
    }

    void toggleSearch(boolean show) {
        if (show == searchFieldVisible) {
            return;
        }
        EditText field = getSearchField();
        searchFieldVisible = show;
        if (show) {
            parentMenu.parentActionBar.showSearchField(field, true);
            if (listener != null) {
                listener.onSearchExpand();
            }
            field.requestFocus();
            AndroidUtilities.showKeyboard(field);
        } else {
            field.setText("");
            parentMenu.parentActionBar.showSearchField(field, false);
            AndroidUtilities.hideKeyboard(field);
            if (listener != null) {
                listener.onSearchCollapse();
            }
        }
    }
}
