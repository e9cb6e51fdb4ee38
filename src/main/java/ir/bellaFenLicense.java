/*
 * Checks the user's license against a remote endpoint and drives the dialogs that follow.
 * checkLicense gathers the phones of the signed-in accounts and applies one-time push and CDN
 * settings stored per phone in the "bellaFen" preferences. It then posts a JSON "Check" command
 * through the shared Volley queue. On a quiet reload the response handler shows released updates
 * and a privacy notice; otherwise it shows a license status menu. A static loading flag, set under
 * a class lock, keeps one request in flight, and finishRequest clears it when the request ends or
 * setup fails. The status menu leads into an online payment dialog whose phone, amount and method
 * choices live in one-element arrays so click handlers can change them.
 */
package ir;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.PhoneFormat.PhoneFormat;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.browser.BellaFen;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.ContactsActivity;
import org.telegram.ui.DialogsActivity;

/**
 * Holds only static state and static helpers, reached without an instance.
 */
public abstract class bellaFenLicense {
    /**
     * Set under the class lock in checkLicense and reset by finishRequest. While it is true,
     * further checkLicense calls return at once.
     */
    public static volatile boolean loading = false;
    /**
     * Becomes true once the full status menu has been shown. After that, a reloading check skips
     * the menu even if the license is missing or credit is low.
     */
    public static volatile boolean loaded = false;
    /**
     * Result of the last check: the response's "ok" flag, or false after a network error. It
     * starts true until the first response or error arrives.
     */
    public static volatile boolean blindLicense = true;
    /**
     * Day counts sent as the "amount" query parameter. They are index-aligned with
     * PAYMENT_AMOUNT_LABELS, so both arrays must keep the same order and length.
     */
    private static final String[] PAYMENT_AMOUNTS = {"360", "180", "90", "30"};
    private static final int[] PAYMENT_AMOUNT_LABELS = {
            R.string.Buy360daysLicense,
            R.string.Buy180daysLicense,
            R.string.Buy90daysLicense,
            R.string.Buy30daysLicense
    };
    /**
     * Method keys sent as "payment_method", index-aligned with PAYMENT_METHOD_LABELS.
     * defaultPaymentMethod returns the raw indexes 0 and 1, so reordering this array changes which
     * method is the default.
     */
    private static final String[] PAYMENT_METHODS = {"zarinpal", "ton"};
    private static final int[] PAYMENT_METHOD_LABELS = {
            R.string.LicensePaymentZarinpal,
            R.string.LicensePaymentTon
    };

    /**
     * Visible check: shows the progress dialog and, on an answer, the status menu.
     */
    public static void checkLicense(Context context) {
        checkLicense(context, false);
    }

    public static void checkLicense(Context context, boolean reloading) {
        checkLicense(context, reloading, false);
    }

