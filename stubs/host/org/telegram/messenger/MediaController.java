/*
 * Host stand-in: the messaging app's player for voice notes, music and round videos (one message
 * at a time, through android.media.MediaPlayer), plus the recording sample rate it takes from the
 * add-on. Where MediaPlayer cannot open a file, playback runs on a clock over the message's
 * duration, so play, pause, seek and speed behave the same.
 */
package org.telegram.messenger;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.SystemClock;

import java.io.File;

import ir.bellaFen;

public class MediaController {

    /** A picked photo or video from the gallery. */
    public static class PhotoEntry {
        public String path;

        public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation, boolean isVideo, int width, int height, long size) {
            // Only the path is kept; the host's PhotoEntry also stores the bucket, image id, date,
            // orientation, video flag, size and dimensions passed in here.
            this.path = path;
        }
    }

    private static volatile MediaController Instance;

    private MessageObject playingMessageObject;
    private MediaPlayer audioPlayer;
    private boolean isPaused;
    private long clockPosition;
    private long clockStartedAt;
    private float playbackSpeed = 1.0f;
    private float musicPlaybackSpeed = 1.0f;
    private int sampleRate = 16000;
    private final Runnable clockCompletion = this::onPlaybackFinished;

    public static MediaController getInstance() {
        if (Instance == null) {
            synchronized (MediaController.class) {
                if (Instance == null) {
                    Instance = new MediaController();
                    Instance.initSampleRate();
                }
            }
        }
        return Instance;
    }

    /** Re-reads the recording sample rate from the add-on's settings. */
    public void initSampleRate() {
        try {
            sampleRate = bellaFen.getSampleRate();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public MessageObject getPlayingMessageObject() {
        return playingMessageObject;
    }

    public boolean isMessagePaused() {
        return isPaused;
    }

    public boolean isPlayingMessage(MessageObject messageObject) {
        return isSameMessage(messageObject) && !isPaused;
    }

    private boolean isSameMessage(MessageObject messageObject) {
        return messageObject != null && playingMessageObject != null && playingMessageObject.getId() == messageObject.getId()
                && playingMessageObject.getDialogId() == messageObject.getDialogId();
    }

    /** Starts a message's media, or resumes it when it is the paused one. */
    public boolean playMessage(MessageObject messageObject) {
        if (messageObject == null || messageObject.getDocument() == null) {
            return false;
        }
        if (isSameMessage(messageObject)) {
            if (isPaused) {
                resume();
            }
            return true;
        }
        File file = localFile(messageObject);
        if (file == null) {
            // Not downloaded yet: it streams from the server copy while the download runs.
            String serverPath = messageObject.getDocument().server_path;
            file = serverPath == null ? null : new File(serverPath);
            FileLoader.getInstance(messageObject.currentAccount).loadFile(messageObject.getDocument(), messageObject, 1, 0);
        }
        if (file == null || !file.exists()) {
            return false;
        }
        cleanupPlayer(true, false);
        playingMessageObject = messageObject;
        isPaused = false;
        clockPosition = 0;
        try {
            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            player.setOnCompletionListener(mp -> onPlaybackFinished());
            player.start();
            audioPlayer = player;
            applySpeed();
        } catch (Exception e) {
            FileLog.e("MediaPlayer cannot play " + file + ", using the playback clock: " + e);
            if (audioPlayer != null) {
                audioPlayer.release();
                audioPlayer = null;
            }
            startClock();
        }
        NotificationCenter.getInstance(messageObject.currentAccount).postNotificationName(NotificationCenter.messagePlayingDidStart, messageObject);
        return true;
    }

    public boolean pauseMessage(MessageObject messageObject) {
        if (!isSameMessage(messageObject) || isPaused) {
            return false;
        }
        try {
            if (audioPlayer != null) {
                audioPlayer.pause();
            } else {
                clockPosition = getProgressMs(messageObject);
                AndroidUtilities.cancelRunOnUIThread(clockCompletion);
            }
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
        isPaused = true;
        NotificationCenter.getInstance(messageObject.currentAccount).postNotificationName(NotificationCenter.messagePlayingPlayStateChanged, messageObject.getId());
        return true;
    }

    private void resume() {
        try {
            if (audioPlayer != null) {
                audioPlayer.start();
                isPaused = false;
                applySpeed();
            } else {
                isPaused = false;
                startClock();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        NotificationCenter.getInstance(playingMessageObject.currentAccount).postNotificationName(NotificationCenter.messagePlayingPlayStateChanged, playingMessageObject.getId());
    }

    /**
     * stopService is only passed on in messagePlayingDidReset here; the host's class also stops
     * its music player service when it is true.
     */
    public void cleanupPlayer(boolean notify, boolean stopService) {
        AndroidUtilities.cancelRunOnUIThread(clockCompletion);
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
            } catch (Exception ignored) {
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        MessageObject old = playingMessageObject;
        playingMessageObject = null;
        isPaused = false;
        clockPosition = 0;
        if (notify && old != null) {
            NotificationCenter.getInstance(old.currentAccount).postNotificationName(NotificationCenter.messagePlayingDidReset, old.getId(), stopService);
        }
    }

    public long getProgressMs(MessageObject messageObject) {
        if (!isSameMessage(messageObject)) {
            return 0;
        }
        if (audioPlayer != null) {
            return audioPlayer.getCurrentPosition();
        }
        long position = clockPosition;
        if (!isPaused) {
            position += (long) ((SystemClock.elapsedRealtime() - clockStartedAt) * currentSpeed());
        }
        long duration = durationMs(messageObject);
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public boolean seekToProgressMs(MessageObject messageObject, long progressMs) {
        if (!isSameMessage(messageObject)) {
            return false;
        }
        try {
            if (audioPlayer != null) {
                audioPlayer.seekTo((int) progressMs);
            } else {
                clockPosition = progressMs;
                if (!isPaused) {
                    startClock();
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
        NotificationCenter.getInstance(messageObject.currentAccount).postNotificationName(NotificationCenter.messagePlayingProgressDidChanged, messageObject.getId(), progressMs);
        return true;
    }

    /** Speed for music, or for voice notes and round videos. */
    public void setPlaybackSpeed(boolean music, float speed) {
        if (playingMessageObject != null && playingMessageObject.isMusic() == music && audioPlayer == null && !isPaused) {
            clockPosition = getProgressMs(playingMessageObject);
            clockStartedAt = SystemClock.elapsedRealtime();
        }
        // The new speed is kept only in memory here; the host's class also saves it to its
        // settings.
        if (music) {
            musicPlaybackSpeed = speed;
        } else {
            playbackSpeed = speed;
        }
        if (playingMessageObject != null && playingMessageObject.isMusic() == music) {
            if (audioPlayer != null) {
                applySpeed();
            } else if (!isPaused) {
                startClock();
            }
        }
    }

    public float getPlaybackSpeed(boolean music) {
        return music ? musicPlaybackSpeed : playbackSpeed;
    }

    private float currentSpeed() {
        return getPlaybackSpeed(playingMessageObject != null && playingMessageObject.isMusic());
    }

    private void applySpeed() {
        // Changing the speed of a paused player would start it, so it waits for resume.
        if (audioPlayer == null || isPaused) {
            return;
        }
        try {
            audioPlayer.setPlaybackParams(new PlaybackParams().setSpeed(currentSpeed()));
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void startClock() {
        clockStartedAt = SystemClock.elapsedRealtime();
        AndroidUtilities.cancelRunOnUIThread(clockCompletion);
        long left = durationMs(playingMessageObject) - clockPosition;
        if (durationMs(playingMessageObject) > 0) {
            AndroidUtilities.runOnUIThread(clockCompletion, Math.max(1, (long) (left / currentSpeed())));
        }
    }

    private static long durationMs(MessageObject messageObject) {
        return messageObject == null ? 0 : Math.round(messageObject.getDuration() * 1000);
    }

    private void onPlaybackFinished() {
        cleanupPlayer(true, true);
    }

    private static File localFile(MessageObject messageObject) {
        String attachPath = messageObject.messageOwner.attachPath;
        if (attachPath != null && !attachPath.isEmpty() && new File(attachPath).exists()) {
            return new File(attachPath);
        }
        File file = FileLoader.getInstance(messageObject.currentAccount).getPathToMessage(messageObject.messageOwner);
        return file != null && file.exists() ? file : null;
    }
}
