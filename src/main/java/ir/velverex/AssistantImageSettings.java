/*
 * Manages the assistant's OCR language packs: it lists installed packs, lets the user choose which
 * ones recognition uses, downloads new packs and deletes existing ones. refresh asks
 * AssistantBridge for the installed packs asynchronously and rebuilds only when the answer differs
 * from the current list. Each pack row has id 100 plus its index, id 1 opens the language picker
 * and id 2 opens the download list. Fetching the available list and downloading share the
 * inherited busy flag, so only one of them runs at a time. A finished download or delete calls
 * refresh again.
 */
package ir.velverex;

import android.text.TextUtils;
import android.widget.LinearLayout;

import ir.tordabex.AssistantBridge;
import ir.tordabex.AssistantProgress;
import ir.bellaFen;
import ir.bellafen.assistant.api.LanguagePack;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.velverex.BellaFenListItems.HeaderListItem;
import ir.velverex.BellaFenListItems.TextSettingsListItem;
import ir.velverex.Search.BellaFenSearchIndex;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Components.LayoutHelper;

public class AssistantImageSettings extends AssistantBaseSettings {
    /**
     * Kept in the order the bridge returns; positions here are what the pack row ids point to.
     */
    private final List<LanguagePack> installed = new ArrayList<>();

    @Override
    protected String getScreenTitle() {
        return bellaFen.getString(R.string.AssistantImage);
    }

    @Override
    protected BellaFenListItem[] buildItems() {
        List<BellaFenListItem> items = new ArrayList<>();
        items.add(new HeaderListItem(bellaFen.getString(R.string.AssistantImageSection)));
        // The language choice row appears only with two or more packs, since with one there is
        // nothing to choose.
        if (installed.size() > 1) {
            items.add(new TextSettingsListItem(1, bellaFen.getString(R.string.AssistantOcrLanguage), describeLanguages(chosenLanguages()), this, true));
        }
        // Installed language packs use ids starting at 100
        for (int i = 0; i < installed.size(); i++) {
            LanguagePack pack = installed.get(i);
            items.add(new TextSettingsListItem(100 + i, displayName(pack.code), AndroidUtilities.formatFileSize(pack.sizeBytes), this, true));
        }
        // The download row always comes last and is the only row without the trailing true flag.
        items.add(new TextSettingsListItem(2, bellaFen.getString(R.string.AssistantDownloadLanguageTitle), this, false));
        return items.toArray(new BellaFenListItem[0]);
    }

    @Override
    protected List getSearchItems() {
        return BellaFenSearchIndex.getAssistantImageSettingsItems(context, this, null);
    }

