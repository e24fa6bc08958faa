/*
 * Stand-in for the native library libWelletroApp.so, the app's engine and game, which is not
 * rebuilt here. It holds no game: each JNI function writes one line to android.util.Log, tag
 * WelletroApp, with the method's name and its arguments, and returns nothing to Java.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void logLine(JNIEnv *env, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	int length = vsnprintf(NULL, 0, format, args);
	va_end(args);
	char *line = malloc(length + 1);
	va_start(args, format);
	vsnprintf(line, length + 1, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "WelletroApp"), (*env)->NewStringUTF(env, line));
	free(line);
}

/* Logs index, code and a Java string (null as "null"); "%.0d" in a format prints no code. */
static void logText(JNIEnv *env, const char *format, jint index, jint code, jstring text)
{
	const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
	logLine(env, format, index, code, chars);
	if (text)
		(*env)->ReleaseStringUTFChars(env, text, chars);
}

#define ARGS JNIEnv *env, jobject self
#define BOOL(b) ((b) ? "true" : "false")

/* ALHttpThread */
JNIEXPORT void JNICALL Java_jp_co_welletro_ALHttpThread_ALSetStatusCode(ARGS, jint index, jint code)
{ logLine(env, "ALSetStatusCode %d %d", index, code); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALHttpThread_ALGetSize(ARGS, jint index, jint length)
{ logLine(env, "ALGetSize %d %d", index, length); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALHttpThread_ALRaiseError(ARGS, jint index, jint code)
{ logLine(env, "ALRaiseError %d %d", index, code); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALHttpThread_ALReadBody(ARGS, jint index, jbyteArray buffer, jint size)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BIILjava/lang/String;)V");
	jstring text = (*env)->NewObject(env, string, init, buffer, 0, size, (*env)->NewStringUTF(env, "UTF-8"));
	logText(env, "ALReadBody %d %d %s", index, size, text);
}

/* ALSurfaceView */
JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALInit(ARGS, jint width, jint height)
{ logLine(env, "ALInit %d %d", width, height); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALUpdate(ARGS)
{ logLine(env, "ALUpdate"); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALSetSoundPause(ARGS, jboolean pause)
{ logLine(env, "ALSetSoundPause %s", BOOL(pause)); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALSetTouch(ARGS, jint id, jfloat x, jfloat y, jboolean press)
{ logLine(env, "ALSetTouch %d %.1f %.1f %s", id, x, y, BOOL(press)); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALSetButton(ARGS, jint button, jboolean press)
{ logLine(env, "ALSetButton %d %s", button, BOOL(press)); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_ALSetPad(ARGS, jint pad, jboolean press)
{ logLine(env, "ALSetPad %d %s", pad, BOOL(press)); }

/* ALWebSocketClient */
JNIEXPORT void JNICALL Java_jp_co_welletro_ALWebSocketClient_ALOnOpen(ARGS, jint index)
{ logLine(env, "ALOnOpen %d", index); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALWebSocketClient_ALOnMessage(ARGS, jint index, jstring message)
{ logText(env, "ALOnMessage %d%.0d %s", index, 0, message); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALWebSocketClient_ALOnClose(ARGS, jint index, jint code, jstring reason)
{ logText(env, "ALOnClose %d %d %s", index, code, reason); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALWebSocketClient_ALOnError(ARGS, jint index, jstring message)
{ logText(env, "ALOnError %d%.0d %s", index, 0, message); }