    /**
     * Starts one license check. With reloading true, the progress dialog stays hidden and a good
     * result only triggers the update and privacy notices. Returns silently if there is no
     * context, no application context or no request queue.
     */
    public static void checkLicense(Context context, boolean reloading, boolean devel) {
        if (context == null) {
            return;
        }
        if (ApplicationLoader.applicationContext == null) {
            return;
        }
        RequestQueue requestQueue = BellaFen.getRequestQueue();
        if (requestQueue == null) {
            return;
        }
        AlertDialog progressDialog = null;
        // The test and the set happen together under the lock, so two callers cannot both start a
        // request.
        synchronized (bellaFenLicense.class) {
            if (loading) {
                return;
            }
            loading = true;
        }
        try {
            progressDialog = new AlertDialog(context, 3);
            // The dialog object is created even when reloading, so that finishRequest and the
            // error path always have a non-null reference.
            if (!reloading) {
                progressDialog.show();
            }
            final JSONObject obj = new JSONObject();
            int max = 4;
            // Four slots, each "0" until filled; slots that stay empty are sent to the server as
            // "0".
            String[] phones = new String[Math.max(max, 4)];
            Arrays.fill(phones, "0");
            phones[0] = normalizedPhone(UserConfig.getFirstInstance().getClientPhone());
            int linePhoneIndex = 1;
            // Walks account slots 0 to 3 in order. Only activated phones that differ from
            // phones[0] are added, and only up to slot 3. Example: the main phone plus two other
            // accounts gives [main, p1, p2, "0"].
            for (int a = 0; a < 4; a++) {
                UserConfig userConfig = UserConfig.getInstance(a);
                if (userConfig.isClientActivated()) {
                    String p = normalizedPhone(userConfig.getClientPhone());
                    if (!"0".equals(p) && !p.equals(phones[0]) && linePhoneIndex < max) {
                        phones[linePhoneIndex++] = p;
                    }
                }
            }
            SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("bellaFen", Activity.MODE_PRIVATE);
            if (DialogsActivity.dialogsActivity != null) {
                int currentAccount = DialogsActivity.dialogsActivity.getCurrentAccount();
                // Falls back to the selected account when the dialogs screen reports an index
                // outside 0 to 3.
                if (currentAccount < 0 || currentAccount >= 4) {
                    currentAccount = UserConfig.selectedAccount;
                }
                String accountPhone = normalizedPhone(UserConfig.getInstance(currentAccount).getClientPhone());
                // The key joins phone and account index, so push settings are forced on once per
                // phone and account pair. The flag is cleared before the changes, so a throw later
                // in this block does not cause a repeat.
                if (preferences.getBoolean("mustSetPushConnection-" + accountPhone + ":" + currentAccount, true)) {
                    preferences.edit().putBoolean("mustSetPushConnection-" + accountPhone + ":" + currentAccount, false).apply();
                    SharedPreferences.Editor localPreferences = MessagesController.getNotificationsSettings(currentAccount).edit();
                    localPreferences.putBoolean("pushConnection", true);
                    localPreferences.putBoolean("pushService", true);
                    localPreferences.apply();
                    SharedPreferences.Editor globalPreferences = MessagesController.getGlobalNotificationsSettings().edit();
                    globalPreferences.putBoolean("pushConnection", true);
                    globalPreferences.putBoolean("pushService", true);
                    globalPreferences.apply();
                    // Starts the service and enables the push connection only after both the
                    // per-account and the global settings have been written.
                    ApplicationLoader.startPushService();
                    ConnectionsManager.getInstance(currentAccount).setPushConnectionEnabled(true);
                }
                // Runs once per main phone. The CDN option should be on for phones not starting
                // with "98" and off for those that do. It is toggled only when its current value
                // differs, e.g. phone "44…" with the option off gets toggled on.
                if (preferences.getBoolean("needSetCDN-" + phones[0], true)) {
                    preferences.edit().putBoolean("needSetCDN-" + phones[0], false).apply();
                    boolean mustUseCloudflare = !phones[0].startsWith("98");
                    int cloudflare = bellaFen.cloudflareCDN;
                    if (bellaFen.getOption(cloudflare) != mustUseCloudflare) {
                        bellaFen.toggleOption(cloudflare);
                    }
                }
            }
            // A failure here, such as a missing package entry, is only logged. The request is
            // still sent with the fields set so far.
            try {
                obj.put("cmd", "Check");
                obj.put("phone", phones[0]);
                obj.put("phone1", phones[1]);
                obj.put("phone2", phones[2]);
                obj.put("phone3", phones[3]);
                PackageInfo packageInfo = ApplicationLoader.applicationContext.getPackageManager().getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0);
                // Integer division by ten, e.g. versionCode 12345 is sent as 1234.
                obj.put("VERSION_CODE", packageInfo.versionCode / 10);
                obj.put("VERSION_NAME", packageInfo.versionName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertDialog finalProgressDialog = progressDialog;
            // The URL comes from native code. Volley calls back into exactly one of the two
            // handlers below.
            requestQueue.add(new JsonObjectRequest(com.android.volley.Request.Method.POST, getBaseUrl(), obj,
                    response -> {
                        try {
                            if (response == null) {
                                throw new JSONException("Empty license response");
                            }
                            blindLicense = response.optBoolean("ok", false);
                            // -1 marks a response with no "credit" field. A non-numeric credit
                            // throws and is caught below: the dialogs are skipped, but
                            // blindLicense has already been updated.
                            int credit = !response.has("credit") ? -1 : response.getInt("credit");
                            JSONObject versionJson = response.optJSONObject("version");
                            bellaFenUpdate.cacheManifestRoot(versionJson);

                            // && binds tighter than ||, so the quiet path needs a reload plus
                            // either (licensed with at least 3 days) or (menu already shown once).
                            // Example: a reload with ok=true and credit 2, before any menu, still
                            // shows the menu.
                            if (reloading && (blindLicense && credit >= 3 || loaded)) {
                                showReleasedUpdates(context, versionJson, () -> {
                                    showPrivacyIfNeeded(context, preferences);
                                });
                            } else {
                                // Marks the menu as shown, so later reloads take the quiet path.
                                loaded = true;
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                String licenseStatus = blindLicense ? LocaleController.getString("HaveLicense", R.string.HaveLicense) : LocaleController.getString("HaveNotLicense", R.string.HaveNotLicense);
                                // Unlicensed users see the not-licensed text on both rows.
                                // Licensed ones see something like "45 " plus the days-left text;
                                // a missing credit shows as "-1".
                                String creditStatus = !blindLicense ? LocaleController.getString("HaveNotLicense", R.string.HaveNotLicense) : credit + " " + LocaleController.getString("DaysLeft", R.string.DaysLeft);
                                // Item indexes 0 to 4 map to the branches below: copy phone,
                                // credit row, online payment, buy and transfer.
                                builder.setItems(new CharSequence[]{"+" + phones[0] + ": " + licenseStatus + " " + LocaleController.getString("clickToCopy", R.string.clickToCopy),
                                        creditStatus, LocaleController.getString(R.string.LicenseOnlinePayment), LocaleController.getString("BuyLicenseBellafen", R.string.BuyLicenseBellafen), LocaleController.getString("transferLicense", R.string.transferLicense)}, false,
                                        (dialog, which) -> {
                                            // Row 0 copies the bare phone without the plus sign
                                            // and leaves the menu open.
                                            if (which == 0) {
                                                AndroidUtilities.addToClipboard(phones[0]);
                                                if (AndroidUtilities.shouldShowClipboardToast()) {
                                                    Toast.makeText(ApplicationLoader.applicationContext, LocaleController.getString("PhoneNumberCopied", R.string.PhoneNumberCopied), Toast.LENGTH_SHORT).show();
                                                }
                                            } else if (which == 1) {
                                                // The credit row starts the same purchase flow as
                                                // row 3.
                                                bellaFenEmoji.buyLicense();
                                                dialog.dismiss();
                                            } else if (which == 2) {
                                                showOnlinePaymentDialog(context, phones[0]);
                                                dialog.dismiss();
                                            } else if (which == 3) {
                                                bellaFenEmoji.buyLicense();
                                                dialog.dismiss();
                                            } else if (which == 4) {
                                                bellaFenEmoji.transferLicense();
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setTitle(LocaleController.getString("LicenseStatus", R.string.LicenseStatus));
                                builder.setPositiveButton(LocaleController.getString("OK", R.string.OK), null);
                                builder.setNegativeButton(LocaleController.getString("bellaFenSupport", R.string.bellaFenSupport), (dialog, which) -> {
                                    bellaFenEmoji.sendMessage();
                                    dialog.dismiss();
                                });
                                AlertDialog dialog = builder.create();
                                // Update notes follow once the menu closes, whichever button or
                                // item closed it.
                                dialog.setOnDismissListener(dialogInterface -> showReleasedUpdates(context, versionJson, null));
                                dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Placed after the catch, so the loading flag is cleared even when parsing
                        // failed.
                        finishRequest(finalProgressDialog, reloading);
                    }, error -> {
                try {
                    // Any network or server error counts as unlicensed.
                    blindLicense = false;
                    // Quiet reloads fail silently; only checks started by the user get the retry
                    // dialog.
                    if (!reloading) {
                        if (error != null) {
                            error.printStackTrace();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(LocaleController.getString("AppName", R.string.AppName));
                        builder.setMessage(LocaleController.getString("LicenceCheckFailed", R.string.LicenceCheckFailed));
                        builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), null);
                        builder.setNeutralButton(LocaleController.getString("bellaFenSupport", R.string.bellaFenSupport), (dialog, which) -> {
                            bellaFenEmoji.sendMessage();
                            dialog.dismiss();
                        });
                        builder.setPositiveButton(LocaleController.getString("TryAgain", R.string.TryAgain), (dialog, which) -> {
                            // By the time the user taps, the finally block has already cleared
                            // loading, so this new visible check is not blocked.
                            checkLicense(context);
                            dialog.dismiss();
                        });
                        builder.create().show();
                        if (finalProgressDialog.isShowing()) {
                            finalProgressDialog.cancel();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    finishRequest(finalProgressDialog, reloading);
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
            finishRequest(progressDialog, reloading);
        }
    }

    /**
     * Removes spaces only and keeps any other characters. For example, "1 234 56" becomes
     * "123456". Null or blank input becomes "0", the marker for an empty slot.
     */
    private static String normalizedPhone(String phone) {
        if (phone == null) {
            return "0";
        }
        String value = phone.replace(" ", "").trim();
        return value.isEmpty() ? "0" : value;
    }

    /**
     * Finds an activity from the context or from the dialogs screen. Without one, or without
     * version data, it goes straight to onFinish so the chain of notices still continues.
     */
    private static void showReleasedUpdates(Context context, JSONObject versionJson, Runnable onFinish) {
        Activity parent = context instanceof Activity ? (Activity) context : (DialogsActivity.dialogsActivity == null ? null : DialogsActivity.dialogsActivity.getParentActivity());
        if (parent == null || versionJson == null) {
            if (onFinish != null) {
                onFinish.run();
            }
            return;
        }
        bellaFenUpdates.show(parent, null, true, onFinish);
    }

    /**
     * Shows the privacy notice until the stored "readPrivacy" reaches 144. The value is raised
     * before showing, so the notice appears once: a stored 0 shows it, and 144 or more skips it.
     */
    private static void showPrivacyIfNeeded(Context context, SharedPreferences preferences) {
        int privacyVersion = 144;
        int read = preferences.getInt("readPrivacy", 0);
        if (privacyVersion <= read) {
            return;
        }
        preferences.edit().putInt("readPrivacy", privacyVersion).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(LocaleController.getString(R.string.AppName))
                .setMessage(LocaleController.getString(R.string.readPrivacy))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        // The join-channel button goes in the positive slot for right-to-left layouts and in the
        // neutral slot otherwise.
        if (LocaleController.isRTL) {
            builder.setPositiveButton(LocaleController.getString(R.string.joinBellaFenChannel), (dialog, which) -> bellaFenEmoji.joinChannel());
        } else {
            builder.setNeutralButton(LocaleController.getString(R.string.joinBellaFenChannel), (dialog, which) -> bellaFenEmoji.joinChannel());
        }
        builder.create().show();
    }

    /**
     * Starts with the user's own phone, no contact name, amount index 0 (the first entry, "360")
     * and the method that suits that phone.
     */
    private static void showOnlinePaymentDialog(Context context, String myPhone) {
        showOnlinePaymentDialog(context, myPhone, myPhone, null, 0, defaultPaymentMethod(myPhone));
    }

    /**
     * Builds three clickable rows (payer phone, amount, method) and a Pay button that opens the
     * payment page in an external browser. Indexes are clamped to the arrays, so amountIndex 7
     * becomes 3 and -1 becomes 0.
     */
    private static void showOnlinePaymentDialog(Context context, String myPhone, String selectedPhone, String selectedName, int amountIndex, int paymentMethodIndex) {
        if (context == null || TextUtils.isEmpty(myPhone)) {
            return;
        }
        // One-element arrays let the click lambdas replace values that must be effectively final.
        final String[] payerPhone = {normalizedPaymentPhone(selectedPhone)};
        final String[] payerName = {selectedName};
        final int[] amount = {Math.max(0, Math.min(amountIndex, PAYMENT_AMOUNTS.length - 1))};
        final int[] paymentMethod = {Math.max(0, Math.min(paymentMethodIndex, PAYMENT_METHODS.length - 1))};
        final AlertDialog[] dialog = new AlertDialog[1];
        // Holder that lets the phone row's handler refresh the method row, which is created after
        // it.
        final TextSettingsCell[] paymentMethodCell = new TextSettingsCell[1];

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextSettingsCell phoneCell = new TextSettingsCell(context);
        phoneCell.setTextAndValue(LocaleController.getString(R.string.LicensePaymentPhone), paymentPhoneLabel(payerPhone[0], payerName[0]), true);
        phoneCell.setOnClickListener(v -> {
            CharSequence[] phones = new CharSequence[]{LocaleController.getString(R.string.LicenseMyPhone) + " (" + formatPaymentPhone(myPhone) + ")", LocaleController.getString(R.string.SelectContact)};
            new AlertDialog.Builder(context)
                    .setTitle(LocaleController.getString(R.string.LicensePaymentPhone))
                    .setItems(phones, (selectedDialog, which) -> {
                        // Choosing one's own phone clears the contact name and resets the method
                        // to that phone's default.
                        if (which == 0) {
                            payerPhone[0] = normalizedPaymentPhone(myPhone);
                            payerName[0] = null;
                            paymentMethod[0] = defaultPaymentMethod(payerPhone[0]);
                            phoneCell.setTextAndValue(LocaleController.getString(R.string.LicensePaymentPhone), paymentPhoneLabel(payerPhone[0], null), true);
                            updatePaymentMethodCell(paymentMethodCell[0], paymentMethod[0]);
                        } else {
                            // Contact picking replaces this dialog instead of updating it. The
                            // amount carries over, but the method is recomputed for the picked
                            // phone.
                            if (dialog[0] != null) {
                                dialog[0].dismiss();
                            }
                            openPaymentContactPicker(context, myPhone, amount[0]);
                        }
                    })
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .show();
        });
        layout.addView(phoneCell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50));

        TextSettingsCell amountCell = new TextSettingsCell(context);
        amountCell.setTextAndValue(LocaleController.getString(R.string.LicensePaymentAmount), LocaleController.getString(PAYMENT_AMOUNT_LABELS[amount[0]]), true);
        amountCell.setOnClickListener(v -> {
            CharSequence[] labels = new CharSequence[PAYMENT_AMOUNT_LABELS.length];
            for (int a = 0; a < labels.length; a++) {
                labels[a] = LocaleController.getString(PAYMENT_AMOUNT_LABELS[a]);
            }
            new AlertDialog.Builder(context)
                    .setTitle(LocaleController.getString(R.string.LicensePaymentAmount))
                    .setItems(labels, (selectedDialog, which) -> {
                        // The list position doubles as the index into PAYMENT_AMOUNTS, because the
                        // labels are built in the same order.
                        amount[0] = which;
                        amountCell.setTextAndValue(LocaleController.getString(R.string.LicensePaymentAmount), labels[which], true);
                    })
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .show();
        });
        layout.addView(amountCell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50));

        TextSettingsCell paymentMethodCellView = new TextSettingsCell(context);
        paymentMethodCell[0] = paymentMethodCellView;
        updatePaymentMethodCell(paymentMethodCell[0], paymentMethod[0]);
        paymentMethodCell[0].setOnClickListener(v -> {
            CharSequence[] labels = new CharSequence[PAYMENT_METHOD_LABELS.length];
            for (int a = 0; a < labels.length; a++) {
                labels[a] = LocaleController.getString(PAYMENT_METHOD_LABELS[a]);
            }
            new AlertDialog.Builder(context)
                    .setTitle(LocaleController.getString(R.string.LicensePaymentMethod))
                    .setItems(labels, (selectedDialog, which) -> {
                        paymentMethod[0] = which;
                        updatePaymentMethodCell(paymentMethodCell[0], paymentMethod[0]);
                    })
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .show();
        });
        layout.addView(paymentMethodCell[0], LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50));

        dialog[0] = new AlertDialog.Builder(context)
                .setTitle(LocaleController.getString(R.string.LicenseOnlinePayment))
                .setView(layout)
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .setPositiveButton(LocaleController.getString(R.string.LicensePay), (paymentDialog, which) -> {
                    // The second method goes to a fixed external page; the first goes to "buy.php"
                    // under the native base. Both carry the phone, the day count and the method
                    // key.
                    boolean tonPayment = "ton".equals(PAYMENT_METHODS[paymentMethod[0]]);
                    Uri.Builder builder = Uri.parse(tonPayment ? "https://buy.service.example/" : getBaseUrlBuy() + "buy.php").buildUpon()
                            .appendQueryParameter("phone", payerPhone[0])
                            .appendQueryParameter("amount", PAYMENT_AMOUNTS[amount[0]])
                            .appendQueryParameter("payment_method", PAYMENT_METHODS[paymentMethod[0]]);
                    if (tonPayment) {
                        // Only the second method's page gets a language: phones starting with
                        // "989" get "fa", and all others get "en".
                        builder.appendQueryParameter("lang", payerPhone[0].startsWith("989") ? "fa" : "en");
                    }
                    Uri uri = builder.build();
                    Browser.openInExternalBrowser(context, uri.toString(), false);
                })
                .create();
        dialog[0].show();
    }

    /**
     * Opens the contact list for the current account, with the result sent back to the delegate:
     * users only, no bots, not oneself. Without the dialogs screen or its activity, it shows a
     * toast and reopens the payment dialog for the user's own phone.
     */
    private static void openPaymentContactPicker(Context context, String myPhone, int amountIndex) {
        if (DialogsActivity.dialogsActivity == null || DialogsActivity.dialogsActivity.getParentActivity() == null) {
            Toast.makeText(context, LocaleController.getString(R.string.Unavailable), Toast.LENGTH_SHORT).show();
            showOnlinePaymentDialog(context, myPhone, myPhone, null, amountIndex, defaultPaymentMethod(myPhone));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("onlyUsers", true);
        bundle.putBoolean("destroyAfterSelect", true);
        bundle.putBoolean("returnAsResult", true);
        bundle.putBoolean("allowBots", false);
        bundle.putBoolean("allowSelf", false);
        ContactsActivity contactsActivity = new ContactsActivity(bundle);
        contactsActivity.setCurrentAccount(DialogsActivity.dialogsActivity.getCurrentAccount());
        contactsActivity.setDelegate((user, param, activity) -> {
            // A missing user or phone yields "" or "0". Both fall back to the user's own phone
            // with a toast.
            String phone = user == null ? "" : normalizedPaymentPhone(user.phone);
            String name = user == null ? null : UserObject.getUserName(user);
            // The payment dialog is rebuilt on the UI thread 200 ms after the selection.
            AndroidUtilities.runOnUIThread(() -> {
                if (TextUtils.isEmpty(phone) || "0".equals(phone)) {
                    Toast.makeText(context, LocaleController.getString(R.string.LicenseContactPhoneUnavailable), Toast.LENGTH_SHORT).show();
                    showOnlinePaymentDialog(context, myPhone, myPhone, null, amountIndex, defaultPaymentMethod(myPhone));
                } else {
                    showOnlinePaymentDialog(context, myPhone, phone, name, amountIndex, defaultPaymentMethod(phone));
                }
            }, 200);
        });
        DialogsActivity.dialogsActivity.presentFragment(contactsActivity);
    }

    /**
     * Null, or input that stripExceptNumbers reduces to empty, gives "0", matching the empty
     * marker used elsewhere.
     */
    private static String normalizedPaymentPhone(String phone) {
        if (phone == null) {
            return "0";
        }
        String value = PhoneFormat.stripExceptNumbers(phone);
        return TextUtils.isEmpty(value) ? "0" : value;
    }

    /**
     * A leading plus is added before formatting, so a missing phone is formatted from "+0".
     */
    private static String formatPaymentPhone(String phone) {
        return PhoneFormat.getInstance().format("+" + normalizedPaymentPhone(phone));
    }

    /**
     * Without a contact name, the row is labelled as the user's own phone.
     */
    private static CharSequence paymentPhoneLabel(String phone, String name) {
        String phoneLabel = formatPaymentPhone(phone);
        if (TextUtils.isEmpty(name)) {
            return LocaleController.getString(R.string.LicenseMyPhone) + ": " + phoneLabel;
        }
        return name + ": " + phoneLabel;
    }

    /**
     * Phones starting with "98" default to method 0; all others, including "0", default to method
     * 1.
     */
    private static int defaultPaymentMethod(String phone) {
        return normalizedPaymentPhone(phone).startsWith("98") ? 0 : 1;
    }

    /**
     * A null cell is ignored. The index must be 0 or 1, or the label lookup throws.
     */
    private static void updatePaymentMethodCell(TextSettingsCell cell, int paymentMethodIndex) {
        if (cell == null) {
            return;
        }
        cell.setTextAndValue(LocaleController.getString(R.string.LicensePaymentMethod), LocaleController.getString(PAYMENT_METHOD_LABELS[paymentMethodIndex]), false);
    }

    /**
     * Always clears the loading flag. The progress dialog is cancelled only for visible checks,
     * and a runtime failure while cancelling is swallowed.
     */
    private static void finishRequest(AlertDialog progressDialog, boolean reloading) {
        loading = false;
        if (reloading || progressDialog == null) {
            return;
        }
        try {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Endpoint for the check request, supplied by native code.
     */
    private native static String getBaseUrl();

    /**
     * Prefix joined directly with "buy.php" to form the first method's payment URL.
     */
    private native static String getBaseUrlBuy();

    /**
     * A system property, when set, overrides the built-in download address.
     */
    public static String getDownloadServerBaseUrl() {
        return System.getProperty("bellaFen.downloadUrl", "https://dl.service.example");
    }
}
