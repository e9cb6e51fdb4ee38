/*
 * Host stand-in: the messaging app's phone number formatter. Groups the digits as
 * "+CC AAA BBB CCCC" (a one-digit country code for 1 and 7, two digits otherwise).
 */
package org.telegram.PhoneFormat;

/**
 * Groups digits by fixed lengths, not by the per-country rules the real app's formatter loads from
 * its data, and returns input with fewer than four digits unchanged.
 */
public class PhoneFormat {

    private static volatile PhoneFormat Instance;

    public static PhoneFormat getInstance() {
        if (Instance == null) {
            synchronized (PhoneFormat.class) {
                if (Instance == null) {
                    Instance = new PhoneFormat();
                }
            }
        }
        return Instance;
    }

    public static String stripExceptNumbers(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                res.append(c);
            }
        }
        return res.toString();
    }

    public String format(String orig) {
        String digits = stripExceptNumbers(orig);
        if (digits == null || digits.length() < 4) {
            return orig;
        }
        int cc = digits.charAt(0) == '1' || digits.charAt(0) == '7' ? 1 : 2;
        StringBuilder res = new StringBuilder(orig.startsWith("+") ? "+" : "").append(digits, 0, cc);
        int[] groups = {3, 3};
        int pos = cc;
        for (int group : groups) {
            if (digits.length() - pos <= group) {
                break;
            }
            res.append(' ').append(digits, pos, pos + group);
            pos += group;
        }
        return res.append(' ').append(digits.substring(pos)).toString();
    }
}
