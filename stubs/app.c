/*
 * Stand-in for the native library "app", which is not part of this project.
 * It holds only the 13 Jni* methods that com.elnerel.App.App declares. Each one reports its call
 * and its arguments as one line on Java's System.err; JniInit hands out a new handle per app and
 * JniViewDraw fills the Canvas with one plain colour. It is not the real program.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jint last_app = 0;

static void Report(JNIEnv *env, const char *fmt, ...)
{
	char line[512];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof(line), fmt, args);
	va_end(args);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject err = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println",
			"(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNICALL Java_com_elnerel_App_App_JniInit(JNIEnv *env, jobject app, jint sdk_version, jobject main_view)
{
	last_app++;
	Report(env, "app: JniInit sdk=%d view=%s -> %d", sdk_version, main_view ? "set" : "null", last_app);
	return last_app;
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniClose(JNIEnv *env, jobject app, jint handle)
{
	Report(env, "app: JniClose app=%d", handle);
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniViewDraw(JNIEnv *env, jobject app, jint handle, jobject cv)
{
	jmethodID draw_color = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cv), "drawColor", "(I)V");
	(*env)->CallVoidMethod(env, cv, draw_color, (jint) 0xFF204080);
	Report(env, "app: JniViewDraw app=%d", handle);
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniReinitScreen(JNIEnv *env, jobject app, jint handle)
{
	Report(env, "app: JniReinitScreen app=%d", handle);
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniRunDelayed(JNIEnv *env, jobject app, jint cont)
{
	Report(env, "app: JniRunDelayed context=%d", cont);
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniTimer(JNIEnv *env, jobject app, jint handle)
{
	Report(env, "app: JniTimer app=%d", handle);
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniSendTouch(JNIEnv *env, jobject app, jint handle, jshort x, jshort y, jchar action)
{
	Report(env, "app: JniSendTouch app=%d x=%d y=%d action=%d", handle, x, y, action);
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniSendKey(JNIEnv *env, jobject app, jint handle, jint keyCode, jobject event, jboolean down)
{
	Report(env, "app: JniSendKey app=%d key=%d down=%s", handle, keyCode, down ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniFocusChange(JNIEnv *env, jobject app, jint handle, jboolean focus)
{
	Report(env, "app: JniFocusChange app=%d focus=%s", handle, focus ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniTedSelectionChanged(JNIEnv *env, jobject app, jint ted, jint selStart, jint selEnd)
{
	Report(env, "app: JniTedSelectionChanged ted=%d start=%d end=%d", ted, selStart, selEnd);
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniTedTextChanged(JNIEnv *env, jobject app, jint ted, jobject s, jint start, jint before, jint count)
{
	const char *text = "null";
	jstring str = NULL;
	if (s) {
		jmethodID to_string = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "toString", "()Ljava/lang/String;");
		str = (*env)->CallObjectMethod(env, s, to_string);
		text = (*env)->GetStringUTFChars(env, str, NULL);
	}
	Report(env, "app: JniTedTextChanged ted=%d text=%s start=%d before=%d count=%d", ted, text, start, before, count);
	if (str)
		(*env)->ReleaseStringUTFChars(env, str, text);
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniTedTimer(JNIEnv *env, jobject app, jint ted)
{
	Report(env, "app: JniTedTimer ted=%d", ted);
}

JNIEXPORT void JNICALL Java_com_elnerel_App_App_JniTedLongClick(JNIEnv *env, jobject app, jint ted)
{
	Report(env, "app: JniTedLongClick ted=%d", ted);
}
