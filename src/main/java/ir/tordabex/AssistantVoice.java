/*
 * Offers transcription and summaries of voice messages and round videos in a chat. `transcribe`
 * and `summarize` both go through `start`, which checks the gate and uses a media file already on
 * disk or first downloads it while waiting on file-load notifications with a timeout. `run` then
 * restores a saved summary, or picks AI transcription or offline transcription; a transcript meant
 * for summarizing flows into `showAndSummarize`, and `summarizeInto` and `deliver` route the
 * summary to whichever surface is still visible. A missing offline voice model leads to a download
 * prompt, then `run` starts again with the same flag.
 */
package ir.tordabex;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import ir.bellaFen;
import ir.bellafen.assistant.api.LanguagePack;

import java.io.File;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

/** Voice and round-video transcription and summaries, offered only when the
 *  accessibility option is on and the assistant is available. */
public abstract class AssistantVoice {

    /**
     * Checks only the message's type, not `isEnabled`, so an action can be supported yet still be
     * turned off.
     */
    public static boolean supports(MessageObject messageObject) {
        return messageObject != null && messageObject.messageOwner != null
                && (messageObject.isVoice() || messageObject.isRoundVideo());
    }

    /**
     * Both the accessibility option and assistant availability must hold; `start` uses this gate
     * for plain transcription.
     */
    public static boolean isEnabled() {
        return bellaFen.getOption(bellaFen.bellaFenAccessibility) && AssistantBridge.isAvailable();
    }

    // Summaries additionally need a configured summary provider.
    public static boolean isSummaryEnabled() {
        return bellaFen.getOption(bellaFen.bellaFenAccessibility) && AssistantBridge.isAvailable()
                && AssistantBridge.isSummaryConfigured();
    }

    /**
     * Shows the transcript in a dialog or announces a failure; nothing happens when the gate is
     * off or the activity or message is null.
     */
    public static void transcribe(Activity activity, int currentAccount, MessageObject messageObject,
                                  Theme.ResourcesProvider resourcesProvider) {
        start(activity, currentAccount, messageObject, resourcesProvider, false);
    }

    /**
     * Same path as `transcribe`, but gated by `isSummaryEnabled` and ending in a summary.
     */
    public static void summarize(Activity activity, int currentAccount, MessageObject messageObject,
                                 Theme.ResourcesProvider resourcesProvider) {
        start(activity, currentAccount, messageObject, resourcesProvider, true);
    }

    private static void start(Activity activity, int currentAccount, MessageObject messageObject,
                              Theme.ResourcesProvider resourcesProvider, boolean summarize) {
        // A failed gate returns silently, with no announcement.
        if (activity == null || messageObject == null
                || (summarize ? !isSummaryEnabled() : !isEnabled())) {
            return;
        }
        // A file already on disk skips the download and its timeout entirely.
        final File media = AssistantOcr.resolveFile(currentAccount, messageObject);
        if (media != null) {
            run(activity, media, resourcesProvider, summarize);
            return;
        }
        download(activity, currentAccount, messageObject, resourcesProvider, summarize);
    }

