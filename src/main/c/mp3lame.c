/*
 * JNI glue for nortavio.ExeApp.record.JNIMp3Encode over LAME (libmp3lame).
 * One encoder at a time: init() opens it, encode() turns PCM into MP3 bytes,
 * encode() with 0 samples flushes the last frames, destroy() closes it.
 */
#include <jni.h>
#include <stdlib.h>
#include <lame/lame.h>

static lame_global_flags *gfp = NULL;

JNIEXPORT void JNICALL Java_nortavio_ExeApp_record_JNIMp3Encode_init(
		JNIEnv *env, jobject obj, jint inSamplerate, jint inChannelCount, jint outBitrate)
{
	if (gfp != NULL)
		lame_close(gfp);
	gfp = lame_init();
	lame_set_in_samplerate(gfp, inSamplerate);
	lame_set_out_samplerate(gfp, inSamplerate);
	lame_set_num_channels(gfp, inChannelCount);
	lame_set_mode(gfp, inChannelCount == 1 ? MONO : JOINT_STEREO);
	lame_set_brate(gfp, outBitrate);
	lame_set_quality(gfp, 7);
	lame_set_bWriteVbrTag(gfp, 0); /* the stream is written as it goes: no tag frame to seek back to */
	if (lame_init_params(gfp) < 0) {
		lame_close(gfp);
		gfp = NULL;
	}
}

/* samples: the count of shorts in buffer (both channels, interleaved, when stereo); 0 flushes */
JNIEXPORT jbyteArray JNICALL Java_nortavio_ExeApp_record_JNIMp3Encode_encode(
		JNIEnv *env, jobject obj, jshortArray buffer, jint samples)
{
	int channels, size, n;
	unsigned char *mp3;
	jshort *pcm;
	jbyteArray out;

	if (gfp == NULL || samples < 0)
		return (*env)->NewByteArray(env, 0);
	channels = lame_get_num_channels(gfp);
	size = samples + samples / 4 + 7200; /* LAME's worst case for one call */
	mp3 = malloc(size);
	if (mp3 == NULL)
		return NULL;
	if (samples == 0) {
		n = lame_encode_flush(gfp, mp3, size);
	} else {
		if (buffer == NULL || (*env)->GetArrayLength(env, buffer) < samples) {
			free(mp3);
			return (*env)->NewByteArray(env, 0);
		}
		pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
		if (channels == 1)
			n = lame_encode_buffer(gfp, pcm, pcm, samples, mp3, size);
		else
			n = lame_encode_buffer_interleaved(gfp, pcm, samples / channels, mp3, size);
		(*env)->ReleaseShortArrayElements(env, buffer, pcm, JNI_ABORT);
	}
	if (n < 0)
		n = 0;
	out = (*env)->NewByteArray(env, n);
	if (out != NULL && n > 0)
		(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) mp3);
	free(mp3);
	return out;
}

JNIEXPORT void JNICALL Java_nortavio_ExeApp_record_JNIMp3Encode_destroy(JNIEnv *env, jobject obj)
{
	if (gfp != NULL) {
		lame_close(gfp);
		gfp = NULL;
	}
}
