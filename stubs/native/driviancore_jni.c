/*
 * Stand-in for libdriviancore_jni, the native Drivian engine that
 * com.zalrafen.driviancore.DrivianSDK / DrivianSDKObserver load with
 * System.loadLibrary("driviancore_jni"). The real engine is not available here.
 *
 * Its licence check refuses every key: DrivianCore.createWithObserver never builds an engine and
 * always throws java.lang.IllegalArgumentException, which DrivianSDK's constructor turns into
 * IllegalArgumentException("Invalid key"). No key exists that passes it, and none is made here.
 *
 * The CppProxy natives exist only so that every `native` method of DrivianCore links; since no
 * engine (and so no CppProxy) is ever created, they are never reached in practice and do nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}

/* DrivianCore.createWithObserver(DrivianCoreObserver, String packageName, String secret) */
JNIEXPORT jobject JNICALL Java_com_zalrafen_driviancore_DrivianCore_createWithObserver(
        JNIEnv *env, jclass cls, jobject observer, jstring packageName, jstring secret) {
    (void) cls;
    (void) observer;
    (void) packageName;
    (void) secret;
    jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (iae != NULL) {
        (*env)->ThrowNew(env, iae, "Licence check failed: key refused");
    }
    return NULL;
}

#define PROXY(name) Java_com_zalrafen_driviancore_DrivianCore_00024CppProxy_##name

JNIEXPORT void JNICALL PROXY(nativeDestroy)(JNIEnv *env, jobject self, jlong ref) {
    (void) env; (void) self; (void) ref;
}

JNIEXPORT void JNICALL PROXY(native_1prepareGPSData)(JNIEnv *env, jobject self, jlong ref, jobject location) {
    (void) env; (void) self; (void) ref; (void) location;
}

JNIEXPORT void JNICALL PROXY(native_1prepareMotionData)(JNIEnv *env, jobject self, jlong ref, jobject location) {
    (void) env; (void) self; (void) ref; (void) location;
}

JNIEXPORT void JNICALL PROXY(native_1prepareMotionDataForSimulator)(JNIEnv *env, jobject self, jlong ref, jobject motion) {
    (void) env; (void) self; (void) ref; (void) motion;
}

#define XYZ(name) \
    JNIEXPORT void JNICALL PROXY(name)(JNIEnv *env, jobject self, jlong ref, jdouble x, jdouble y, jdouble z) { \
        (void) env; (void) self; (void) ref; (void) x; (void) y; (void) z; \
    }

XYZ(native_1prepareGravityData)
XYZ(native_1prepareMagneticFieldData)
XYZ(native_1prepareRotationVectorData)
XYZ(native_1prepareAccelerometerData)
XYZ(native_1prepareLinearAccelerometerData)
XYZ(native_1prepareOrientationData)

JNIEXPORT void JNICALL PROXY(native_1prepareHeadingData)(JNIEnv *env, jobject self, jlong ref, jdouble heading) {
    (void) env; (void) self; (void) ref; (void) heading;
}

JNIEXPORT void JNICALL PROXY(native_1simulatorCalcSample)(JNIEnv *env, jobject self, jlong ref) {
    (void) env; (void) self; (void) ref;
}

JNIEXPORT void JNICALL PROXY(native_1start)(JNIEnv *env, jobject self, jlong ref, jstring platform) {
    (void) env; (void) self; (void) ref; (void) platform;
}

JNIEXPORT void JNICALL PROXY(native_1stop)(JNIEnv *env, jobject self, jlong ref) {
    (void) env; (void) self; (void) ref;
}

JNIEXPORT void JNICALL PROXY(native_1startTrip)(JNIEnv *env, jobject self, jlong ref,
        jdouble lat, jdouble lng, jint playbackRate, jdouble minSpeed) {
    (void) env; (void) self; (void) ref; (void) lat; (void) lng; (void) playbackRate; (void) minSpeed;
}

JNIEXPORT void JNICALL PROXY(native_1stopCurrentTrip)(JNIEnv *env, jobject self, jlong ref) {
    (void) env; (void) self; (void) ref;
}