    /**
     * Waits for the message's file to load, then hands it to `run`. Single-element arrays let the
     * lambdas share mutable state. The `finished` flag makes only the first of cancel, load, load
     * failure, timeout or a missing document act; the others return early. `finish` undoes the
     * setup: it removes the observer, cancels the timeout and closes the spinner.
     */
    private static void download(Activity activity, final int currentAccount, final MessageObject messageObject,
                                 final Theme.ResourcesProvider resourcesProvider, final boolean summarize) {
        // The file name is what load notifications are matched against, so without one there is
        // nothing to wait for.
        final String fileName = FileLoader.getMessageFileName(messageObject.messageOwner);
        if (TextUtils.isEmpty(fileName)) {
            announce(activity, bellaFen.getString(R.string.AssistantError));
            return;
        }
        final NotificationCenter notificationCenter = NotificationCenter.getInstance(currentAccount);
        final boolean[] finished = new boolean[1];
        final NotificationCenter.NotificationCenterDelegate[] observerRef =
                new NotificationCenter.NotificationCenterDelegate[1];
        final Runnable[] timeoutRef = new Runnable[1];
        final AlertDialog[] progressRef = new AlertDialog[1];
        // Each step checks for null, so `finish` can run before the observer or timeout has been
        // created. `dismiss` tolerates a spinner that failed to build.
        final Runnable finish = () -> {
            NotificationCenter.NotificationCenterDelegate observer = observerRef[0];
            if (observer != null) {
                notificationCenter.removeObserver(observer, NotificationCenter.fileLoaded);
                notificationCenter.removeObserver(observer, NotificationCenter.fileLoadFailed);
            }
            if (timeoutRef[0] != null) {
                AndroidUtilities.cancelRunOnUIThread(timeoutRef[0]);
            }
            dismiss(progressRef[0]);
        };
        // Cancelling the spinner only stops the waiting; `finish` does not stop the file load
        // itself.
        progressRef[0] = showProgress(activity, resourcesProvider, LocaleController.getString(R.string.Loading),
                () -> {
                    if (finished[0]) {
                        return;
                    }
                    finished[0] = true;
                    finish.run();
                });
        // The same observer handles both success and failure, telling them apart by `id`.
        observerRef[0] = (id, account, args) -> {
            // Notifications for other files are ignored by comparing `args[0]` with the expected
            // name.
            if (finished[0] || args == null || args.length == 0 || !fileName.equals(args[0])) {
                return;
            }
            finished[0] = true;
            finish.run();
            // After a success the file is resolved again and may still be null, which is reported
            // as an error, like a failed load.
            File resolved = id == NotificationCenter.fileLoaded
                    ? AssistantOcr.resolveFile(currentAccount, messageObject) : null;
            if (resolved != null) {
                run(activity, resolved, resourcesProvider, summarize);
            } else {
                announce(activity, bellaFen.getString(R.string.AssistantError));
            }
        };
        // The observer is registered before `loadFile` is called, so a load that finishes quickly
        // is not missed.
        notificationCenter.addObserver(observerRef[0], NotificationCenter.fileLoaded);
        notificationCenter.addObserver(observerRef[0], NotificationCenter.fileLoadFailed);
        timeoutRef[0] = () -> {
            if (finished[0]) {
                return;
            }
            finished[0] = true;
            finish.run();
            announce(activity, bellaFen.getString(R.string.AssistantError));
        };
        // 60 * 1000 = 60000 ms, so the wait gives up after one minute.
        AndroidUtilities.runOnUIThread(timeoutRef[0], 60 * 1000);
        bellaFen.makeAccessibilityAnnouncement(LocaleController.getString(R.string.Loading));
        TLRPC.Document document = messageObject.getDocument();
        // The observer and timeout are already registered here, so `finish` must run to remove
        // them before returning.
        if (document == null) {
            finished[0] = true;
            finish.run();
            announce(activity, bellaFen.getString(R.string.AssistantError));
            return;
        }
        // The result arrives only through the observer or the timeout above.
        FileLoader.getInstance(currentAccount).loadFile(document, messageObject, 2, 0);
    }

    private static void run(Activity activity, File media, Theme.ResourcesProvider resourcesProvider, boolean summarize) {
        // A saved summary is restored instead of a new model call.
        if (summarize) {
            // A stored record only counts if `restore` actually opens it; otherwise a fresh
            // summary is produced.
            AssistantConversationStore.Record stored =
                    media == null ? null : AssistantConversationStore.findByMedia(media.getAbsolutePath(), true);
            if (stored != null
                    && AssistantConversation.restore(activity, stored, resourcesProvider) != null) {
                return;
            }
        }
        if (summarize) {
            // A speech-capable voice model transcribes the audio itself.
            if (AssistantBridge.currentProvider(AssistantBridge.AiScope.VOICE).supportsSpeech()) {
                runAi(activity, media, resourcesProvider);
                return;
            }
            // Otherwise transcribe offline, then summarize the transcript.
            runOffline(activity, media, resourcesProvider, true);
            return;
        }
        runOffline(activity, media, resourcesProvider, false);
    }

