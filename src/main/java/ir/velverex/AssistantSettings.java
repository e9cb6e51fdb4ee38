/*
 * Top-level assistant screen. When the assistant companion is not installed, only an install row
 * with id -1001 is shown. Otherwise rows open the image, voice and AI sub-screens, and a
 * management row with id -1002 offers update and uninstall. Install and update share one path:
 * startInstall fetches a manifest, checks for a newer version when updating, and asks for
 * confirmation with the download size. download then passes the manifest's url and sha256 to
 * downloadApk and hands the resulting file to installApk. The inherited busy flag allows only one
 * fetch or download at a time.
 */
package ir.velverex;

import ir.tordabex.AssistantBridge;
import ir.tordabex.AssistantProgress;
import ir.bellaFen;
import ir.bellaFenUpdate;
import ir.velverex.BellaFenListItems.AssistantManagementListItem;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.velverex.BellaFenListItems.SpacerListItem;
import ir.velverex.BellaFenListItems.TextSettingsListItem;
import ir.velverex.Search.BellaFenSearchIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;

public class AssistantSettings extends AssistantBaseSettings {
    @Override
    protected String getScreenTitle() {
        return bellaFen.getString(R.string.bellaFenAssistant);
    }

    @Override
    protected BellaFenListItem[] buildItems() {
        List<BellaFenListItem> items = new ArrayList<>();
        if (!AssistantBridge.isInstalled()) {
            // Negative ids keep install and update rows apart from the positive sub-screen ids.
            items.add(new TextSettingsListItem(-1001, bellaFen.getString(R.string.AssistantInstall), this, false));
            return items.toArray(new BellaFenListItem[0]);
        }

        items.add(new TextSettingsListItem(1, bellaFen.getString(R.string.AssistantImage), this, true));
        items.add(new TextSettingsListItem(2, bellaFen.getString(R.string.VoiceHeader), this, true));
        items.add(new TextSettingsListItem(3, bellaFen.getString(R.string.AssistantAi), this, false));
        items.add(new SpacerListItem());
        // Tapping the row goes through onClick as an update; the uninstall action goes through the
        // uninstall method reference.
        items.add(new AssistantManagementListItem(
            -1002,
            bellaFen.getString(R.string.AssistantUpdate),
            versionLabel(),
            bellaFen.getString(R.string.AssistantUninstall),
            this,
            this::uninstall
        ));
        return items.toArray(new BellaFenListItem[0]);
    }

    @Override
    protected List getSearchItems() {
        return BellaFenSearchIndex.getAssistantSettingsItems(context, this, null, true);
    }

    @Override
    public void onClick(BellaFenListItem item) {
        int id = item.getId();
        if (id == -1001 || id == -1002) {
            // -1001 starts a fresh install and -1002 starts an update.
            startInstall(id == -1002);
            return;
        }
        if (id == 1) presentFragment(new AssistantImageSettings());
        else if (id == 2) presentFragment(new AssistantVoiceSettings());
        else if (id == 3) presentFragment(new AssistantAiConfigSettings());
    }

    /**
     * "1.2" becomes "v1.2", a leading "v" or "V" is kept as is, and a null or empty name gives an
     * empty label.
     */
    private String versionLabel() {
        String version = AssistantBridge.getInstalledVersionName();
        if (version == null || version.isEmpty()) return "";
        if (version.startsWith("v") || version.startsWith("V")) return version;
        return "v" + version;
    }

    private void uninstall() {
        if (!AssistantBridge.uninstall(getParentActivity())) reportFailure(1);
    }

    private void startInstall(boolean update) {
        if (busy || getParentActivity() == null) return;
        busy = true;
        showProgress(bellaFen.getString(R.string.AssistantInstalling));
        AssistantBridge.fetchManifest(new AssistantBridge.ManifestCallback() {
            @Override
            public void onManifest(AssistantBridge.Manifest manifest) {
                // busy is cleared before the dialog appears because download refuses to start
                // while it is set.
                busy = false;
                dismissProgress();
                if (isDead() || getParentActivity() == null) return;
                // Only updates compare versions; a fresh install always goes on to the
                // confirmation dialog.
                if (update && !bellaFenUpdate.isNewerVersionName(manifest.versionName, AssistantBridge.getInstalledVersionName())) {
                    announceAndToast(bellaFen.getString(R.string.AssistantUpToDate));
                    return;
                }
                String size = AndroidUtilities.formatFileSize(manifest.size);
                new AlertDialog.Builder(getParentActivity())
                    .setTitle(getScreenTitle())
                    .setMessage(LocaleController.formatString(R.string.AssistantInstallInfo, size))
                    .setPositiveButton(bellaFen.getString(update ? R.string.AssistantUpdate : R.string.AssistantInstall), (dialog, which) -> download(manifest))
                    .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
                    .show();
            }

            @Override
            public void onError(String message) {
                busy = false;
                dismissProgress();
                reportFailure(6);
            }
        });
    }

    final void download(AssistantBridge.Manifest manifest) {
        if (busy || getParentActivity() == null) return;
        busy = true;
        AssistantProgress progress = AssistantProgress.show(
            getParentActivity(),
            getResourceProvider(),
            bellaFen.getString(R.string.AssistantInstalling),
            getScreenTitle(),
            null
        );
        // The manifest's url and sha256 are both passed to downloadApk.
        AssistantBridge.downloadApk(manifest.url, manifest.sha256, new AssistantBridge.DownloadCallback() {
            @Override
            public void onProgress(long current, long total) {
                progress.setProgress(current, total);
            }

            @Override
            public void onDone(File apk) {
                busy = false;
                progress.dismiss();
                // Installation is handed the downloaded file only while the screen is still alive.
                if (!isDead()) AssistantBridge.installApk(apk, getParentActivity());
            }

            @Override
            public void onError(String message) {
                busy = false;
                progress.dismiss();
                // Download errors report the same code as manifest fetch errors.
                reportFailure(6);
            }
        });
    }
}
