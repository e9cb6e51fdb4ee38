/*
 * Host stand-in: the messaging app's LocaleController. Strings come from this app's resources
 * (R.string); plain, written from this project's callers.
 */
package org.telegram.messenger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocaleController {

    public static boolean isRTL = false;

    private static final LocaleController instance = new LocaleController();

    public static class LocaleInfo {
        public String getLangCode() {
            return Locale.getDefault().getLanguage();
        }
    }

    public static LocaleController getInstance() {
        return instance;
    }

    public Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    public LocaleInfo getCurrentLocaleInfo() {
        return new LocaleInfo();
    }

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String getString(String key, int res) {
        return getString(res);
    }

    public static String formatString(int res, Object... args) {
        return String.format(getInstance().getCurrentLocale(), getString(res), args);
    }

    /** "Seconds" and 3 give "3 seconds". */
    public static String formatPluralString(String key, int count) {
        return count + " " + key.toLowerCase(Locale.ROOT);
    }

    /** A date given in seconds, as day and time. */
    public static String formatDateAudio(long date, boolean shortFormat) {
        return new SimpleDateFormat(shortFormat ? "d MMM, HH:mm" : "d MMM yyyy, HH:mm", getInstance().getCurrentLocale()).format(new Date(date * 1000L));
    }
}
