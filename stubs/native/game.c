/*
 * Stand-in for the game's native code (libgame), a host these machines lack. It takes the
 * events that MidasPay sends to the game and prints each as "dispatchCmd <func> <arg>" through
 * Java's System.out, where a test can read it.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_tencent_Q108_MidasPay_dispatchCmd(JNIEnv *env, jclass cls, jstring func, jstring arg)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring line = (*env)->NewStringUTF(env, "dispatchCmd ");
    line = (jstring)(*env)->CallObjectMethod(env, line, concat, func);
    line = (jstring)(*env)->CallObjectMethod(env, line, concat, (*env)->NewStringUTF(env, " "));
    line = (jstring)(*env)->CallObjectMethod(env, line, concat, arg);
    (*env)->CallVoidMethod(env, out, println, line);
}
