/*
 * Stand-in for libMaiKotlinBridge.so, the maker's native engine (MaiCore), which is not in this
 * repository. Each JNI entry of MaiKotlinBridge forwards its arguments to the JVM engine stand-in,
 * stubs.engine.MaiEngine (stubs/engine/MaiEngine.kt), found through the caller's class loader.
 */
#include <jni.h>

static void forward(JNIEnv *env, const char *name, const char *signature, jobject a, jobject b, jobject c, jobject d) {
    jclass engine = (*env)->FindClass(env, "stubs/engine/MaiEngine");
    if (engine == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, engine, name, signature);
    if (method == NULL) return;
    (*env)->CallStaticVoidMethod(env, engine, method, a, b, c, d);
}

JNIEXPORT void JNICALL Java_org_garlanix_kotlin_generated_MaiKotlinBridge__00024maiStart(
        JNIEnv *env, jclass bridge, jobject context, jstring dataDir, jstring identity, jobject update) {
    forward(env, "start", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;"
            "Lorg/garlanix/kotlin/generated/MaiKotlinBridge$maiStart$update;)V", context, dataDir, identity, update);
}

JNIEXPORT void JNICALL Java_org_garlanix_kotlin_generated_MaiKotlinBridge__00024maiExecute(
        JNIEnv *env, jclass bridge, jstring command) {
    forward(env, "execute", "(Ljava/lang/String;)V", command, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL Java_org_garlanix_kotlin_generated_MaiKotlinBridge__00024maiWebRequest(
        JNIEnv *env, jclass bridge, jstring request, jobject reply) {
    forward(env, "webRequest", "(Ljava/lang/String;"
            "Lorg/garlanix/kotlin/generated/MaiKotlinBridge$maiWebRequest$reply;)V", request, reply, NULL, NULL);
}
