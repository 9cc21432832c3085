/* GameRuntime.exempt: lifts the hidden-API checks for every class ("L" prefixes all
 * descriptors) through dalvik.system.VMRuntime, so the game runtime can reach framework
 * internals. */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_zalrerix_android_runtime_GameRuntime_exempt(JNIEnv *env, jclass type) {
	jclass runtime = (*env)->FindClass(env, "dalvik/system/VMRuntime");
	if (runtime == NULL) return;
	jmethodID get = (*env)->GetStaticMethodID(env, runtime, "getRuntime", "()Ldalvik/system/VMRuntime;");
	jmethodID set = (*env)->GetMethodID(env, runtime, "setHiddenApiExemptions", "([Ljava/lang/String;)V");
	if (get == NULL || set == NULL) return;
	jobject instance = (*env)->CallStaticObjectMethod(env, runtime, get);
	jobjectArray prefixes = (*env)->NewObjectArray(env, 1,
		(*env)->FindClass(env, "java/lang/String"), (*env)->NewStringUTF(env, "L"));
	(*env)->CallVoidMethod(env, instance, set, prefixes);
}
