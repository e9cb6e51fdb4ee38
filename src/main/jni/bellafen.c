/* Native part of the add-on: the store instance, spoken descriptions and configured addresses/keys. */
#include <jni.h>
#include <stddef.h>

/* ir.bellaFen.nativeGetInstance(): the single store built by BellaFen.getInstance() (a private
 * static Java method; JNI does not check access). */
JNIEXPORT jobject JNICALL Java_ir_bellaFen_nativeGetInstance(JNIEnv *env, jclass clazz) {
    jclass c = (*env)->FindClass(env, "org/telegram/messenger/browser/BellaFen");
    if (c == NULL) return NULL; /* NoClassDefFoundError pending */
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getInstance", "()Lir/bellaFen;");
    if (m == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, c, m);
}

/* sb.append(part), dropping the returned reference; 0 when an exception is pending. */
static int append(JNIEnv *env, jobject sb, jmethodID m, jobject part) {
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, m, part));
    return !(*env)->ExceptionCheck(env);
}

/* Adds part to the joined text when it is non-null and non-empty. *first keeps the first part
 * as given (so a lone part keeps its spans); a StringBuilder is made once a second part comes.
 * Returns 0 when a Java exception is pending. */
static int addPart(JNIEnv *env, jobject part, jobject *first, jobject *sb) {
    if (part == NULL) return 1;
    jclass cs = (*env)->FindClass(env, "java/lang/CharSequence");
    if (cs == NULL) return 0;
    jint len = (*env)->CallIntMethod(env, part, (*env)->GetMethodID(env, cs, "length", "()I"));
    (*env)->DeleteLocalRef(env, cs);
    if ((*env)->ExceptionCheck(env)) return 0;
    if (len <= 0) return 1;
    if (*first == NULL) {
        *first = (*env)->NewLocalRef(env, part);
        return 1;
    }
    jclass sbc = (*env)->FindClass(env, "java/lang/StringBuilder");
    if (sbc == NULL) return 0;
    jmethodID m = (*env)->GetMethodID(env, sbc, "append", "(Ljava/lang/CharSequence;)Ljava/lang/StringBuilder;");
    if (m == NULL) return 0;
    if (*sb == NULL) {
        jmethodID init = (*env)->GetMethodID(env, sbc, "<init>", "()V");
        if (init == NULL || (*sb = (*env)->NewObject(env, sbc, init)) == NULL) return 0;
        if (!append(env, *sb, m, *first)) return 0;
    }
    /* Parts join with ", ", as the callers' own texts do (e.g. "checked, Title"). */
    jstring sep = (*env)->NewStringUTF(env, ", ");
    if (sep == NULL) return 0;
    int ok = append(env, *sb, m, sep) && append(env, *sb, m, part);
    (*env)->DeleteLocalRef(env, sep);
    (*env)->DeleteLocalRef(env, sbc);
    return ok;
}

/* Joins description and descriptions, skipping null/empty ones, and calls
 * target.setContentDescription(CharSequence) on the given class; nothing left clears it (null). */
static void setDescription(JNIEnv *env, jobject target, const char *className,
                           jobject description, jobjectArray descriptions) {
    if (target == NULL) return;
    jobject first = NULL, sb = NULL, text;
    if (!addPart(env, description, &first, &sb)) return;
    jsize n = descriptions == NULL ? 0 : (*env)->GetArrayLength(env, descriptions);
    for (jsize i = 0; i < n; i++) {
        jobject part = (*env)->GetObjectArrayElement(env, descriptions, i);
        int ok = addPart(env, part, &first, &sb);
        (*env)->DeleteLocalRef(env, part);
        if (!ok) return;
    }
    if (sb != NULL) {
        jclass sbc = (*env)->GetObjectClass(env, sb);
        text = (*env)->CallObjectMethod(env, sb, (*env)->GetMethodID(env, sbc, "toString", "()Ljava/lang/String;"));
        if ((*env)->ExceptionCheck(env)) return;
    } else {
        text = first;
    }
    jclass c = (*env)->FindClass(env, className);
    if (c == NULL) return;
    jmethodID m = (*env)->GetMethodID(env, c, "setContentDescription", "(Ljava/lang/CharSequence;)V");
    if (m == NULL) return;
    (*env)->CallVoidMethod(env, target, m, text);
}

