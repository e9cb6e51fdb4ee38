/*
 * Builds a settings screen from the voice language packs the assistant bridge reports as
 * installed, with a picker for the active voice language, a delete confirmation per pack and a
 * download flow for packs not yet installed. refresh asks the bridge for the installed packs and,
 * when their codes differ from the cached list, replaces `installed` and calls rebuild, which lays
 * the rows out again through buildItems. Clicks are routed by item id, and pack rows carry ids
 * offset by ITEM_LANGUAGE_BASE so an id maps back to an index in `installed`. The inherited busy
 * flag keeps the available-models query and a download from overlapping, and each completion or
 * error callback clears it first.
 */
package ir.velverex;

import android.text.TextUtils;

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

/** Installed voice models, and downloading of new ones. */
public class AssistantVoiceSettings extends AssistantBaseSettings {

    private static final int ITEM_LANGUAGE = 1;
    private static final int ITEM_DOWNLOAD = 2;
    /**
     * onClick treats any id at or above this value as a pack row, so the fixed ids above must stay
     * below it.
     */
    private static final int ITEM_LANGUAGE_BASE = 100;   // + index into installed

    /**
     * Packs in the order the bridge returned them; buildItems, onClick and the dialogs all index
     * into this list, and it is only replaced inside refresh's callback, which then rebuilds.
     */
    private final List<LanguagePack> installed = new ArrayList<>();

    @Override
    protected String getScreenTitle() {
        return bellaFen.getString(R.string.VoiceHeader);
    }

    @Override
    protected BellaFenListItem[] buildItems() {
        List<BellaFenListItem> items = new ArrayList<>();
        items.add(new HeaderListItem(bellaFen.getString(R.string.AssistantVoiceSection)));
        // The language picker is only shown with more than one model.
        if (installed.size() > 1) {
            String current = AssistantBridge.getVoiceLanguage();
            // If the stored language is not among the installed packs, the row shows the first
            // pack instead; with [en, de] installed and "fr" stored it shows en's name. Only the
            // label changes, and the stored setting is left alone.
            if (!isInstalled(current)) {
                current = installed.get(0).code;
            }
            items.add(new TextSettingsListItem(ITEM_LANGUAGE,
                    bellaFen.getString(R.string.AssistantVoiceLanguage),
                    displayName(current), this, true));
        }
        for (int i = 0; i < installed.size(); i++) {
            LanguagePack pack = installed.get(i);
            // The third pack gets id 102, and its row's value is the pack's formatted size.
            items.add(new TextSettingsListItem(ITEM_LANGUAGE_BASE + i,
                    displayName(pack.code),
                    AndroidUtilities.formatFileSize(pack.sizeBytes), this, true));
        }
        items.add(new TextSettingsListItem(ITEM_DOWNLOAD,
                bellaFen.getString(R.string.AssistantDownloadVoiceModel), this, false));
        return items.toArray(new BellaFenListItem[0]);
    }

    @Override
    protected List getSearchItems() {
        return BellaFenSearchIndex.getAssistantVoiceSettingsItems(context, this, null);
    }

    private boolean isInstalled(String code) {
        for (LanguagePack pack : installed) {
            // Null entries are skipped, and TextUtils.equals treats two null codes as equal.
            if (pack != null && TextUtils.equals(pack.code, code)) return true;
        }
        return false;
    }

    @Override
    protected void refresh() {
        // Without the assistant there is no query, and the current list stays as it is.
        if (!AssistantBridge.isInstalled()) return;
        AssistantBridge.getInstalledVoiceModels(new AssistantBridge.LanguagesCallback() {
            @Override public void onLanguages(List<LanguagePack> languages) {
                // The answer can arrive after the screen has closed, in which case it is dropped.
                if (isDead() || context == null) return;
                // Only codes are compared, so a pack whose size changed but whose code did not
                // keeps its old row.
                if (sameAsInstalled(languages)) return;
                installed.clear();
                installed.addAll(languages);
                rebuild();
            }
            // Errors are ignored, and the previous list stays on screen.
            @Override public void onError(int errorCode, String message) { }
        });
    }