    @Override
    protected void refresh() {
        // Without the assistant installed no request is made and the current list is kept.
        if (!AssistantBridge.isInstalled()) return;
        AssistantBridge.getInstalledLanguages(new AssistantBridge.LanguagesCallback() {
            @Override
            public void onLanguages(List<LanguagePack> languages) {
                // The screen may have closed before the callback arrives; skipping an unchanged
                // list avoids a needless rebuild.
                if (!isDead() && context != null && !sameAsInstalled(languages)) {
                    installed.clear();
                    installed.addAll(languages);
                    rebuild();
                }
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * Compares position by position on code and size, so the same packs in a different order count
     * as a change, and so does any null entry.
     */
    private boolean sameAsInstalled(List<LanguagePack> languages) {
        if (languages == null || languages.size() != installed.size()) return false;

        for (int i = 0; i < languages.size(); i++) {
            LanguagePack newer = languages.get(i);
            LanguagePack current = installed.get(i);
            if (newer == null || current == null
                || !TextUtils.equals(newer.code, current.code)
                || newer.sizeBytes != current.sizeBytes) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(BellaFenListItem item) {
        int id = item.getId();
        if (id == 1) {
            showLanguagePicker();
            return;
        }
        if (id == 2) {
            showAvailable();
            return;
        }
        // The index is rechecked because the list may have shrunk since the rows were built.
        if (id >= 100 && id < 1000) {
            int index = id - 100;
            if (index >= 0 && index < installed.size()) confirmDelete(installed.get(index));
        }
    }

    /**
     * A non-empty saved value wins; otherwise all installed codes are joined with '+', e.g.
     * installed eng and fra with nothing saved give "eng+fra".
     */
    private String chosenLanguages() {
        String saved = AssistantBridge.getLanguages();
        if (!TextUtils.isEmpty(saved)) return saved;
        StringBuilder out = new StringBuilder();
        for (LanguagePack pack : installed) {
            if (out.length() > 0) out.append('+');
            out.append(pack.code);
        }
        return out.toString();
    }

    /**
     * Blank parts are skipped, so "eng++fra" still gives two display names joined by " + ".
     */
    private String describeLanguages(String languages) {
        if (languages == null) return "";
        StringBuilder out = new StringBuilder();
        for (String code : languages.split("\\+")) {
            if (code.trim().isEmpty()) continue;
            if (out.length() > 0) out.append(" + ");
            out.append(displayName(code.trim()));
        }
        return out.toString();
    }

    private void showLanguagePicker() {
        if (getParentActivity() == null || installed.isEmpty()) return;
        List<String> codes = new ArrayList<>();
        for (LanguagePack pack : installed) {
            if (pack == null || TextUtils.isEmpty(pack.code)) continue;
            codes.add(pack.code);
        }
        if (codes.isEmpty()) return;
        // Only saved codes that are still installed start checked, so a saved code whose pack was
        // deleted is dropped.
        List<String> selected = new ArrayList<>();
        for (String code : chosenLanguages().split("\\+")) {
            String value = code.trim();
            if (codes.contains(value)) selected.add(value);
        }

        LinearLayout root = new LinearLayout(getParentActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        for (String code : codes) {
            CheckBoxCell cell = new CheckBoxCell(getParentActivity(), 1, getResourceProvider());
            cell.setBackgroundDrawable(Theme.getSelectorDrawable(false));
            cell.setText(displayName(code), "", selected.contains(code), false);
            // Left and right padding are swapped for right-to-left layouts.
            cell.setPadding(
                LocaleController.isRTL ? AndroidUtilities.dp(16) : AndroidUtilities.dp(8),
                0,
                LocaleController.isRTL ? AndroidUtilities.dp(8) : AndroidUtilities.dp(16),
                0
            );
            cell.setOnClickListener(view -> {
                CheckBoxCell checkBoxCell = (CheckBoxCell) view;
                boolean isChecked = checkBoxCell.isChecked();
                boolean newChecked = !isChecked;
                // At least one language must stay selected
                if (isChecked && selected.size() == 1 && selected.contains(code)) {
                    bellaFen.makeAccessibilityAnnouncement(displayName(code));
                    return;
                }
                checkBoxCell.setChecked(newChecked, true);
                if (isChecked) {
                    selected.remove(code);
                } else if (!selected.contains(code)) {
                    selected.add(code);
                }
            });
            root.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        new AlertDialog.Builder(getParentActivity())
            .setTitle(bellaFen.getString(R.string.AssistantOcrLanguage))
            .setView(root)
            .setPositiveButton(LocaleController.getString(R.string.Save), (dialog, which) -> {
                // Nothing can be checked when no saved code matches an installed pack; saving then
                // leaves the setting unchanged.
                if (selected.isEmpty()) return;
                StringBuilder out = new StringBuilder();
                // The saved string follows installed order rather than tap order, e.g. checking
                // fra and then eng saves "eng+fra" when eng is listed first.
                for (String code : codes) {
                    if (selected.contains(code)) {
                        if (out.length() > 0) out.append('+');
                        out.append(code);
                    }
                }
                AssistantBridge.setLanguages(out.toString());
                // Rebuilding updates the summary of the language choice row.
                rebuild();
            })
            .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
            .show();
    }

    private void showAvailable() {
        // The busy check blocks a second request while one is in flight.
        if (busy || getParentActivity() == null) return;
        busy = true;
        showProgress(null);
        AssistantBridge.getAvailableLanguages(new AssistantBridge.LanguagesCallback() {
            @Override
            public void onLanguages(List<LanguagePack> languages) {
                busy = false;
                // The spinner is dismissed before the liveness check so it never lingers.
                dismissProgress();
                if (isDead() || getParentActivity() == null) return;

                List<LanguagePack> available = new ArrayList<>();
                // Only packs that are not yet installed are offered.
                for (LanguagePack pack : languages) {
                    if (!pack.installed) available.add(pack);
                }
                if (available.isEmpty()) {
                    announceAndToast(bellaFen.getString(R.string.AssistantUpToDate));
                    return;
                }

                CharSequence[] list = new CharSequence[available.size()];
                for (int i = 0; i < available.size(); i++) {
                    LanguagePack pack = available.get(i);
                    // The size is appended only when it is known to be positive.
                    list[i] = pack.sizeBytes > 0
                        ? displayName(pack.code) + ", " + AndroidUtilities.formatFileSize(pack.sizeBytes)
                        : displayName(pack.code);
                }

                new AlertDialog.Builder(getParentActivity())
                    .setTitle(bellaFen.getString(R.string.AssistantDownloadLanguageTitle))
                    .setItems(list, (dialog, which) -> {
                        if (which < 0 || which >= available.size()) return;
                        download(available.get(which));
                    })
                    .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
                    .show();
            }

            @Override
            public void onError(int code, String message) {
                busy = false;
                dismissProgress();
                reportFailure(code);
            }
        });
    }

    final void download(LanguagePack pack) {
        // Uses the same busy flag as showAvailable, so a download cannot start while the list is
        // loading.
        if (busy) return;
        busy = true;
        AssistantProgress progress = AssistantProgress.show(
            getParentActivity(),
            getResourceProvider(),
            bellaFen.getString(R.string.AssistantDownloading),
            displayName(pack.code),
            null
        );
        AssistantBridge.downloadLanguage(pack.code, new AssistantBridge.LanguageCallback() {
            @Override
            public void onProgress(long current, long total) {
                // Byte counts are passed straight to the progress dialog.
                progress.setProgress(current, total);
            }

            @Override
            public void onDone(String code) {
                busy = false;
                progress.dismiss();
                if (isDead()) return;
                announceAndToast(bellaFen.getString(R.string.AssistantLanguageInstalled));
                // Reloading picks up the new pack, and it appears only if the installed list
                // changed.
                refresh();
            }

            @Override
            public void onError(int code, String message) {
                busy = false;
                progress.dismiss();
                reportFailure(code);
            }
        });
    }

    private void confirmDelete(LanguagePack pack) {
        if (pack == null || getParentActivity() == null) return;
        new AlertDialog.Builder(getParentActivity())
            .setTitle(bellaFen.getString(R.string.AssistantLanguages))
            .setMessage(LocaleController.formatString(R.string.AssistantDeleteLanguage, displayName(pack.code)))
            .setPositiveButton(bellaFen.getString(R.string.Delete), (dialog, which) -> AssistantBridge.deleteLanguage(pack.code, success -> {
                if (!isDead()) refresh();
            }))
            .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
            .show();
    }
}
