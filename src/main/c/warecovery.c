/* Free-space scan behind WhatsAppRecoverySummary.recoverWAFromFile (issue 4). */
#include <jni.h>

JNIEXPORT void JNICALL Java_WhatsAppRecoverySummary_recoverWAFromFile(JNIEnv *env, jobject self, jstring path)
{
	jclass uoe = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
	(*env)->ThrowNew(env, uoe, "issue 4: WhatsApp");
}
