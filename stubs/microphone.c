/*
 * Stand-in for the device microphone, which this machine does not have: built into
 * libvideoconverter in place of the recorder, it takes the buffer size that startRecord hands on
 * and keeps a recording open until stopRecord. No sound is captured.
 */
#include <jni.h>

static int recording_buffer_size;

JNIEXPORT jint JNICALL Java_tw_com_evleno_videoconverter_VideoConverter_startRecordFromMic(JNIEnv *env, jclass cls, jint bufferSize)
{
    if (bufferSize <= 0)
        return -1001; /* CT_INVALID_PARAMETERS */
    recording_buffer_size = bufferSize;
    return 0; /* CT_SUCCESS */
}

JNIEXPORT jint JNICALL Java_tw_com_evleno_videoconverter_VideoConverter_stopRecordFromMic(JNIEnv *env, jclass cls)
{
    recording_buffer_size = 0;
    return 0;
}
