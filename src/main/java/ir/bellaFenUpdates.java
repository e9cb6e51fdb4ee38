/*
 * Runs one update check at a time for the app and, when AssistantBridge reports it installed, the
 * assistant, then lets the user pick a newer one to download and install. show() stores a
 * Controller in a static slot that blocks further checks until clear() releases it. The Controller
 * starts one manifest check per target and counts them down in a shared one-element array. When
 * the last check finishes, it either runs onNoUpdate or shows a status dialog. In automatic mode a
 * signature of the offered versions is kept in shared preferences, so the same release is offered
 * only once.
 */
package ir;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ir.tordabex.AssistantBridge;
import ir.tordabex.AssistantProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

public abstract class bellaFenUpdates {
	/**
	 * The running controller; while it is non-null, show() does nothing until clear() is called
	 * with this same instance.
	 */
	private static Controller active;

	/**
	 * Returns at once without an activity or while a check is running, so repeated calls never
	 * stack dialogs. With onlyIfNewer set, no spinner is shown, and onNoUpdate runs instead of a
	 * dialog when nothing new is found.
	 */
	public static synchronized void show(Activity activity, Theme.ResourcesProvider resourcesProvider, boolean onlyIfNewer, Runnable onNoUpdate) {
		if (activity == null || active != null) return;
		active = new Controller(activity, resourcesProvider, onlyIfNewer, onNoUpdate);
		active.start();
	}

	private static synchronized void clear(Controller controller) {
		// Compares by identity, so a late call from a controller that no longer holds the slot
		// leaves any newer controller in place.
		if (active == controller) active = null;
	}

	private static final class Controller {
		final Activity activity;
		final Theme.ResourcesProvider resourcesProvider;
		final boolean onlyIfNewer;
		final Runnable onNoUpdate;
		/**
		 * spinner is only created in manual mode. downloading marks that the status dialog was
		 * closed by picking an update, so its dismiss listener keeps the slot held.
		 */
		AlertDialog spinner;
		boolean downloading;

		Controller(Activity activity, Theme.ResourcesProvider resourcesProvider, boolean onlyIfNewer, Runnable onNoUpdate) {
			this.activity = activity;
			this.resourcesProvider = resourcesProvider;
			this.onlyIfNewer = onlyIfNewer;
			this.onNoUpdate = onNoUpdate;
		}

		void start() {
			if (!onlyIfNewer) {
				try {
					// A spinner that fails to show is ignored; the check still goes ahead without
					// it.
					spinner = new AlertDialog(activity, AlertDialog.ALERT_TYPE_SPINNER, resourcesProvider);
					spinner.setCanCancel(false);
					spinner.show();
				} catch (Exception ignore) {}
				announce(bellaFen.getString(R.string.bellaFenCheckUpdate));
			}
			ArrayList<UpdateTarget> targets = new ArrayList<>();
			// The app target is always first; its label depends on whether the build is the plus
			// variant.
			targets.add(UpdateTarget.app(bellaFen.getString(bellaFen.getVerType() == bellaFen.VerType.plus ? R.string.AppNamePlus : R.string.AppName), bellaFenUpdate.getInstalledVersionName()));
			if (AssistantBridge.isInstalled()) targets.add(UpdateTarget.assistant(bellaFen.getString(R.string.bellaFenAssistant)));
			// Counts the checks still pending; the last one to finish shows the result
			final int[] remaining = {targets.size()};
			for (final UpdateTarget target : targets) {
				check(target, targets, remaining);
			}
		}

