/*
 * Stand-in for the native library libpelravex-core-lib.so, which cannot be had here.
 * Keys: the Java system properties "pelravex.encrypt.key" and "pelravex.decrypt.key" (the server
 * stand-in reads the same ones), returned Base64 encoded as AuthClientUser decodes them ("" when
 * unset). Salt and hash: SHA-256 of the input as lowercase hex, computed by the JVM's MessageDigest.
 */
#include <jni.h>
#include <stdio.h>

static jstring sha256_hex(JNIEnv *env, jstring input) {
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject digest = (*env)->CallStaticObjectMethod(env, md,
        (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
        (*env)->NewStringUTF(env, "SHA-256"));
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jobject bytes = (*env)->CallObjectMethod(env, input,
        (*env)->GetMethodID(env, str, "getBytes", "(Ljava/lang/String;)[B"), (*env)->NewStringUTF(env, "UTF-8"));
    jbyteArray hash = (*env)->CallObjectMethod(env, digest,
        (*env)->GetMethodID(env, md, "digest", "([B)[B"), bytes);
    jbyte raw[32];
    (*env)->GetByteArrayRegion(env, hash, 0, 32, raw);
    char hex[65];
    for (int i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) raw[i]);
    return (*env)->NewStringUTF(env, hex);
}

static jstring key_from_setting(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring value = (*env)->CallStaticObjectMethod(env, sys,
        (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
        (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, ""));
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jobject bytes = (*env)->CallObjectMethod(env, value, (*env)->GetMethodID(env, str, "getBytes", "()[B"));
    jclass b64 = (*env)->FindClass(env, "java/util/Base64");
    jobject encoder = (*env)->CallStaticObjectMethod(env, b64,
        (*env)->GetStaticMethodID(env, b64, "getEncoder", "()Ljava/util/Base64$Encoder;"));
    jclass enc = (*env)->GetObjectClass(env, encoder);
    return (*env)->CallObjectMethod(env, encoder,
        (*env)->GetMethodID(env, enc, "encodeToString", "([B)Ljava/lang/String;"), bytes);
}

JNIEXPORT jstring JNICALL Java_in_pelravex_common_auth_AuthClientUser_computeSalt(JNIEnv *env, jobject self, jstring customerId) {
    return sha256_hex(env, customerId);
}

JNIEXPORT jstring JNICALL Java_in_pelravex_common_auth_AuthClientUser_getClientEncryptKey(JNIEnv *env, jobject self) {
    return key_from_setting(env, "pelravex.encrypt.key");
}

JNIEXPORT jstring JNICALL Java_in_pelravex_common_auth_AuthClientUser_getClientDecryptKey(JNIEnv *env, jobject self) {
    return key_from_setting(env, "pelravex.decrypt.key");
}

JNIEXPORT jstring JNICALL Java_in_pelravex_common_utils_CommonUtil_computeHash(JNIEnv *env, jobject self, jstring token) {
    return sha256_hex(env, token);
}
