/*
 * Extracts text from image messages and image files. supports decides which messages qualify;
 * extract either uses a file already on disk, via resolveFile, or calls download, and both routes
 * end in run, which shows a spinner, calls AssistantBridge.extractText and shows the text in a
 * dialog or announces why none came. download waits for the file through a NotificationCenter
 * observer, a timeout and a cancelable progress dialog, which share one done flag so that only the
 * first outcome acts. ensureFile offers the same resolve-or-download step with a caller-supplied
 * callback, which AssistantDescribe uses. Each failure is both spoken as an accessibility
 * announcement and shown as a toast.
 */
package ir.tordabex;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import ir.bellaFen;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

/**
 * Orchestrates text extraction from a media message: it resolves the file
 * (downloading it when needed, with an accessible progress dialog) and then
 * runs the text recognizer over it. The extracted text is shown in an
 * accessible dialog for reading.
 */
public abstract class AssistantOcr {

	/** Whether the message is a kind image-to-text applies to. */
	public static boolean supports(MessageObject message) {
		// These kinds are rejected first, so a document-backed sticker, GIF or video whose MIME
		// type happens to start with image/ never reaches the check below.
		if (message == null || message.messageOwner == null || message.isSticker() || message.isAnimatedSticker() || message.isGif() || message.isVideo() || message.isRoundVideo() || message.isVoice() || message.isMusic()) {
			return false;
		}
		if (message.type == MessageObject.TYPE_PHOTO || message.isPhoto()) {
			return true;
		}
		TLRPC.Document document = message.getDocument();
		// Any other document qualifies when its MIME type starts with image/, compared in lower
		// case, so "IMAGE/PNG" passes too.
		return document != null && document.mime_type != null && document.mime_type.toLowerCase().startsWith("image/");
	}

	/** Whether OCR is switched on in settings and ready to run. */
	public static boolean isEnabled() {
		// Besides the shared accessibility option and bridge availability, OCR also needs a
		// recognition language, which describing does not check.
		return bellaFen.getOption(bellaFen.bellaFenAccessibility) && AssistantBridge.isAvailable() && AssistantBridge.hasOcrLanguage();
	}

	/** Extract the text from a message, downloading the image first if needed. */
	public static void extract(Activity activity, int currentAccount, MessageObject message, Theme.ResourcesProvider resourcesProvider) {
		if (activity == null || message == null || !isEnabled()) {
			return;
		}
		File file = resolveFile(currentAccount, message);
		// A zero-length file counts as absent, so an empty file triggers a download rather than an
		// OCR run over nothing.
		if (file != null && file.exists() && file.length() > 0) {
			run(activity, file, resourcesProvider);
		} else {
			download(activity, currentAccount, message, resourcesProvider);
		}
	}

	/** Extract the text directly from an already-available image file. */
	public static void extract(Activity activity, File file, Theme.ResourcesProvider resourcesProvider) {
		if (activity == null || !isEnabled()) {
			return;
		}
		// There is nothing to download here, so a missing or empty file is reported as an error at
		// once.
		if (file == null || !file.exists() || file.length() == 0) {
			announce(activity, bellaFen.getString(R.string.AssistantError));
			return;
		}
		run(activity, file, resourcesProvider);
	}

