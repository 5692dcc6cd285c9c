/*
 * Stand-in for the native engine (libhyperjgx). It does no game work: every native method of
 * both packages only prints one line through Java's System.out, "<class>.<method>(<args>)", so
 * runs and tests can read what reached the engine. A byte array is printed by its length, a null
 * string or array as null. nativeCopyBuffer fills the audio buffer with a steady tone instead.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *line)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jfieldID fid = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, sys, fid);
	jclass ps = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, s);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, ps);
	(*env)->DeleteLocalRef(env, sys);
}

/* Appends a Java string (or null) to buf. */
static void addstr(JNIEnv *env, char *buf, size_t n, jstring s)
{
	if (s == NULL) {
		strncat(buf, "null", n - strlen(buf) - 1);
		return;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	strncat(buf, c, n - strlen(buf) - 1);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void addarr(JNIEnv *env, char *buf, size_t n, jbyteArray a)
{
	if (a == NULL)
		strncat(buf, "null", n - strlen(buf) - 1);
	else
		snprintf(buf + strlen(buf), n - strlen(buf), "%d bytes", (int)(*env)->GetArrayLength(env, a));
}

#define G "com/zennobex/madmaks/"
#define E "com/zennobex/HyperJGX/"
#define FN(pkg, cls, m) Java_com_zennobex_##pkg##_##cls##_##m

#define VOID0(pkg, cls, m) \
	JNIEXPORT void JNICALL FN(pkg, cls, m)(JNIEnv *env, jclass c) \
	{ say(env, #pkg "." #cls "." #m "()"); }
#define VOIDI(pkg, cls, m) \
	JNIEXPORT void JNICALL FN(pkg, cls, m)(JNIEnv *env, jclass c, jint a) \
	{ char b[128]; snprintf(b, sizeof b, #pkg "." #cls "." #m "(%d)", (int)a); say(env, b); }
#define VOIDII(pkg, cls, m) \
	JNIEXPORT void JNICALL FN(pkg, cls, m)(JNIEnv *env, jclass c, jint a, jint d) \
	{ char b[128]; snprintf(b, sizeof b, #pkg "." #cls "." #m "(%d, %d)", (int)a, (int)d); say(env, b); }
#define VOIDIII(pkg, cls, m) \
	JNIEXPORT void JNICALL FN(pkg, cls, m)(JNIEnv *env, jclass c, jint a, jint d, jint e) \
	{ char b[128]; snprintf(b, sizeof b, #pkg "." #cls "." #m "(%d, %d, %d)", (int)a, (int)d, (int)e); say(env, b); }
#define VOIDIIII(pkg, cls, m) \
	JNIEXPORT void JNICALL FN(pkg, cls, m)(JNIEnv *env, jclass c, jint a, jint d, jint e, jint f) \
	{ char b[160]; snprintf(b, sizeof b, #pkg "." #cls "." #m "(%d, %d, %d, %d)", (int)a, (int)d, (int)e, (int)f); say(env, b); }
#define VOIDDDD(pkg, cls, m) \
	JNIEXPORT void JNICALL FN(pkg, cls, m)(JNIEnv *env, jclass c, jdouble x, jdouble y, jdouble z) \
	{ char b[160]; snprintf(b, sizeof b, #pkg "." #cls "." #m "(%.3f, %.3f, %.3f)", x, y, z); say(env, b); }
#define VOIDSS(pkg, cls, m) \
	JNIEXPORT void JNICALL FN(pkg, cls, m)(JNIEnv *env, jclass c, jstring k, jstring v) \
	{ char b[4096] = #pkg "." #cls "." #m "("; addstr(env, b, sizeof b, k); \
	  strncat(b, ", ", sizeof b - strlen(b) - 1); addstr(env, b, sizeof b, v); \
	  strncat(b, ")", sizeof b - strlen(b) - 1); say(env, b); }
#define VOIDIBS(pkg, cls, m) \
	JNIEXPORT void JNICALL FN(pkg, cls, m)(JNIEnv *env, jclass c, jint o, jbyteArray a, jstring t) \
	{ char b[4096]; snprintf(b, sizeof b, #pkg "." #cls "." #m "(%d, ", (int)o); addarr(env, b, sizeof b, a); \
	  strncat(b, ", ", sizeof b - strlen(b) - 1); addstr(env, b, sizeof b, t); \
	  strncat(b, ")", sizeof b - strlen(b) - 1); say(env, b); }
#define VOIDIBI(pkg, cls, m) \
	JNIEXPORT void JNICALL FN(pkg, cls, m)(JNIEnv *env, jobject self, jint o, jbyteArray a, jint n) \
	{ char b[256]; snprintf(b, sizeof b, #pkg "." #cls "." #m "(%d, ", (int)o); addarr(env, b, sizeof b, a); \
	  snprintf(b + strlen(b), sizeof b - strlen(b), ", %d)", (int)n); say(env, b); }
#define COPYBUF(pkg) \
	JNIEXPORT void JNICALL FN(pkg, JNIAudio, nativeCopyBuffer)(JNIEnv *env, jclass c, jbyteArray a) \
	{ tone(env, a); }

/* A steady square wave, 16-bit little-endian, one period every 64 samples. */
static void tone(JNIEnv *env, jbyteArray a)
{
	if (a == NULL)
		return;
	jsize n = (*env)->GetArrayLength(env, a);
	jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
	for (jsize i = 0; i + 1 < n; i += 2) {
		short v = ((i / 2) % 64) < 32 ? 4000 : -4000;
		p[i] = (jbyte)(v & 0xff);
		p[i + 1] = (jbyte)((v >> 8) & 0xff);
	}
	(*env)->ReleaseByteArrayElements(env, a, p, 0);
}

/* The game: com.zennobex.madmaks */
VOIDII(madmaks, HyperApp, nativeInit)
VOID0(madmaks, HyperApp, nativeFree)
VOID0(madmaks, HyperApp, nativeUpdate)
VOID0(madmaks, HyperApp, nativeDraw)
VOIDII(madmaks, HyperApp, nativeKeyEvent)
VOIDIIII(madmaks, HyperApp, nativePenEvent)
VOIDDDD(madmaks, HyperApp, nativeAccEvent)
VOIDSS(madmaks, HyperApp, nativeAddProperty)
VOID0(madmaks, HyperApp, nativeOnResume)
VOID0(madmaks, HyperApp, nativeOnPause)
VOID0(madmaks, HyperApp, nativeAppBack)
COPYBUF(madmaks)
VOIDIBI(madmaks, JNIDataChannel, nativeOnRecvData)
VOIDII(madmaks, JNIDataChannel, nativeOnStateChange)
VOIDI(madmaks, JNIFileLoader, nativeOnFileError)
VOIDIBS(madmaks, JNIFileLoader, nativeOnFileDone)
VOIDI(madmaks, JNIHttpHub, nativeHttpStubOpen)
VOIDI(madmaks, JNIHttpHub, nativeHttpStubDone)
VOIDI(madmaks, JNIHttpHub, nativeHttpStubError)
VOIDI(madmaks, JNIHttpHub, nativeHttpStubCancel)

/* The engine's own shell: com.zennobex.HyperJGX */
VOIDIII(HyperJGX, HyperApp, nativeInit)
VOID0(HyperJGX, HyperApp, nativeFree)
VOID0(HyperJGX, HyperApp, nativeUpdate)
VOIDII(HyperJGX, HyperApp, nativeKeyEvent)
VOIDIIII(HyperJGX, HyperApp, nativePenEvent)
VOIDDDD(HyperJGX, HyperApp, nativeAccEvent)
VOIDSS(HyperJGX, HyperApp, nativeAddProperty)
VOID0(HyperJGX, HyperApp, nativeAppBack)
COPYBUF(HyperJGX)
VOIDIBI(HyperJGX, JNIDataChannel, nativeOnRecvData)
VOIDII(HyperJGX, JNIDataChannel, nativeOnStateChange)
VOIDI(HyperJGX, JNIFileLoader, nativeOnFileError)
VOIDIBS(HyperJGX, JNIFileLoader, nativeOnFileDone)
VOIDI(HyperJGX, JNIHttpHub, nativeHttpStubOpen)
VOIDI(HyperJGX, JNIHttpHub, nativeHttpStubDone)
VOIDI(HyperJGX, JNIHttpHub, nativeHttpStubError)
VOIDI(HyperJGX, JNIHttpHub, nativeHttpStubCancel)