		/**
		 * Callbacks may come back in any order. Each one sets newer or failed on its own target
		 * and then counts down. A failed target keeps newer at false.
		 */
		void check(final UpdateTarget target, final List<UpdateTarget> targets, final int[] remaining) {
			if (!target.assistant) {
				bellaFenUpdate.check(new bellaFenUpdate.ManifestCallback() {
					@Override
					public void onManifest(bellaFenUpdate.Manifest manifest) {
						target.appManifest = manifest;
						target.newer = bellaFenUpdate.isNewer(manifest);
						finishCheck(targets, remaining);
					}

					@Override
					public void onError(String message) {
						target.failed = true;
						finishCheck(targets, remaining);
					}
				});
				return;
			}
			AssistantBridge.fetchManifest(new AssistantBridge.ManifestCallback() {
				@Override
				public void onManifest(AssistantBridge.Manifest manifest) {
					target.assistantManifest = manifest;
					// Compares the remote version name with the assistant version installed now.
					target.newer = bellaFenUpdate.isNewerVersionName(manifest.versionName, AssistantBridge.getInstalledVersionName());
					finishCheck(targets, remaining);
				}

				@Override
				public void onError(String message) {
					target.failed = true;
					finishCheck(targets, remaining);
				}
			});
		}

		void finishCheck(List<UpdateTarget> targets, int[] remaining) {
			// Only the callback that brings the count to zero goes on. With two targets, the first
			// returns at 1 and the second proceeds at 0.
			if (--remaining[0] != 0) return;
			dismissSpinner();
			boolean newer = false;
			for (UpdateTarget target : targets) {
				newer |= target.newer;
			}
			String signature = releaseSignature(targets);
			// Automatic mode stops quietly when nothing is newer or when this exact set of newer
			// versions was already offered. The slot is released before onNoUpdate runs.
			if (onlyIfNewer && (!newer || automaticReleaseAlreadyShown(signature))) {
				bellaFenUpdates.clear(this);
				if (onNoUpdate != null) onNoUpdate.run();
				return;
			}
			// The signature is stored only once the dialog is actually going to be shown.
			if (onlyIfNewer) rememberAutomaticRelease(signature);
			showStatus(targets);
		}

		/**
		 * Joins newer, non-failed targets in list order, for example "app=2.1|assistant=1.4". The
		 * result is empty when nothing is newer.
		 */
		String releaseSignature(List<UpdateTarget> targets) {
			StringBuilder signature = new StringBuilder();
			for (UpdateTarget target : targets) {
				if (!target.newer || target.failed) continue;
				if (signature.length() > 0) signature.append('|');
				signature.append(target.assistant ? "assistant" : "app").append('=').append(target.availableVersion());
			}
			return signature.toString();
		}

		boolean automaticReleaseAlreadyShown(String signature) {
			SharedPreferences preferences = preferences();
			// An empty signature never matches, so it can never hide an offer.
			return preferences != null && !TextUtils.isEmpty(signature) && signature.equals(preferences.getString("automaticUpdateReleaseShown", ""));
		}

		void rememberAutomaticRelease(String signature) {
			SharedPreferences preferences = preferences();
			if (preferences == null || TextUtils.isEmpty(signature)) return;
			preferences.edit().putString("automaticUpdateReleaseShown", signature).apply();
		}

		SharedPreferences preferences() {
			if (ApplicationLoader.applicationContext == null) return null;
			return ApplicationLoader.applicationContext.getSharedPreferences("bellaFen", Activity.MODE_PRIVATE);
		}

		void showStatus(final List<UpdateTarget> targets) {
			// Rows follow the target order, so the clicked index maps straight back into targets.
			final CharSequence[] items = new CharSequence[targets.size()];
			for (int i = 0; i < targets.size(); i++) {
				UpdateTarget target = targets.get(i);
				if (target.failed) {
					items[i] = target.label + ": " + target.installedVersion + "\n" + bellaFen.getString(R.string.bellaFenUpdateFailed);
				} else if (target.newer) {
					items[i] = LocaleController.formatString(R.string.bellaFenUpdateStatusAvailable, target.label, target.installedVersion, target.availableVersion());
				} else {
					items[i] = LocaleController.formatString(R.string.bellaFenUpdateStatusCurrent, target.label, target.installedVersion);
				}
			}
			final Controller controller = this;
			// Tapping a failed or current row only announces its text. For a newer row,
			// downloading is set before dismiss, so the dismiss listener keeps the slot held for
			// the download.
			AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(bellaFen.getString(R.string.bellaFenUpdatesTitle)).setItems(items, false, (d, which) -> {
				UpdateTarget target = targets.get(which);
				if (target.failed) {
					announce(bellaFen.getString(R.string.bellaFenUpdateFailed));
					return;
				}
				if (!target.newer) {
					announce(items[which].toString());
					return;
				}
				downloading = true;
				d.dismiss();
				download(target);
			}).setNegativeButton(bellaFen.getString(R.string.Close), null).create();
			// Closing the dialog without choosing a download releases the slot.
			dialog.setOnDismissListener(d -> {
				if (!controller.downloading) bellaFenUpdates.clear(controller);
			});
			dialog.show();
		}

