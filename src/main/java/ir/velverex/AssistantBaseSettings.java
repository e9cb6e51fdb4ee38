/*
 * Base fragment for the Assistant settings screens. createView sets up the action bar, an optional
 * search field and a recycler list, then fills the list through rebuild() and refresh(). rebuild()
 * makes a new list adapter from buildItems() every time and attaches it unless the search field is
 * open. The search listener switches the list between listAdapter and searchAdapter depending on
 * the query. Subclasses share one progress dialog field, a busy flag and helpers for announcements
 * and toasts.
 */
package ir.velverex;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import ir.tordabex.AssistantBridge;
import ir.bellaFen;
import ir.velverex.Adapter.BellaFenListAdapter;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.velverex.Search.BellaFenSearchAdapter;
import ir.velverex.Search.BellaFenSearchHelper;
import ir.velverex.Search.BellaFenSearchItem;
import ir.velverex.Search.BellaFenSearchTarget;

import java.util.Collections;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Shared scaffolding for the Assistant settings sections. Each subclass supplies its item list; this
 * class provides the ActionBar/search/recycler-view lifecycle, list rebuilding and generic
 * progress/toast helpers.
 */
public abstract class AssistantBaseSettings extends BaseFragment implements BellaFenListItem.OnClickListener, BellaFenSearchTarget {
    protected Context context;
    protected RecyclerListView listView;
    protected BellaFenListAdapter listAdapter;
    protected BellaFenSearchAdapter searchAdapter;
    protected ActionBarMenuItem searchItem;
    protected AlertDialog progressDialog;
    protected BellaFenSearchItem initialFocusItem;
    protected boolean busy;

    /** Toolbar title for this section. */
    protected abstract String getScreenTitle();

    /** Current items for the settings list. */
    protected abstract BellaFenListItem[] buildItems();

    /**
     * Subclasses can return false to skip creating the search menu item and searchAdapter.
     */
    protected boolean hasSearch() { return true; }

    protected void refresh() {}

    /**
     * The default is an empty raw list, so search finds nothing unless a subclass overrides this.
     */
    protected List getSearchItems() { return Collections.EMPTY_LIST; }

    @Override
    public void setInitialFocusItem(BellaFenSearchItem item) { initialFocusItem = item; }

    @Override
    public boolean onBackPressed(boolean first) {
        // While the search field is open, back only closes it, and only on the first call. The
        // fragment itself stays open.
        if (actionBar != null && actionBar.isSearchFieldVisible()) {
            if (first) actionBar.closeSearchField();
            return false;
        }
        return super.onBackPressed(first);
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        // Creation reports success only when the bellaFenAccessibility option is set.
        return bellaFen.getOption(bellaFen.bellaFenAccessibility);
    }