	/** Returns the file on disk for a message, or null when it isn't downloaded. */
	public static File resolveFile(int currentAccount, MessageObject message) {
		if (message == null || message.messageOwner == null) {
			return null;
		}
		// attachPath is preferred when it names a non-empty file; otherwise the loader's computed
		// path is tried, and an exception from that lookup counts as not downloaded.
		if (!TextUtils.isEmpty(message.messageOwner.attachPath)) {
			File attached = new File(message.messageOwner.attachPath);
			if (attached.exists() && attached.length() > 0) {
				return attached;
			}
		}
		try {
			File path = FileLoader.getInstance(currentAccount).getPathToMessage(message.messageOwner);
			if (path != null && path.exists() && path.length() > 0) {
				return path;
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/** Resolve the message's file, downloading it if needed. */
	public static void ensureFile(Activity activity, int currentAccount, MessageObject message, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<File> onReady) {
		// This does not check isEnabled; callers gate themselves before calling.
		if (activity == null || message == null || onReady == null) {
			return;
		}
		File file = resolveFile(currentAccount, message);
		if (file != null && file.exists() && file.length() > 0) {
			onReady.run(file);
		} else {
			download(activity, currentAccount, message, resourcesProvider, onReady);
		}
	}

	private static void download(Activity activity, int currentAccount, MessageObject message, Theme.ResourcesProvider resourcesProvider) {
		download(activity, currentAccount, message, resourcesProvider, file -> run(activity, file, resourcesProvider));
	}

	private static void download(Activity activity, int currentAccount, MessageObject message, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<File> onReady) {
		// The file name is the key compared with the first argument of every load notification;
		// without one there is nothing to wait for.
		final String fileName = FileLoader.getMessageFileName(message.messageOwner);
		if (TextUtils.isEmpty(fileName)) {
			announce(activity, bellaFen.getString(R.string.AssistantError));
			return;
		}
		final NotificationCenter center = NotificationCenter.getInstance(currentAccount);
		// Single-element arrays let the lambdas below share and reassign state; done makes sure
		// only one of completion, failure, timeout, cancel or a failed start runs cleanup and
		// reports.
		final boolean[] done = {false};
		final NotificationCenter.NotificationCenterDelegate[] observer = new NotificationCenter.NotificationCenterDelegate[1];
		final Runnable[] timeout = new Runnable[1];
		final AlertDialog[] progress = new AlertDialog[1];

		// Removes both observer registrations, cancels the pending timeout and dismisses the
		// dialog; each finishing path sets done before calling it.
		final Runnable cleanup = () -> {
			if (observer[0] != null) {
				center.removeObserver(observer[0], NotificationCenter.fileLoaded);
				center.removeObserver(observer[0], NotificationCenter.fileLoadFailed);
			}
			if (timeout[0] != null) {
				AndroidUtilities.cancelRunOnUIThread(timeout[0]);
			}
			dismiss(progress[0]);
		};

		// Cancelling only stops waiting: cleanup leaves the load begun by startLoading untouched,
		// and nothing is announced.
		progress[0] = showProgress(activity, resourcesProvider, LocaleController.getString(R.string.Loading), () -> {
			if (done[0]) {
				return;
			}
			done[0] = true;
			cleanup.run();
		});

		observer[0] = (id, account, args) -> {
			// Events for other files and any event after done are dropped.
			if (done[0] || args == null || args.length == 0 || !fileName.equals(args[0])) {
				return;
			}
			done[0] = true;
			cleanup.run();
			if (id == NotificationCenter.fileLoaded) {
				// The file is looked up again through resolveFile rather than taken from the
				// notification, so the same non-empty checks apply.
				File file = resolveFile(currentAccount, message);
				if (file != null) {
					onReady.run(file);
				} else {
					announce(activity, bellaFen.getString(R.string.AssistantError));
				}
			} else {
				announce(activity, bellaFen.getString(R.string.AssistantError));
			}
		};
		center.addObserver(observer[0], NotificationCenter.fileLoaded);
		center.addObserver(observer[0], NotificationCenter.fileLoadFailed);

		timeout[0] = () -> {
			if (done[0]) {
				return;
			}
			done[0] = true;
			cleanup.run();
			announce(activity, bellaFen.getString(R.string.AssistantError));
		};
		// The timeout fires 60000 ms after the download starts unless cleanup cancels it first.
		AndroidUtilities.runOnUIThread(timeout[0], 60000);

		bellaFen.makeAccessibilityAnnouncement(LocaleController.getString(R.string.Loading));
		// Loading begins only after the observer and timeout are registered, so the completion
		// notification already has a listener.
		if (!startLoading(currentAccount, message)) {
			done[0] = true;
			cleanup.run();
			announce(activity, bellaFen.getString(R.string.AssistantError));
		}
	}

	/** Starts downloading the message's image; returns false if it cannot start. */
	private static boolean startLoading(int currentAccount, MessageObject message) {
		try {
			TLRPC.Document document = message.getDocument();
			// A document is loaded as is; a plain photo is loaded at the size closest to
			// AndroidUtilities.getPhotoSize(). False means neither exists or the loader threw.
			if (document != null) {
				FileLoader.getInstance(currentAccount).loadFile(document, message, 2, 0);
				return true;
			}
			TLRPC.PhotoSize size = FileLoader.getClosestPhotoSizeWithSize(message.photoThumbs, AndroidUtilities.getPhotoSize());
			if (size != null) {
				FileLoader.getInstance(currentAccount).loadFile(ImageLocation.getForObject(size, message.photoThumbsObject), message, null, 2, 0);
				return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	private static void run(Activity activity, File file, Theme.ResourcesProvider resourcesProvider) {
		// Cancelling this spinner calls AssistantBridge.cancel, which is expected to come back
		// through onError with the canceled code.
		final AlertDialog progress = showProgress(activity, resourcesProvider, bellaFen.getString(R.string.AssistantExtracting), AssistantBridge::cancel);
		AssistantBridge.extractText(file, AssistantBridge.getLanguages(), new AssistantBridge.TextCallback() {
			@Override
			public void onResult(String text) {
				// The spinner is dismissed before the activity check so it never outlives a
				// finishing screen.
				dismiss(progress);
				if (!activity.isFinishing() && !activity.isDestroyed()) {
					AssistantTextDialog.show(activity, bellaFen.getString(R.string.AssistantExtractedText), text, resourcesProvider);
				}
			}

			@Override
			public void onError(int code, String details) {
				dismiss(progress);
				// 5: the extraction was canceled
				if (activity.isFinishing() || activity.isDestroyed() || code == 5) {
					return;
				}
				if (code == 4) {
					// The chosen recognition language is unavailable: refresh
					// the language list and tell the user why nothing ran.
					AssistantBridge.refreshOcrLanguages();
					announce(activity, bellaFen.getString(R.string.AssistantOcrLanguageMissing));
					return;
				}
				// 3: no text was found
				announce(activity, bellaFen.getString(code == 3 ? R.string.AssistantNoText : R.string.AssistantError));
			}

			// Percentages are ignored because the spinner dialog shows no determinate progress.
			@Override
			public void onProgress(int percent) {
			}
		});
	}

	/**
	 * Returns null when constructing or showing the dialog throws; the announcement is still made,
	 * and dismiss accepts null.
	 */
	private static AlertDialog showProgress(Activity activity, Theme.ResourcesProvider resourcesProvider, String message, Runnable cancel) {
		AlertDialog dialog = null;
		try {
			dialog = new AlertDialog(activity, AlertDialog.ALERT_TYPE_SPINNER, resourcesProvider);
			dialog.setCanCancel(cancel != null);
			if (cancel != null) {
				dialog.setOnCancelListener(d -> cancel.run());
			}
			dialog.show();
		} catch (Exception ignored) {
		}
		if (message != null) {
			bellaFen.makeAccessibilityAnnouncement(message);
		}
		return dialog;
	}

	private static void dismiss(AlertDialog dialog) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Empty text is skipped; otherwise the message is both spoken and toasted, and a toast failure
	 * is swallowed.
	 */
	private static void announce(Activity activity, String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		bellaFen.makeAccessibilityAnnouncement(text);
		try {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		} catch (Exception ignored) {
		}
	}
}