		void download(final UpdateTarget target) {
			// The progress subtitle shows the label for the assistant and the new version for the
			// app.
			final AssistantProgress progress = AssistantProgress.show(activity, resourcesProvider, bellaFen.getString(R.string.bellaFenUpdateDownloading), target.assistant ? target.label : target.availableVersion(), null);
			if (!target.assistant) {
				bellaFenUpdate.download(target.appManifest, new ResumableDownload.Callback() {
					@Override
					public void onProgress(long loaded, long total) {
						progress.setProgress(loaded, total);
					}

					@Override
					public void onDone(File file) {
						progress.dismiss();
						// The slot is released before install is tried, on success and on error
						// alike, so a later check can start.
						bellaFenUpdates.clear(Controller.this);
						if (!bellaFenUpdate.install(file, activity)) announce(bellaFen.getString(R.string.bellaFenUpdateFailed));
					}

					@Override
					public void onError(String message) {
						progress.dismiss();
						bellaFenUpdates.clear(Controller.this);
						announce(bellaFen.getString(R.string.bellaFenUpdateFailed));
					}
				});
				return;
			}
			// Passes the manifest's sha256 together with its URL to the assistant download.
			AssistantBridge.downloadApk(target.assistantManifest.url, target.assistantManifest.sha256, new AssistantBridge.DownloadCallback() {
				@Override
				public void onProgress(long loaded, long total) {
					progress.setProgress(loaded, total);
				}

				@Override
				public void onDone(File file) {
					progress.dismiss();
					bellaFenUpdates.clear(Controller.this);
					if (!AssistantBridge.installApk(file, activity)) announce(bellaFen.getString(R.string.bellaFenUpdateFailed));
				}

				@Override
				public void onError(String message) {
					progress.dismiss();
					bellaFenUpdates.clear(Controller.this);
					announce(bellaFen.getString(R.string.bellaFenUpdateFailed));
				}
			});
		}

		void dismissSpinner() {
			if (spinner == null) return;
			try {
				spinner.dismiss();
			} catch (Exception ignore) {}
			// Clearing the field makes later calls no-ops.
			spinner = null;
		}

		void announce(String text) {
			// Empty text is skipped, so blank strings are never announced.
			if (TextUtils.isEmpty(text)) return;
			bellaFen.makeAccessibilityAnnouncement(text);
		}
	}

	private static final class UpdateTarget {
		final String label;
		final String installedVersion;
		final boolean assistant;
		bellaFenUpdate.Manifest appManifest;
		AssistantBridge.Manifest assistantManifest;
		boolean newer;
		boolean failed;

		private UpdateTarget(String label, String installedVersion, boolean assistant) {
			this.label = label;
			// A missing installed version is shown as "?" in the status rows.
			this.installedVersion = TextUtils.isEmpty(installedVersion) ? "?" : installedVersion;
			this.assistant = assistant;
		}

		static UpdateTarget app(String label, String installedVersion) {
			return new UpdateTarget(label, installedVersion, false);
		}

		static UpdateTarget assistant(String label) {
			return new UpdateTarget(label, AssistantBridge.getInstalledVersionName(), true);
		}

		String availableVersion() {
			// Reads the manifest that matches the target kind. That manifest is only set after a
			// successful check, so callers use this only for targets marked newer.
			return assistant ? assistantManifest.versionName : appManifest.versionName;
		}
	}
}
