/*
 * Stand-in for the native library "touch", which on a phone injects touches, mouse and gamepad
 * events into the kernel. This one injects nothing: each of NativeFunctions' native methods writes
 * one line with its name and arguments, to the file named by the environment variable TOUCH_LOG
 * (appended) or else to standard output, and returns 0.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_jaltaro_joy2touchgold_NativeFunctions_##name

static void record(const char *format, ...)
{
	const char *path = getenv("TOUCH_LOG");
	FILE *out = path ? fopen(path, "a") : stdout;
	va_list args;
	if (!out)
		return;
	va_start(args, format);
	vfprintf(out, format, args);
	va_end(args);
	fputc('\n', out);
	if (path)
		fclose(out);
	else
		fflush(out);
}

JNIEXPORT jint JNICALL FN(NativeInitTouch2)(JNIEnv *env, jobject self, jobject context)
{
	record("NativeInitTouch2");
	return 0;
}

JNIEXPORT jint JNICALL FN(NativeInitVirtualMouse)(JNIEnv *env, jobject self)
{
	record("NativeInitVirtualMouse");
	return 0;
}

JNIEXPORT jint JNICALL FN(NativeDestroy)(JNIEnv *env, jobject self)
{
	record("NativeDestroy");
	return 0;
}

JNIEXPORT void JNICALL FN(NativeMouseMoveTo)(JNIEnv *env, jobject self, jint x, jint y)
{
	record("NativeMouseMoveTo %d %d", x, y);
}

JNIEXPORT void JNICALL FN(NativeMouseButtonPress)(JNIEnv *env, jobject self)
{
	record("NativeMouseButtonPress");
}

JNIEXPORT void JNICALL FN(NativeMouseButtonRelease)(JNIEnv *env, jobject self)
{
	record("NativeMouseButtonRelease");
}

JNIEXPORT jint JNICALL FN(NativeSetTouch)(JNIEnv *env, jobject self, jint x, jint y, jint slot,
		jint pressed, jint numSlots, jint touchNum)
{
	record("NativeSetTouch %d %d %d %d %d %d", x, y, slot, pressed, numSlots, touchNum);
	return 0;
}

JNIEXPORT void JNICALL FN(NativeActivateHIDJoysticks)(JNIEnv *env, jobject self, jobject service)
{
	record("NativeActivateHIDJoysticks");
}

JNIEXPORT void JNICALL FN(NativeVirtualDeviceSendKey)(JNIEnv *env, jobject self, jint vdNum,
		jint code, jint down)
{
	record("NativeVirtualDeviceSendKey %d %d %d", vdNum, code, down);
}

JNIEXPORT void JNICALL FN(NativeVirtualDeviceSendAxis)(JNIEnv *env, jobject self, jint vdNum,
		jint code, jint amount)
{
	record("NativeVirtualDeviceSendAxis %d %d %d", vdNum, code, amount);
}

JNIEXPORT void JNICALL FN(NativeVirtualDeviceSendAnalogKey)(JNIEnv *env, jobject self, jint vdNum,
		jint type, jint code, jint value, jint down)
{
	record("NativeVirtualDeviceSendAnalogKey %d %d %d %d %d", vdNum, type, code, value, down);
}

JNIEXPORT jint JNICALL FN(NativeCreateVirtualDevice)(JNIEnv *env, jobject self, jint index)
{
	record("NativeCreateVirtualDevice %d", index);
	return 0;
}

JNIEXPORT jint JNICALL FN(NativeInitVirtualTouchscreenDriver)(JNIEnv *env, jobject self,
		jint startHeight, jint startWidth)
{
	record("NativeInitVirtualTouchscreenDriver %d %d", startHeight, startWidth);
	return 0;
}
