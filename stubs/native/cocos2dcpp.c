/*
 * Stand-in of the native game (libcocos2dcpp.so, C++, not part of this repo). Each native method
 * that com.drasano.* declares logs what the game received, method and arguments, through
 * android.util.Log under the tag "cocos2dcpp", so that a run can read it. Fyber.isReadyForAd
 * answers true.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void game_log(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *msg = malloc(n + 1);
    va_start(ap, fmt);
    vsnprintf(msg, n + 1, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, msg));
    free(msg);
}

/* logs name(int, "text") with the text as given, or null */
static void log_int_string(JNIEnv *env, const char *name, jint number, jstring text, int text_first)
{
    const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    if (text_first)
        game_log(env, "%s(%s, %d)", name, s ? s : "null", number);
    else
        game_log(env, "%s(%d, %s)", name, number, s ? s : "null");
    if (s)
        (*env)->ReleaseStringUTFChars(env, text, s);
}

JNIEXPORT void JNICALL Java_com_drasano_SWavesHelper_AlertCallback(JNIEnv *env, jclass cls, jint button)
{
    game_log(env, "SWavesHelper.AlertCallback(%d)", button);
}

JNIEXPORT void JNICALL Java_com_drasano_SWavesHelper_exit(JNIEnv *env, jclass cls)
{
    game_log(env, "SWavesHelper.exit()");
}

JNIEXPORT void JNICALL Java_com_drasano_IAP_callback(JNIEnv *env, jclass cls, jstring data, jint func)
{
    log_int_string(env, "IAP.callback", func, data, 1);
}

JNIEXPORT void JNICALL Java_com_drasano_IAP_onSetupFinished(JNIEnv *env, jobject self, jboolean enabled)
{
    game_log(env, "IAP.onSetupFinished(%s)", enabled ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_drasano_sdk_SDK_AarkiOnReward(JNIEnv *env, jclass cls, jstring placement, jint rewards)
{
    log_int_string(env, "SDK.AarkiOnReward", rewards, placement, 1);
}

JNIEXPORT jboolean JNICALL Java_com_drasano_sdk_Fyber_isReadyForAd(JNIEnv *env, jclass cls)
{
    game_log(env, "Fyber.isReadyForAd() = true");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_drasano_sdk_Fyber_OnChangeState(JNIEnv *env, jclass cls, jint state)
{
    game_log(env, "Fyber.OnChangeState(%d)", state);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_drasano_sdk_Fyber_OnReward(JNIEnv *env, jclass cls, jint coins, jstring currency)
{
    log_int_string(env, "Fyber.OnReward", coins, currency, 0);
}

JNIEXPORT void JNICALL Java_com_drasano_sdk_Facebook_NativeCallback(JNIEnv *env, jclass cls, jint index, jstring data)
{
    log_int_string(env, "Facebook.NativeCallback", index, data, 0);
}

JNIEXPORT void JNICALL Java_com_drasano_sdk_Tango_NativeCallback(JNIEnv *env, jclass cls, jint index, jstring content)
{
    log_int_string(env, "Tango.NativeCallback", index, content, 0);
}

JNIEXPORT void JNICALL Java_com_drasano_sdk_Tango_OnActivityResult(JNIEnv *env, jclass cls, jstring json)
{
    const char *s = json ? (*env)->GetStringUTFChars(env, json, NULL) : NULL;
    game_log(env, "Tango.OnActivityResult(%s)", s ? s : "null");
    if (s)
        (*env)->ReleaseStringUTFChars(env, json, s);
}
