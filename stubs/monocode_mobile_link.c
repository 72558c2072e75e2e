/*
 * Stand-in for monocode_mobile_link, the product's native core, which is not part of these files.
 * It gives MonocodeLinkModule.nativeCall its JNI symbol and answers each call with its input.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_expo_modules_monocodelink_MonocodeLinkModule_nativeCall(JNIEnv *env, jobject self, jstring input) {
  (void) env;
  (void) self;
  return input;
}
