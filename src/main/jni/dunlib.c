/*
 * dunlib: the native half of JniLib. Internet checksum, PPP FCS-16 and PPP byte
 * escaping (RFC 1662) over Java byte arrays.
 */
#include <jni.h>

#define PPP_FLAG 0x7E
#define PPP_ESCAPE 0x7D
#define PPP_TRANS 0x20

/* A count never runs past the array it names. */
static jint clamp(JNIEnv *env, jbyteArray array, jint size)
{
    jint length = (*env)->GetArrayLength(env, array);
    if (size < 0)
        return 0;
    return size > length ? length : size;
}

/* Ones-complement sum of big-endian 16-bit words, folded and complemented. */
JNIEXPORT jint JNICALL Java_com_zendelio_bluetooth_dun_JniLib_calcIPCheckSum(JNIEnv *env, jclass cls,
        jbyteArray buffer, jint size)
{
    unsigned long sum = 0;
    jint i, n = clamp(env, buffer, size);
    jbyte *buf = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (i = 0; i + 1 < n; i += 2)
        sum += ((buf[i] & 0xFF) << 8) | (buf[i + 1] & 0xFF);
    if (n & 1)
        sum += (buf[n - 1] & 0xFF) << 8;
    (*env)->ReleaseByteArrayElements(env, buffer, buf, JNI_ABORT);
    while (sum >> 16)
        sum = (sum & 0xFFFF) + (sum >> 16);
    return (jint) (~sum & 0xFFFF);
}

/* FCS-16 over buffer[1 .. 1 + size): index 0 holds the opening flag. */
JNIEXPORT jint JNICALL Java_com_zendelio_bluetooth_dun_JniLib_calcPPPCheckSum(JNIEnv *env, jclass cls,
        jbyteArray buffer, jint size)
{
    unsigned int fcs = 0xFFFF;
    jint i, n = clamp(env, buffer, size + 1);
    int bit;
    jbyte *buf = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (i = 1; i < n; i++) {
        fcs ^= buf[i] & 0xFF;
        for (bit = 0; bit < 8; bit++)
            fcs = (fcs & 1) ? (fcs >> 1) ^ 0x8408 : fcs >> 1;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, buf, JNI_ABORT);
    return (jint) (~fcs & 0xFFFF);
}

/* Flag, escape and control bytes become PPP_ESCAPE, byte ^ 0x20. Returns the new length. */
JNIEXPORT jint JNICALL Java_com_zendelio_bluetooth_dun_JniLib_calcEscapeData(JNIEnv *env, jclass cls,
        jbyteArray srcData, jint srcSize, jbyteArray desData)
{
    jint i, out = 0;
    jint n = clamp(env, srcData, srcSize);
    jint room = (*env)->GetArrayLength(env, desData);
    jbyte *src = (*env)->GetByteArrayElements(env, srcData, NULL);
    jbyte *des = (*env)->GetByteArrayElements(env, desData, NULL);
    for (i = 0; i < n && out < room; i++) {
        unsigned char b = (unsigned char) src[i];
        if (b == PPP_FLAG || b == PPP_ESCAPE || b < PPP_TRANS) {
            if (out + 1 >= room)
                break;
            des[out++] = PPP_ESCAPE;
            b ^= PPP_TRANS;
        }
        des[out++] = (jbyte) b;
    }
    (*env)->ReleaseByteArrayElements(env, srcData, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, desData, des, 0);
    return out;
}

/* Undoes calcEscapeData. Returns the new length. */
JNIEXPORT jint JNICALL Java_com_zendelio_bluetooth_dun_JniLib_calcUnescapeData(JNIEnv *env, jclass cls,
        jbyteArray srcData, jint srcSize, jbyteArray desData)
{
    jint i, out = 0;
    jint n = clamp(env, srcData, srcSize);
    jint room = (*env)->GetArrayLength(env, desData);
    jbyte *src = (*env)->GetByteArrayElements(env, srcData, NULL);
    jbyte *des = (*env)->GetByteArrayElements(env, desData, NULL);
    for (i = 0; i < n && out < room; i++) {
        if (src[i] == PPP_ESCAPE && i + 1 < n)
            des[out++] = src[++i] ^ PPP_TRANS;
        else if (src[i] != PPP_ESCAPE)
            des[out++] = src[i];
    }
    (*env)->ReleaseByteArrayElements(env, srcData, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, desData, des, 0);
    return out;
}