/* BellaFen.nativeSetDescription(View, CharSequence, CharSequence...) */
JNIEXPORT void JNICALL
Java_org_telegram_messenger_browser_BellaFen_nativeSetDescription__Landroid_view_View_2Ljava_lang_CharSequence_2_3Ljava_lang_CharSequence_2(
        JNIEnv *env, jobject thiz, jobject view, jobject description, jobjectArray descriptions) {
    setDescription(env, view, "android/view/View", description, descriptions);
}

/* BellaFen.nativeSetDescription(AccessibilityEvent, CharSequence, CharSequence...);
 * setContentDescription is inherited from AccessibilityRecord. */
JNIEXPORT void JNICALL
Java_org_telegram_messenger_browser_BellaFen_nativeSetDescription__Landroid_view_accessibility_AccessibilityEvent_2Ljava_lang_CharSequence_2_3Ljava_lang_CharSequence_2(
        JNIEnv *env, jobject thiz, jobject event, jobject description, jobjectArray descriptions) {
    setDescription(env, event, "android/view/accessibility/AccessibilityEvent", description, descriptions);
}

/* BellaFen.nativeSetDescription(AccessibilityNodeInfo, CharSequence, CharSequence...) */
JNIEXPORT void JNICALL
Java_org_telegram_messenger_browser_BellaFen_nativeSetDescription__Landroid_view_accessibility_AccessibilityNodeInfo_2Ljava_lang_CharSequence_2_3Ljava_lang_CharSequence_2(
        JNIEnv *env, jobject thiz, jobject node, jobject description, jobjectArray descriptions) {
    setDescription(env, node, "android/view/accessibility/AccessibilityNodeInfo", description, descriptions);
}

/* System.getProperty(name); NULL when unset (or on a pending exception). */
static jstring getProperty(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (sys == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) return NULL;
    jstring key = (*env)->NewStringUTF(env, name);
    if (key == NULL) return NULL;
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, m, key);
    (*env)->DeleteLocalRef(env, key);
    return (*env)->ExceptionCheck(env) ? NULL : value;
}

/* Unset addresses come back as "": getBaseUrlBuy() + "buy.php" then stays "buy.php" rather than
 * "nullbuy.php", and Volley reports an empty license URL through the request's error listener. */
static jstring getPropertyOrEmpty(JNIEnv *env, const char *name) {
    jstring value = getProperty(env, name);
    if (value != NULL || (*env)->ExceptionCheck(env)) return value;
    return (*env)->NewStringUTF(env, "");
}

/* ir.bellaFenLicense.getBaseUrl(): the license server address, property bellaFen.licenseUrl. */
JNIEXPORT jstring JNICALL Java_ir_bellaFenLicense_getBaseUrl(JNIEnv *env, jclass clazz) {
    return getPropertyOrEmpty(env, "bellaFen.licenseUrl");
}

/* ir.bellaFenLicense.getBaseUrlBuy(): the payment page base, property bellaFen.buyUrl. */
JNIEXPORT jstring JNICALL Java_ir_bellaFenLicense_getBaseUrlBuy(JNIEnv *env, jclass clazz) {
    return getPropertyOrEmpty(env, "bellaFen.buyUrl");
}

/* ir.bellaFenCrashReporter.nativeGetCrashApiKey(): property bellaFen.crashKey; null when unset,
 * which the reporter (like an empty key) treats as no key. */
JNIEXPORT jstring JNICALL Java_ir_bellaFenCrashReporter_nativeGetCrashApiKey(JNIEnv *env, jclass clazz) {
    return getProperty(env, "bellaFen.crashKey");
}
