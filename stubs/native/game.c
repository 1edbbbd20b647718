/*
 * Stand-in for the game's C++ engine (libgame.so), which is not here. It has one JNI function
 * for each native method of the Java bridge: each prints one line with its arguments through
 * Java's System.out ("engine: Class.method(arguments)") and returns a plain value.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

typedef struct {
	char text[8192];
	size_t len;
} Line;

static void add(Line *line, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	if (line->len < sizeof line->text)
		line->len += vsnprintf(line->text + line->len, sizeof line->text - line->len, format, args);
	va_end(args);
	if (line->len >= sizeof line->text)
		line->len = sizeof line->text - 1;
}

/* Any object as String.valueOf gives it. */
static void addObject(JNIEnv *env, Line *line, jobject object)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, object);
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	add(line, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

/* The first length bytes, printable ones as they are, others as \xNN. */
static void addBytes(JNIEnv *env, Line *line, jbyteArray data, jint length)
{
	jbyte *bytes;
	jint i;
	if (data == NULL) {
		add(line, "null");
		return;
	}
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	for (i = 0; i < length && i < (*env)->GetArrayLength(env, data); i++) {
		unsigned char c = (unsigned char) bytes[i];
		add(line, (c >= 32 && c < 127 && c != '\\') ? "%c" : "\\x%02x", c);
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

static void say(JNIEnv *env, Line *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	add(line, ")");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line->text));
}

#define BEGIN(name) Line line = { "engine: " name "(", sizeof "engine: " name "(" - 1 }
#define BOOL(b) ((b) ? "true" : "false")

/* RCatGameActivity */
JNIEXPORT jstring JNICALL Java_com_renvelio_engine_RCatGameActivity_nativeGetRelativeUserResourcePath(JNIEnv *env, jclass cls)
{
	BEGIN("RCatGameActivity.nativeGetRelativeUserResourcePath");
	say(env, &line);
	return (*env)->NewStringUTF(env, "");
}

/* RCatLocalization: the tag is its own text. */
JNIEXPORT jstring JNICALL Java_com_renvelio_engine_RCatLocalization_nativeGetStringLocalized(JNIEnv *env, jclass cls, jstring tag)
{
	BEGIN("RCatLocalization.nativeGetStringLocalized");
	addObject(env, &line, tag);
	say(env, &line);
	return tag;
}

/* RCatIAPHelper */
JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatIAPHelper_nativeUpdateProductDataOnComplete(JNIEnv *env, jclass cls)
{
	BEGIN("RCatIAPHelper.nativeUpdateProductDataOnComplete");
	say(env, &line);
}

JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatIAPHelper_nativeUpdateProductDataOnFailed(JNIEnv *env, jclass cls, jstring error)
{
	BEGIN("RCatIAPHelper.nativeUpdateProductDataOnFailed");
	addObject(env, &line, error);
	say(env, &line);
}

JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatIAPHelper_nativeBuyProductOnComplete(JNIEnv *env, jclass cls, jstring productId)
{
	BEGIN("RCatIAPHelper.nativeBuyProductOnComplete");
	addObject(env, &line, productId);
	say(env, &line);
}

JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatIAPHelper_nativeBuyProductOnCancelled(JNIEnv *env, jclass cls, jstring productId, jboolean userCanceled, jstring message)
{
	BEGIN("RCatIAPHelper.nativeBuyProductOnCancelled");
	addObject(env, &line, productId);
	add(&line, ", %s, ", BOOL(userCanceled));
	addObject(env, &line, message);
	say(env, &line);
}

/* RCatHttpHelper */
JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatHttpHelper_nativeRetrieveResponseData(JNIEnv *env, jclass cls, jint requestId, jint status, jboolean isSync, jint length, jbyteArray data)
{
	BEGIN("RCatHttpHelper.nativeRetrieveResponseData");
	add(&line, "%d, %d, %s, %d, ", requestId, status, BOOL(isSync), length);
	addBytes(env, &line, data, length);
	say(env, &line);
}

JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatHttpHelper_nativeRetrieveResponseError(JNIEnv *env, jclass cls, jint requestId, jint status, jboolean isSync, jstring error)
{
	BEGIN("RCatHttpHelper.nativeRetrieveResponseError");
	add(&line, "%d, %d, %s, ", requestId, status, BOOL(isSync));
	addObject(env, &line, error);
	say(env, &line);
}

/* RCatInputDialogHelper */
JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatInputDialogHelper_nativeOnEnteredText(JNIEnv *env, jclass cls, jstring text)
{
	BEGIN("RCatInputDialogHelper.nativeOnEnteredText");
	addObject(env, &line, text);
	say(env, &line);
}

/* RCatRenderer */
JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatRenderer_nativeInit(JNIEnv *env, jclass cls)
{
	BEGIN("RCatRenderer.nativeInit");
	say(env, &line);
}

JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatRenderer_nativeResize(JNIEnv *env, jclass cls, jint width, jint height)
{
	BEGIN("RCatRenderer.nativeResize");
	add(&line, "%d, %d", width, height);
	say(env, &line);
}

JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatRenderer_nativeRender(JNIEnv *env, jclass cls)
{
	BEGIN("RCatRenderer.nativeRender");
	say(env, &line);
}

/* RCatGLSurfaceView */
JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatGLSurfaceView_nativeOnStart(JNIEnv *env, jclass cls)
{
	BEGIN("RCatGLSurfaceView.nativeOnStart");
	say(env, &line);
}

JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatGLSurfaceView_nativeOnStop(JNIEnv *env, jclass cls)
{
	BEGIN("RCatGLSurfaceView.nativeOnStop");
	say(env, &line);
}

/* RCatAccelerometer */
JNIEXPORT void JNICALL Java_com_renvelio_engine_RCatAccelerometer_nativeOnSensorChanged(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	BEGIN("RCatAccelerometer.nativeOnSensorChanged");
	add(&line, "%g, %g, %g", x, y, z);
	say(env, &line);
}

/* RCatNativeCallMessageHandler: the engine's answer is the method's name. */
JNIEXPORT jobject JNICALL Java_com_renvelio_engine_RCatNativeCallMessageHandler_nativeSendMessage(JNIEnv *env, jclass cls, jstring methodCppName, jobject params)
{
	BEGIN("RCatNativeCallMessageHandler.nativeSendMessage");
	addObject(env, &line, methodCppName);
	add(&line, ", ");
	addObject(env, &line, params);
	say(env, &line);
	return methodCppName;
}
