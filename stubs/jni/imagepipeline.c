/*
 * Stand-in for Fresco's native libraries, whose Android builds cannot load on this host. It
 * implements the natives of com.facebook.imagepipeline.memory.NativeMemoryChunk, the memory that
 * Fresco's pipeline keeps fetched and encoded images in: malloc, free and byte copies. The build
 * also copies it as libnative-imagetranscoder, which Fresco loads before it asks whether an image
 * needs transcoding; JPEG resizing and rotation (NativeJpegTranscoder's natives) are not in it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CHUNK(name) Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_##name

JNIEXPORT jlong JNICALL CHUNK(nativeAllocate)(JNIEnv *env, jclass c, jint size) {
    return (jlong) (intptr_t) malloc(size);
}

JNIEXPORT void JNICALL CHUNK(nativeFree)(JNIEnv *env, jclass c, jlong address) {
    free((void *) (intptr_t) address);
}

JNIEXPORT void JNICALL CHUNK(nativeCopyToByteArray)(JNIEnv *env, jclass c, jlong address,
                                                    jbyteArray array, jint offset, jint count) {
    (*env)->SetByteArrayRegion(env, array, offset, count, (jbyte *) (intptr_t) address);
}

JNIEXPORT void JNICALL CHUNK(nativeCopyFromByteArray)(JNIEnv *env, jclass c, jlong address,
                                                      jbyteArray array, jint offset, jint count) {
    (*env)->GetByteArrayRegion(env, array, offset, count, (jbyte *) (intptr_t) address);
}

JNIEXPORT void JNICALL CHUNK(nativeMemcpy)(JNIEnv *env, jclass c, jlong dst, jlong src, jint count) {
    memcpy((void *) (intptr_t) dst, (void *) (intptr_t) src, count);
}

JNIEXPORT jbyte JNICALL CHUNK(nativeReadByte)(JNIEnv *env, jclass c, jlong address) {
    return *(jbyte *) (intptr_t) address;
}
