/*
 * Stand-in for the database engine's native library "jil", built into libjil.so by the
 * project's build (pom.xml). The host's services to routines (FNCcall.wrapper_FNC_function)
 * are not rebuilt: such a call is reported as failing.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jobject JNICALL Java_com_pribedex_fnc_FNCcall_wrapper_1FNC_1function(JNIEnv *env, jobject self, jbyteArray objs)
{
	jclass cls = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
	(*env)->ThrowNew(env, cls, "host service not available in the stand-in host");
	return NULL;
}

JNIEXPORT void JNICALL Java_com_pribedex_fnc_JServer_Exit(JNIEnv *env, jclass cls, jint status)
{
	exit(status);
}