    private boolean sameAsInstalled(List<LanguagePack> languages) {
        // Equality depends on order: [en, de] against [de, en] returns false and causes a rebuild.
        if (languages == null || languages.size() != installed.size()) return false;
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i) == null || installed.get(i) == null
                    || !TextUtils.equals(languages.get(i).code, installed.get(i).code)) return false;
        }
        return true;
    }

    @Override
    public void onClick(BellaFenListItem item) {
        final int id = item.getId();
        if (id == ITEM_LANGUAGE) {
            showLanguagePicker();
        } else if (id == ITEM_DOWNLOAD) {
            showAvailable();
        } else if (id >= ITEM_LANGUAGE_BASE) {
            // For example, id 102 gives index 2; the bounds check ignores an id from rows built
            // before the list shrank.
            int index = id - ITEM_LANGUAGE_BASE;
            if (index >= 0 && index < installed.size()) confirmDelete(installed.get(index));
        }
    }

    private void showLanguagePicker() {
        if (getParentActivity() == null) return;
        if (installed.isEmpty()) {
            announceAndToast(bellaFen.getString(R.string.AssistantVoiceModelMissing));
            return;
        }
        String current = AssistantBridge.getVoiceLanguage();
        CharSequence[] labels = new CharSequence[installed.size()];
        for (int i = 0; i < installed.size(); i++) {
            String code = installed.get(i).code;
            // The active language is marked by appending the checked label to its name.
            labels[i] = code.equals(current)
                    ? displayName(code) + " " + bellaFen.getString(R.string.bellaFen_Checked)
                    : displayName(code);
        }
        new AlertDialog.Builder(getParentActivity())
                .setTitle(bellaFen.getString(R.string.AssistantVoiceLanguage))
                .setItems(labels, (d, which) -> {
                    if (which >= 0 && which < installed.size()) {
                        AssistantBridge.setVoiceLanguage(installed.get(which).code);
                        // The rebuild updates the language row so it shows the newly chosen name.
                        rebuild();
                    }
                })
                .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
                .show();
    }

    private void showAvailable() {
        if (busy || getParentActivity() == null) return;
        // Set before the request so further taps are ignored until a callback clears it.
        busy = true;
        showProgress(null);
        AssistantBridge.getAvailableVoiceModels(new AssistantBridge.LanguagesCallback() {
            @Override public void onLanguages(List<LanguagePack> languages) {
                busy = false;
                dismissProgress();
                if (isDead() || getParentActivity() == null) return;
                List<LanguagePack> missing = new ArrayList<>();
                for (LanguagePack pack : languages) {
                    // Only packs the bridge flags as not installed are offered.
                    if (!pack.installed) missing.add(pack);
                }
                if (missing.isEmpty()) {
                    announceAndToast(bellaFen.getString(R.string.AssistantUpToDate));
                    return;
                }
                CharSequence[] labels = new CharSequence[missing.size()];
                for (int i = 0; i < missing.size(); i++) {
                    LanguagePack pack = missing.get(i);
                    // The size is appended after a comma only when it is positive, so a pack
                    // reporting 0 bytes shows its name alone.
                    labels[i] = pack.sizeBytes > 0
                            ? displayName(pack.code) + ", " + AndroidUtilities.formatFileSize(pack.sizeBytes)
                            : displayName(pack.code);
                }
                new AlertDialog.Builder(getParentActivity())
                        .setTitle(bellaFen.getString(R.string.AssistantDownloadVoiceModel))
                        .setItems(labels, (d, which) -> {
                            // The index refers to the filtered `missing` list, not to `installed`.
                            if (which >= 0 && which < missing.size()) download(missing.get(which));
                        })
                        .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
                        .show();
            }
            @Override public void onError(int errorCode, String message) {
                busy = false;
                dismissProgress();
                reportFailure(errorCode);
            }
        });
    }

    /** Downloads {@code pack} behind a progress dialog, then refreshes the list. */
    final void download(LanguagePack pack) {
        if (busy) return;
        busy = true;
        // Captured before the download starts: if nothing was installed, the new pack becomes the
        // voice language on success, because the picker row only appears once more than one pack
        // is installed.
        final boolean first = installed.isEmpty();
        final AssistantProgress progress = AssistantProgress.show(getParentActivity(), getResourceProvider(),
                bellaFen.getString(R.string.AssistantDownloading), displayName(pack.code), null);
        AssistantBridge.downloadVoiceModel(pack.code, new AssistantBridge.LanguageCallback() {
            @Override public void onProgress(long done, long total) {
                // Progress is passed straight through to the dialog.
                progress.setProgress(done, total);
            }
            @Override public void onDone(String code) {
                busy = false;
                progress.dismiss();
                // busy is cleared and the dialog dismissed even when the screen is gone, so a
                // later screen is not left locked.
                if (isDead()) return;
                announceAndToast(bellaFen.getString(R.string.AssistantLanguageInstalled));
                if (first) AssistantBridge.setVoiceLanguage(code);
                // Reloads the installed list, which rebuilds the rows because the codes now
                // differ.
                refresh();
            }
            @Override public void onError(int errorCode, String message) {
                busy = false;
                progress.dismiss();
                reportFailure(errorCode);
            }
        });
    }

    private void confirmDelete(LanguagePack pack) {
        if (pack == null || getParentActivity() == null) return;
        new AlertDialog.Builder(getParentActivity())
                .setTitle(bellaFen.getString(R.string.AssistantVoiceSection))
                .setMessage(LocaleController.formatString(R.string.AssistantDeleteLanguage, displayName(pack.code)))
                .setPositiveButton(bellaFen.getString(R.string.Delete), (d, which) ->
                        AssistantBridge.deleteVoiceModel(pack.code, success -> {
                            // The list is reloaded whether or not the deletion succeeded.
                            if (!isDead()) refresh();
                        }))
                .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
                .show();
    }
}