    /**
     * The `cancelled` flag only suppresses the result; the AI transcription itself is not stopped.
     * The spinner is dismissed in both callbacks before any other check.
     */
    private static void runAi(Activity activity, final File media, final Theme.ResourcesProvider resourcesProvider) {
        final boolean[] cancelled = new boolean[1];
        final AlertDialog progress = showProgress(activity, resourcesProvider,
                bellaFen.getString(R.string.AssistantTranscribing), () -> cancelled[0] = true);
        AssistantBridge.transcribeWithAi(media, new AssistantBridge.SummaryCallback() {
            @Override
            public void onSummary(String transcript) {
                dismiss(progress);
                if (!cancelled[0] && !activity.isFinishing() && !activity.isDestroyed()) {
                    showAndSummarize(activity, media, transcript, resourcesProvider);
                }
            }

            @Override
            public void onError(int error, String message) {
                dismiss(progress);
                if (cancelled[0] || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (error == 11) {
                    // The audio has no speech.
                    announce(activity, bellaFen.getString(R.string.AssistantNoSpeech));
                    return;
                }
                // The provider is compared by identity with `customProvider()`, so only that exact
                // instance falls back; error 6 from other providers gets the generic failure text.
                if (error == 6
                        && AssistantBridge.currentProvider(AssistantBridge.AiScope.VOICE) == AssistantBridge.customProvider()) {
                    // A custom provider that rejects audio falls back to the offline
                    // transcript and a text summary.
                    runOffline(activity, media, resourcesProvider, true);
                    return;
                }
                // `summaryFailure` maps error 13 to the not-configured text and otherwise appends
                // any detail message.
                announce(activity, summaryFailure(error, message));
            }
        });
    }

    // Keeps the transcript plus any summary in one reopenable conversation. If the
    // custom screen cannot open, falls back to the simple dialog.
    private static void showAndSummarize(Activity activity, File media, String transcript,
                                         Theme.ResourcesProvider resourcesProvider) {
        // `voiceChat` carries the media and transcript into the conversation and later records the
        // summary. When neither the screen nor the fallback dialog opens, nothing is shown and no
        // summary is requested.
        final AssistantChat voiceChat = AssistantChat.forVoice(media, transcript, resourcesProvider);
        AssistantConversation screen = AssistantConversation.open(activity, voiceChat,
                bellaFen.getString(R.string.AssistantVoiceToText));
        AssistantTextDialog.Handle fallback = null;
        if (screen == null) {
            fallback = AssistantTextDialog.showUpdatable(activity,
                    bellaFen.getString(R.string.AssistantVoiceToText), transcript, resourcesProvider);
            if (fallback == null) {
                return;
            }
        }
        if (screen != null) {
            // Seed the transcript as the first message so follow-up questions have context.
            screen.addAssistantMessage(transcript, false);
        }
        // When the summary is already cached, no loading text is set before `summarizeInto`
        // delivers it.
        if (!AssistantBridge.isSummaryCached(transcript)) {
            String loading = bellaFen.getString(R.string.AssistantSummaryLoading);
            if (screen != null) {
                screen.setPending(loading);
            } else {
                fallback.setFooter(loading);
            }
        }
        summarizeInto(activity, screen, fallback, resourcesProvider, voiceChat, transcript);
    }

    /**
     * Requests a summary of `transcript` and hands the outcome to `deliver`. The same screen,
     * fallback and chat are reused on retry.
     */
    private static void summarizeInto(final Activity activity, final AssistantConversation screen,
                                      final AssistantTextDialog.Handle fallback,
                                      final Theme.ResourcesProvider resourcesProvider,
                                      final AssistantChat voiceChat, final String transcript) {
        AssistantBridge.summarize(transcript, new AssistantBridge.SummaryCallback() {
            @Override
            public void onSummary(String summary) {
                // An empty summary returns without delivering anything.
                if (activity.isFinishing() || activity.isDestroyed() || TextUtils.isEmpty(summary)) {
                    return;
                }
                // A safety verdict returned instead of a summary is replaced by a notice.
                if (AssistantBridge.looksLikeSafetyVerdict(summary)) {
                    deliver(activity, screen, fallback, resourcesProvider, voiceChat,
                            bellaFen.getString(R.string.AssistantModelNotAssistant), false);
                    return;
                }
                // Only real summaries are recorded in the chat; a safety-verdict notice is not.
                voiceChat.recordAnswer(summary);
                deliver(activity, screen, fallback, resourcesProvider, voiceChat, summary, true);
            }

            @Override
            public void onError(int error, String message) {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Failures offer a retry of the same summarize call.
                deliver(activity, screen, fallback, resourcesProvider, voiceChat,
                        summaryFailure(error, message), false,
                        () -> summarizeInto(activity, screen, fallback, resourcesProvider,
                                voiceChat, transcript));
            }
        });
    }

    /**
     * Delivers without a retry option, used for summaries and notices.
     */
    private static void deliver(Activity activity, AssistantConversation screen,
                                AssistantTextDialog.Handle fallback,
                                Theme.ResourcesProvider resourcesProvider, AssistantChat chat, String text, boolean summary) {
        deliver(activity, screen, fallback, resourcesProvider, chat, text, summary, null);
    }

    /**
     * Picks a target in order: the open screen, then the showing fallback dialog. Otherwise a
     * summary reopens a conversation (or, failing that, a dialog) and any other text is only
     * announced. For example, if the user closed the screen before a summary arrived with
     * `summary` true, a new conversation opens on `chat` and shows the summary.
     */
    private static void deliver(Activity activity, AssistantConversation screen,
                                AssistantTextDialog.Handle fallback,
                                Theme.ResourcesProvider resourcesProvider, AssistantChat chat, String text, boolean summary,
                                Runnable retry) {
        if (screen != null && screen.isOpen()) {
            // `retry` is non-null only on the error path of `summarizeInto`.
            if (retry != null) {
                // Failure on the open screen: the loading message gets a retry option.
                screen.failPending(text, bellaFen.getString(R.string.AssistantSummaryLoading), retry);
                return;
            }
            if (summary) {
                // The title switches to the model's summary title only once a real summary
                // arrives.
                screen.setScreenTitle(summaryTitle());
            }
            // The loading message becomes the answer (or a message on failure).
            screen.resolvePending(text, summary);
            return;
        }
        if (fallback != null && fallback.isShowing()) {
            if (summary) {
                fallback.setText(summaryTitle(), text);
            } else {
                // Notices and failures go to the footer, so the transcript text stays visible.
                fallback.setFooter(text);
            }
            return;
        }
        if (summary) {
            AssistantConversation again = AssistantConversation.open(activity, chat, summaryTitle());
            if (again != null) {
                again.addAssistantMessage(text, true);
            } else {
                AssistantTextDialog.showUpdatable(activity, summaryTitle(), text, resourcesProvider);
            }
            return;
        }
        announce(activity, text);
    }

    /**
     * With an empty model name the generic title is used; otherwise the model name is formatted
     * into the AI summary title.
     */
    private static String summaryTitle() {
        String model = AssistantBridge.getModel(AssistantBridge.AiScope.VOICE);
        return TextUtils.isEmpty(model) ? bellaFen.getString(R.string.AssistantVoiceSummary)
                : LocaleController.formatString(R.string.AssistantAiVoiceSummary, model);
    }

    // Builds the message shown when a summary fails.
    private static String summaryFailure(int error, String message) {
        // Error 13 ignores `message` and returns the not-configured text.
        if (error == 13) {
            return bellaFen.getString(R.string.AssistantSummaryNotConfigured);
        }
        String base = bellaFen.getString(R.string.AssistantSummaryFailed);
        // If the base text were "Summary failed:" and `message` "timeout", the result would be
        // "Summary failed: timeout"; with no message it becomes "Summary failed".
        if (!TextUtils.isEmpty(message)) {
            return base + " " + message;
        }
        // Without an appended detail, a trailing colon is dropped.
        return base.endsWith(":") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * Transcribes on the device. Cancelling the spinner calls `AssistantBridge.cancel`.
     * `summarizeAfter` chooses between the summary flow and a plain transcript dialog.
     */
    private static void runOffline(Activity activity, final File media, final Theme.ResourcesProvider resourcesProvider,
                                   final boolean summarizeAfter) {
        final AlertDialog progress = showProgress(activity, resourcesProvider,
                bellaFen.getString(R.string.AssistantTranscribing), AssistantBridge::cancel);
        AssistantBridge.transcribe(media, null, new AssistantBridge.TextCallback() {
            @Override
            public void onResult(String text) {
                dismiss(progress);
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (summarizeAfter) {
                    showAndSummarize(activity, media, text, resourcesProvider);
                } else {
                    AssistantTextDialog.show(activity, bellaFen.getString(R.string.AssistantVoiceToText), text,
                            resourcesProvider);
                }
            }

            // Percentages are ignored; the spinner has no progress bar.
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onError(int error, String message) {
                dismiss(progress);
                // Error 5 ends with the spinner closed and no message at all.
                if (activity.isFinishing() || activity.isDestroyed() || error == 5) {
                    return;
                }
                // The offline voice model is missing: offer to download it.
                if (error == 10) {
                    promptDownload(activity, media, resourcesProvider, summarizeAfter);
                    return;
                }
                // A silent recording gets its own message; other failures stay generic.
                String reason = error == 11
                        ? bellaFen.getString(R.string.AssistantNoSpeech)
                        : bellaFen.getString(R.string.AssistantError);
                announce(activity, reason);
            }
        });
    }

    // Offers the voice model download, showing its size when known.
    private static void promptDownload(Activity activity, final File media,
                                       final Theme.ResourcesProvider resourcesProvider,
                                       final boolean summarizeAfter) {
        // The language is read once and used both to find the model's size and to download it.
        final String language = AssistantBridge.getVoiceLanguage();
        AssistantBridge.getAvailableVoiceModels(new AssistantBridge.LanguagesCallback() {
            @Override
            public void onLanguages(List<LanguagePack> languages) {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // The size stays 0 when no pack matches, so the message is only the language name.
                // Otherwise the formatted size follows a comma.
                long size = 0L;
                for (LanguagePack pack : languages) {
                    if (pack != null && language.equals(pack.code)) {
                        size = pack.sizeBytes;
                        break;
                    }
                }
                String body = AssistantBridge.displayLanguage(language);
                if (size > 0) {
                    body += ", " + AndroidUtilities.formatFileSize(size);
                }
                bellaFen.makeAccessibilityAnnouncement(bellaFen.getString(R.string.AssistantVoiceModelMissing));
                new AlertDialog.Builder(activity, resourcesProvider)
                        .setTitle(bellaFen.getString(R.string.AssistantDownloadVoiceModel))
                        .setMessage(body)
                        .setPositiveButton(LocaleController.getString(R.string.Download),
                                (dialog, which) -> download(activity, media, language, resourcesProvider, summarizeAfter))
                        .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                        .show();
            }

            @Override
            public void onError(int error, String message) {
                // Without the model list, only the notice is given.
                announce(activity, bellaFen.getString(R.string.AssistantVoiceModelMissing));
            }
        });
    }

    /**
     * Downloads the offline model, showing byte progress. When it is done, `run` starts over with
     * the same flag, so a summary request checks for a stored summary again before transcribing.
     */
    private static void download(Activity activity, final File media, final String language,
                                 final Theme.ResourcesProvider resourcesProvider, final boolean summarizeAfter) {
        final AssistantProgress progress = AssistantProgress.show(activity, resourcesProvider,
                bellaFen.getString(R.string.AssistantDownloading), AssistantBridge.displayLanguage(language), null);
        AssistantBridge.downloadVoiceModel(language, new AssistantBridge.LanguageCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                progress.setProgress(downloaded, total);
            }

            @Override
            public void onDone(String code) {
                progress.dismiss();
                // The progress view is dismissed before the activity check, so it closes even when
                // the result is dropped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    run(activity, media, resourcesProvider, summarizeAfter);
                }
            }

            @Override
            public void onError(int error, String message) {
                progress.dismiss();
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    announce(activity, bellaFen.getString(R.string.AssistantError));
                }
            }
        });
    }

    /**
     * If construction throws, null is returned; the callers' `dismiss` accepts that. The dialog
     * can only be cancelled when `onCancel` is given.
     */
    private static AlertDialog showProgress(Activity activity, Theme.ResourcesProvider resourcesProvider,
                                             String title, Runnable onCancel) {
        // A dialog that fails to show is still returned, and the title is still announced.
        AlertDialog progress = null;
        try {
            progress = new AlertDialog(activity, AlertDialog.ALERT_TYPE_SPINNER, resourcesProvider);
            progress.setCanCancel(onCancel != null);
            if (onCancel != null) {
                progress.setOnCancelListener(dialog -> onCancel.run());
            }
            progress.show();
        } catch (Exception ignore) {
        }
        if (title != null) {
            bellaFen.makeAccessibilityAnnouncement(title);
        }
        return progress;
    }

    /**
     * Exceptions from dismissing are swallowed so the callbacks that call this carry on.
     */
    private static void dismiss(AlertDialog progress) {
        if (progress != null) {
            try {
                progress.dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Empty text does nothing. Otherwise the text is both spoken for accessibility and shown as a
     * short toast, and a failing toast is ignored.
     */
    private static void announce(Activity activity, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        bellaFen.makeAccessibilityAnnouncement(text);
        try {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        } catch (Exception ignore) {
        }
    }
}
