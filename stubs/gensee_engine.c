/*
 * Stand-in for the conferencing engine's native side, which can't be had here: the JNI body of
 * AbsVideoBase.onVideoData. It takes the frame, prints one line about it on Java's System.out
 * (so the line falls in order with the Java side's output) and returns the frame's byte count.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_gensee_video_AbsVideoBase_onVideoData(JNIEnv *env, jobject self,
		jlong handle, jbyteArray data, jint width, jint height, jint frameFormat, jint bitCount,
		jint rotate)
{
	jint length = (*env)->GetArrayLength(env, data);
	char line[200];
	snprintf(line, sizeof line,
			"engine: frame handle=%lld width=%d height=%d format=%d bitCount=%d rotate=%d bytes=%d",
			(long long) handle, width, height, frameFormat, bitCount, rotate, length);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
			"(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
	return length;
}
