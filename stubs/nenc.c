/* Stand-in for the native library 'nenc', which is not in the repo. Its getBR() gives the API's
 * Authorization value: here, the environment variable NENC_BR (empty when unset). */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_ru_ixdanex_cabinet_MainActivity_getBR(JNIEnv *env, jobject self)
{
    const char *br = getenv("NENC_BR");
    return (*env)->NewStringUTF(env, br ? br : "");
}
