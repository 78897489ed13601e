/*
 * Native half of com.yahoo.sitebuilder.tools.CrashSimulator, built by the Maven build into
 * /resources/jni/ (see pom.xml). ping shows that the library is loaded; crash brings the JVM down
 * with a fault in native code, so that the JVM writes its crash log for JVMCrashInspector.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_yahoo_sitebuilder_tools_CrashSimulator_ping(JNIEnv *env, jobject self)
{
    printf("CrashSimulator: native library loaded\n");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_yahoo_sitebuilder_tools_CrashSimulator_crash(JNIEnv *env, jobject self)
{
    volatile int *nowhere = 0;
    *nowhere = 1;
}