    @Override
    public View createView(Context context) {
        this.context = context;
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(getScreenTitle());
        if (AndroidUtilities.isTablet()) actionBar.setOccupyStatusBar(false);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back button. It closes an open search field before it closes the
                // fragment.
                if (id == -1) {
                    if (actionBar.isSearchFieldVisible()) actionBar.closeSearchField();
                    else finishFragment();
                }
            }
        });

        if (hasSearch()) {
            searchItem = actionBar.createMenu().addItem(0, R.drawable.outline_header_search, getResourceProvider()).setIsSearchField(true)
                    .setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                        @Override public void onSearchExpand() {
                            // The search items are reloaded on each expand so they match the
                            // current settings.
                            if (searchAdapter != null) searchAdapter.updateItems(getSearchItems());
                        }

                        @Override public void onSearchCollapse() {
                            // On collapse the query is cleared and the main list is restored. Any
                            // pending focus item is applied once, then dropped.
                            if (searchAdapter != null) searchAdapter.search(null);
                            if (listView != null) listView.setAdapter(listAdapter);
                            if (listAdapter != null) listAdapter.notifyDataSetChanged();
                            if (initialFocusItem != null) {
                                BellaFenSearchHelper.focusItem(listView, buildItems(), initialFocusItem);
                                initialFocusItem = null;
                            }
                        }

                        @Override public void onTextChanged(EditText editText) {
                            String text = editText.getText().toString();
                            if (searchAdapter != null) searchAdapter.search(text);
                            if (!TextUtils.isEmpty(text)) {
                                // Non-empty text shows the search results, and empty text returns
                                // to the main list. The adapter is swapped only when it differs
                                // from the one attached.
                                if (listView != null && listView.getAdapter() != searchAdapter) listView.setAdapter(searchAdapter);
                            } else {
                                if (listView != null && listView.getAdapter() != listAdapter) listView.setAdapter(listAdapter);
                                if (listAdapter != null) listAdapter.notifyDataSetChanged();
                            }
                        }
                    });
            searchItem.setSearchFieldHint(LocaleController.getString(R.string.Search));
            bellaFen.setDescription(searchItem, LocaleController.getString(R.string.Search));
            // searchAdapter exists only when hasSearch() is true, which is why every use checks it
            // for null.
            searchAdapter = new BellaFenSearchAdapter(this, getSearchItems());
        }

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        FrameLayout frameLayout = (FrameLayout) fragmentView;

        listView = new RecyclerListView(context);
        BellaFenListAdapter.applyTelegramStyle(listView);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        actionBar.setAdaptiveBackground(listView);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        // Only taps on search results are handled here and forwarded to the search adapter. Taps
        // on the main list are not handled by this listener.
        listView.setOnItemClickListener((view, position) -> {
            if (listView.getAdapter() == searchAdapter && searchAdapter != null) searchAdapter.onItemClick(position);
        });
        // The action bar is added after the list so it is drawn on top of it.
        frameLayout.addView(actionBar);
        // rebuild() runs only after listView is assigned, because it returns early while listView
        // is null.
        rebuild();
        refresh();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        rebuild();
        refresh();
    }

    @Override
    public void onFragmentDestroy() {
        dismissProgress();
        super.onFragmentDestroy();
    }

    protected void rebuild() {
        // Calls made before createView, such as from onResume or a callback, do nothing.
        if (context == null || listView == null) return;
        BellaFenListItem[] items = buildItems();
        // A new adapter is made on every rebuild, so rows always reflect the current buildItems()
        // output.
        listAdapter = new BellaFenListAdapter(context, items);
        // While search is visible the search adapter stays attached. The new listAdapter is
        // attached when search collapses or the query is cleared.
        if (searchItem == null || !searchItem.isSearchFieldVisible2()) listView.setAdapter(listAdapter);
        if (searchAdapter != null) searchAdapter.updateItems(getSearchItems());
        if (initialFocusItem != null) {
            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
            initialFocusItem = null;
        }
    }

    /**
     * A finished or finishing fragment is treated as dead, so async callbacks can skip UI work.
     */
    protected boolean isDead() { return isFinished || isFinishing(); }

    protected String displayName(String tag) { return AssistantBridge.displayLanguage(tag); }

    // --- generic progress / alert helpers ------------------------------------

    protected void showProgress(String message) {
        if (getParentActivity() == null) return;
        // Any earlier dialog is dismissed first, so at most one progress dialog is held.
        dismissProgress();
        progressDialog = new AlertDialog(getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER);
        progressDialog.show();
        if (message != null) bellaFen.makeAccessibilityAnnouncement(message);
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            try {
                // A failed dismiss is ignored, and the field is still cleared so later calls start
                // fresh.
                progressDialog.dismiss();
            } catch (Exception ignore) {
            }
            progressDialog = null;
        }
    }

    protected void announceAndToast(String message) {
        // A null message does nothing. The announcement is always made, but the toast needs an
        // activity.
        if (message == null) return;
        bellaFen.makeAccessibilityAnnouncement(message);
        if (getParentActivity() != null) Toast.makeText(getParentActivity(), message, Toast.LENGTH_SHORT).show();
    }

    // Reason 5 is silent, 6 means unavailable, 9 means not installed.
    protected void reportFailure(int reason) {
        if (reason == 5) return;
        int resId;
        if (reason == 6) resId = R.string.Unavailable;
        else if (reason == 9) resId = R.string.AssistantNotInstalled;
        else resId = R.string.ErrorOccurred;
        announceAndToast(LocaleController.getString(resId));
    }
}
