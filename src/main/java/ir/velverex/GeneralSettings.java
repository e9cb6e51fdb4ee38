/*
 * Builds a settings screen whose rows are BellaFenListItem objects held in one array and shown
 * through BellaFenListAdapter in a RecyclerListView. An action-bar search field swaps the list
 * over to a BellaFenSearchAdapter while a query is typed. createView fills the fields in a fixed
 * order: action bar, search adapter, row array, list adapter, then the view. The search callbacks
 * and the click listener read those fields afterwards. A search target passed to
 * setInitialFocusItem is scrolled to once, right after the list is first attached or when search
 * collapses, and is then cleared. The emoji language row opens a dialog that saves the chosen
 * index and writes its name back into that row.
 */
package ir.velverex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;

import ir.bellaFen;
import ir.bellaFenEmoji;
import ir.bellaFenLicense;
import ir.velverex.Adapter.BellaFenListAdapter;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.velverex.BellaFenListItems.HeaderListItem;
import ir.velverex.BellaFenListItems.TextCheckListItem;
import ir.velverex.BellaFenListItems.TextSettingsListItem;
import ir.velverex.Search.BellaFenSearchAdapter;
import ir.velverex.Search.BellaFenSearchHelper;
import ir.velverex.Search.BellaFenSearchIndex;
import ir.velverex.Search.BellaFenSearchItem;
import ir.velverex.Search.BellaFenSearchTarget;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.LanguageCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class GeneralSettings extends BaseFragment implements BellaFenListItem.OnClickListener, BellaFenSearchTarget {
    /**
     * Its adapter alternates between listAdapter and searchAdapter. It stays null until createView
     * runs, which is why the search callbacks check it before use.
     */
    private RecyclerListView listView;
    private BellaFenListAdapter listAdapter;
    private BellaFenSearchAdapter searchAdapter;
    private ActionBarMenuItem searchItem;
    /**
     * Rows of the main list. The emoji dialog indexes into this array directly, and
     * BellaFenSearchHelper.focusItem searches it for a focus target.
     */
    private BellaFenListItem[] items;
    /**
     * Pending search result to scroll to. It is used at most once and reset to null the first time
     * the list is attached or search collapses.
     */
    private BellaFenSearchItem initialFocusItem;

    @Override
    public void setInitialFocusItem(BellaFenSearchItem item) {
        // Set before createView, the target is focused as soon as the list is attached. Set
        // afterwards, it waits until the search field next collapses.
        initialFocusItem = item;
    }

    @Override
    public boolean onBackPressed(boolean finishing) {
        // While search is open, back closes the search field instead of leaving the screen, and
        // false keeps the fragment. The field is only closed when finishing is true, so a
        // non-final back check leaves it open.
        if (actionBar != null && actionBar.isSearchFieldVisible()) {
            if (finishing) {
                actionBar.closeSearchField();
            }
            return false;
        }
        return super.onBackPressed(finishing);
    }

    @Override
    public boolean onFragmentCreate() {
        // Returns true so the fragment can be shown. All rows are built later, in createView.
        super.onFragmentCreate();
        return true;
    }

    @Override
    public View createView(final Context context) {

        // The action bar is configured first because the search item below is added to this bar's
        // menu.
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(bellaFen.getString(R.string.bellaFen_GeneralSettings));
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back arrow. A first tap closes an open search field, and only a tap
                // with search closed finishes the fragment.
                if (id == -1) {
                    if (actionBar.isSearchFieldVisible()) {
                        actionBar.closeSearchField();
                    } else {
                        finishFragment();
                    }
                }
            }
        });

        searchItem = actionBar.createMenu().addItem(0, R.drawable.outline_header_search, getResourceProvider()).setIsSearchField(true).setActionBarMenuItemSearchListener(
                new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    @Override
                    public void onSearchExpand() {
                        // The search index is fetched again from BellaFenSearchIndex every time
                        // search opens, rather than reusing the list given to the constructor.
                        if (searchAdapter != null) {
                            searchAdapter.updateItems(BellaFenSearchIndex.getGeneralSettingsItems(context, GeneralSettings.this, null));
                        }
                    }

                    @Override
                    public void onSearchCollapse() {
                        // The query is cleared first, then listAdapter is put back and told to
                        // rebind, so the restored rows are not left bound from before search
                        // opened.
                        if (searchAdapter != null) {
                            searchAdapter.search(null);
                        }
                        if (listView != null) {
                            listView.setAdapter(listAdapter);
                        }
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                        // A focus target set while search was open is applied only now, after the
                        // main adapter is back, because focusItem looks the target up among items.
                        if (initialFocusItem != null) {
                            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
                            initialFocusItem = null;
                        }
                    }

                    @Override
                    public void onTextChanged(EditText editText) {
                        // Each text change runs a search. A non-empty query shows searchAdapter
                        // and an empty one returns to listAdapter, which is swapped only when it
                        // is not already set. For example, typing "a" switches to results, and
                        // deleting it switches back and rebinds the main rows.
                        String query = editText.getText().toString();
                        if (searchAdapter != null) {
                            searchAdapter.search(query);
                        }
                        if (!TextUtils.isEmpty(query)) {
                            if (listView != null && listView.getAdapter() != searchAdapter) {
                                listView.setAdapter(searchAdapter);
                            }
                        } else {
                            if (listView != null && listView.getAdapter() != listAdapter) {
                                listView.setAdapter(listAdapter);
                            }
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
        // The hint and the accessibility description both use the localized Search string.
        searchItem.setSearchFieldHint(LocaleController.getString(R.string.Search));
        bellaFen.setDescription(searchItem, LocaleController.getString(R.string.Search));

        // Seeded with the same index that onSearchExpand fetches again on each opening.
        searchAdapter = new BellaFenSearchAdapter(this, BellaFenSearchIndex.getGeneralSettingsItems(context, this, null));

        // Array order is display order. BellaFenSearchHelper.focusItem looks the focus target up
        // in this same array, so a row must stay here to be reachable from search.
        items = new BellaFenListItem[]{
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderAccessibility)),
                new TextCheckListItem(bellaFen.bellaFenAccessibility, LocaleController.getString(R.string.bellaFenAccessibility), LocaleController.getString(R.string.bellaFenAccessibilityInfo)),
                new TextCheckListItem(bellaFen.editTextAccessibility, LocaleController.getString(R.string.editTextAccessibility), LocaleController.getString(R.string.editTextAccessibilityInfo)),
                new TextCheckListItem(bellaFen.selectedCount, LocaleController.getString(R.string.selectedCount)),
                new TextCheckListItem(bellaFen.voipJoined, LocaleController.getString(R.string.voipJoined)),
                new TextCheckListItem(bellaFen.vibrateCheckBox, LocaleController.getString(R.string.vibrateCheckBox)),
                new TextCheckListItem(bellaFen.forceChangeLanguage, LocaleController.getString(R.string.forceChangeLanguage), LocaleController.getString(R.string.forceChangeLanguageInfo), false),
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderDisplay)),
                new TextCheckListItem(bellaFen.disableRender, LocaleController.getString(R.string.disableRender), LocaleController.getString(R.string.disableRenderInfo)),
                new TextCheckListItem(bellaFen.disableRender2, LocaleController.getString(R.string.disableRender2), LocaleController.getString(R.string.disableRender2Info)),
                new TextCheckListItem(bellaFen.exactCount, LocaleController.getString(R.string.exactCount), LocaleController.getString(R.string.exactCountInfo)),
                new TextCheckListItem(bellaFen.shamsiCalender, LocaleController.getString(R.string.shamsiCalender), LocaleController.getString(R.string.shamsiCalenderInfo)),
                new TextCheckListItem(bellaFen.hideGiftButton, LocaleController.getString(R.string.hideGiftButton), LocaleController.getString(R.string.hideGiftButtonInfo), false),
                new TextCheckListItem(bellaFen.hideChannelSearchButton, LocaleController.getString(R.string.hideChannelSearchButton), LocaleController.getString(R.string.hideChannelSearchButtonInfo), false),
                new HeaderListItem(LocaleController.getString(R.string.Emoji)),
                new TextSettingsListItem(0, LocaleController.getString(R.string.emojiLang), bellaFenEmoji.languageName(bellaFenEmoji.emojiLang), this),
                new TextCheckListItem(bellaFen.emoji, LocaleController.getString(R.string.emoji), LocaleController.getString(R.string.emojiInfo)),
                new TextCheckListItem(bellaFen.disableEmoji, LocaleController.getString(R.string.disableEmoji), LocaleController.getString(R.string.disableEmojiInfo), false),
                new HeaderListItem(LocaleController.getString(R.string.PrivacyTitle)),
                new TextCheckListItem(bellaFen.ghostMode, LocaleController.getString(R.string.EnableGhostMode), LocaleController.getString(R.string.ghostModeInfo)) {
                    // After the stored value flips, a task on Utilities.stageQueue calls
                    // updateTimerProc for each account slot from 0 to MAX_ACCOUNT_COUNT - 1 whose
                    // client is activated. Inactive slots are skipped. The toggled value from the
                    // base class is returned unchanged.
                    @Override
                    public boolean toggleValue() {
                        boolean value = super.toggleValue();
                        Utilities.stageQueue.postRunnable(() -> {
                            for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
                                if (UserConfig.getInstance(a).isClientActivated()) {
                                    MessagesController.getInstance(a).updateTimerProc();
                                }
                            }
                        });
                        return value;
                    }
                },
                new TextCheckListItem(bellaFen.blockLink, LocaleController.getString(R.string.blockLink), LocaleController.getString(R.string.blockLinkInfo)),
                new TextCheckListItem(bellaFen.blockLink2, LocaleController.getString(R.string.blockLink2), LocaleController.getString(R.string.blockLink2Info), false),
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderAdvanced)),
                new TextCheckListItem(bellaFen.hideProxySponsor, LocaleController.getString(R.string.hideProxySponsor), LocaleController.getString(R.string.hideProxySponsorInfo)),
                new TextCheckListItem(bellaFen.disableAds, LocaleController.getString(R.string.disableAds), LocaleController.getString(R.string.disableAdsInfo)),
                new TextCheckListItem(bellaFen.cloudflareCDN, LocaleController.getString(R.string.cloudflareCDN), LocaleController.getString(R.string.cloudflareCDNInfo), false) {
                    // This last row runs its normal click handling first and then calls
                    // bellaFenLicense.checkLicense with this fragment's context.
                    @Override
                    public void onClick() {
                        super.onClick();
                        bellaFenLicense.checkLicense(GeneralSettings.this.getContext());
                    }
                }
        };

        // The adapter is built over the same items array, so a row object updated in place shows
        // its change once the adapter rebinds.
        listAdapter = new BellaFenListAdapter(context, items);

        // The root FrameLayout holds the list and then the action bar. The bar is added last, so
        // it is drawn above the list.
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        // listView is assigned inline, and applyTelegramStyle runs on it before the scroll bar,
        // layout manager and adapter are set.
        BellaFenListAdapter.applyTelegramStyle(listView = new RecyclerListView(context));
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        actionBar.setAdaptiveBackground(listView);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        // The main adapter must be attached before focusItem runs, since the target is found among
        // the rows of this adapter.
        listView.setAdapter(listAdapter);
        if (initialFocusItem != null) {
            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
            initialFocusItem = null;
        }
        // Only taps on search results are handled here. Taps while the main adapter is shown are
        // not routed by this listener.
        listView.setOnItemClickListener((view, position) -> {
            if (listView.getAdapter() == searchAdapter) {
                searchAdapter.onItemClick(position);
            }
        });

        frameLayout.addView(actionBar);

        return fragmentView;

    }

    /**
     * Lists one LanguageCell per entry of bellaFenEmoji.LANGUAGE_CODES, and a cell's position is
     * the language index stored as emojiLang. Nothing is saved until Done is pressed, so
     * dismissing the dialog any other way keeps the previous language.
     */
    public void showEmojiLanguageDialog() {
        // Without an attached activity no dialog can be built, so nothing happens.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(LocaleController.getString("emojiLang", R.string.emojiLang));

        LinearLayout linearLayout = new LinearLayout(getParentActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LanguageCell[] cells = new LanguageCell[bellaFenEmoji.LANGUAGE_CODES.length];
        // A one-element array lets the click lambdas change the selection, since they can only
        // capture effectively final locals.
        final int[] selectedLang = {bellaFenEmoji.emojiLang};

        for (int a = 0; a < cells.length; a++) {
            LanguageCell cell = new LanguageCell(getParentActivity());
            cell.setValue(bellaFenEmoji.languageName(a), bellaFenEmoji.languageNativeName(a));
            // Initial marks are set without animation, while marks changed by a tap animate.
            cell.setLanguageSelected(selectedLang[0] == a, false);
            // index holds a fixed copy of the loop counter, because the lambda cannot capture a,
            // which changes.
            int index = a;
            cell.setOnClickListener(v -> {
                selectedLang[0] = index;
                // A tap marks only the tapped cell and unmarks all the others. Example: with
                // language 2 selected, tapping cell 0 sets selectedLang[0] to 0 and leaves cell 0
                // as the only marked cell.
                for (int i = 0; i < cells.length; i++) {
                    cells[i].setLanguageSelected(selectedLang[0] == i, true);
                }
            });
            cells[a] = cell;
            linearLayout.addView(cell);
        }

        // The cells are wrapped in a ScrollView so a list longer than the dialog can still be
        // scrolled.
        ScrollView scrollView = new ScrollView(getParentActivity());
        scrollView.addView(linearLayout);
        builder.setView(scrollView);

        builder.setNegativeButton(LocaleController.getString("Done", R.string.Done), (dialog, which) -> {
            // The choice is written under "emojiLang" in the "bellaFen" preferences and also set
            // on bellaFenEmoji.emojiLang directly. apply() saves asynchronously, so the field is
            // what holds the new value immediately.
            SharedPreferences.Editor editor = ApplicationLoader.applicationContext.getSharedPreferences("bellaFen", Activity.MODE_PRIVATE).edit();
            editor.putInt("emojiLang", selectedLang[0]);
            bellaFenEmoji.emojiLang = selectedLang[0];
            editor.apply();
            // The list may already be gone if the screen closed while the dialog was open. Row 15
            // of items is the emoji language row.
            if (listAdapter != null) {
                ((TextSettingsListItem) items[15]).setValue(bellaFenEmoji.languageName(selectedLang[0]));
            }
        });

        showDialog(builder.create());
    }

    /**
     * Rows created with this fragment as listener land here. Id 0, the emoji language row, is the
     * only id handled, so any other id does nothing.
     */
    @Override
    public void onClick(final BellaFenListItem item) {
        int id = item.getId();
        switch (id) {
            case 0: { // emoji language
                showEmojiLanguageDialog();
                break;
            }
        }
    }
}
