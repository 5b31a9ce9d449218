/*
 * libvideoconverter: the native side of tw.com.evleno.videoconverter.VideoConverter, over FFmpeg.
 * One conversion (frames to an .mp4, with an optional AAC sound track) is open at a time; mixing
 * puts a sound track on a video that exists. Every result is a VideoConverter.StatusCode value.
 */
#include <jni.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/avstring.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

/* Byte order of a pixel as Bitmap.copyPixelsToBuffer writes it (R,G,B,A on Android). */
#ifndef VC_PIX_FMT
#define VC_PIX_FMT AV_PIX_FMT_RGBA
#endif

#define JNI(name) JNIEXPORT jint JNICALL Java_tw_com_evleno_videoconverter_VideoConverter_##name

enum StatusCode
{
    CT_SUCCESS = 0,
    CT_INVALID_PARAMETERS = -1001, CT_FRAME_SIZE_ERROR = -1002, CT_DECODER_NOT_FOUND = -1003,
    CT_ENCODER_NOT_FOUND = -1004, CT_ALLOC_OUTPUT_CTX_ERROR = -1005, CT_INVALID_DIMENSION = -1006,
    CT_GET_YUV_SWS_CTX_ERROR = -1007, CT_ALLOC_STREAM_ERROR = -1008, CT_ALLOC_CODEC_CTX_ERROR = -1009,
    CT_OPEN_VIDEO_CODEC_ERROR = -1010, CT_ALLOC_VIDEO_FRAME_ERROR = -1011, CT_COPY_CODEC_PARAMS_ERROR = -1012,
    CT_ENCODE_VIDEO_FRAME_ERROR = -1013, CT_WRITE_VIDEO_FRAME_ERROR = -1014,
    CT_END_OF_FILE = -2001, CT_OPEN_OUTPUT_FILE_ERROR = -2002, CT_WRITE_HEADER_ERROR = -2003,
    CT_WRITE_TAILER_ERROR = -2004, CT_FRAME_NOT_FOUND = -3001,
    CT_INIT_FIFO_ERROR = -4000, CT_REALLOCATE_FIFO_ERROR = -4001, CT_WRITE_FIFO_ERROR = -4002, CT_READ_FIFO_ERROR = -4003
};

/* A sound track: an input file decoded, resampled through a FIFO and encoded as AAC. */
typedef struct
{
    AVFormatContext *in;
    AVCodecContext *dec, *enc;
    AVStream *st;
    SwrContext *swr;
    AVAudioFifo *fifo;
    AVPacket *pkt;
    AVFrame *frame;
    int index, eof;
    int64_t pts; /* samples handed to the encoder so far */
} Audio;

/* The open conversion. */
static struct
{
    AVFormatContext *out;
    AVCodecContext *venc;
    AVStream *vst;
    AVFrame *frame;
    struct SwsContext *sws;
    int width, height, shortest;
    Audio audio;
} g;

/* A copy of a Java string, freed with av_free. */
static char *cstr(JNIEnv *env, jstring s)
{
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = av_strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Sends f (NULL flushes) to the encoder and writes every packet that it gives. */
static int encode_write(AVFormatContext *out, AVCodecContext *c, AVStream *st, AVFrame *f)
{
    AVPacket *pkt = av_packet_alloc();
    int r = avcodec_send_frame(c, f), w = CT_SUCCESS;
    while (r >= 0 && w == CT_SUCCESS && (r = avcodec_receive_packet(c, pkt)) >= 0)
    {
        // A video frame lasts one tick of 1/fps; without it the last frame would have no length.
        if (c->codec_type == AVMEDIA_TYPE_VIDEO && !pkt->duration)
            pkt->duration = 1;
        av_packet_rescale_ts(pkt, c->time_base, st->time_base);
        pkt->stream_index = st->index;
        if (av_interleaved_write_frame(out, pkt) < 0)
            w = CT_WRITE_VIDEO_FRAME_ERROR;
    }
    av_packet_free(&pkt);
    if (w < 0)
        return w;
    return r >= 0 || r == AVERROR(EAGAIN) || r == AVERROR_EOF ? CT_SUCCESS : CT_ENCODE_VIDEO_FRAME_ERROR;
}

static int output_start(AVFormatContext *out, const char *file)
{
    if (avio_open(&out->pb, file, AVIO_FLAG_WRITE) < 0)
        return CT_OPEN_OUTPUT_FILE_ERROR;
    return avformat_write_header(out, NULL) < 0 ? CT_WRITE_HEADER_ERROR : CT_SUCCESS;
}

static void output_close(AVFormatContext **out)
{
    if (*out && (*out)->pb)
        avio_closep(&(*out)->pb);
    avformat_free_context(*out);
    *out = NULL;
}

static void audio_close(Audio *a)
{
    avformat_close_input(&a->in);
    avcodec_free_context(&a->dec);
    avcodec_free_context(&a->enc);
    swr_free(&a->swr);
    if (a->fifo)
        av_audio_fifo_free(a->fifo);
    av_packet_free(&a->pkt);
    av_frame_free(&a->frame);
    memset(a, 0, sizeof *a);
}

/* Opens file's sound stream and adds an AAC stream for it to out. */
static int audio_open(Audio *a, const char *file, AVFormatContext *out)
{
    const AVCodec *decoder, *encoder = avcodec_find_encoder(AV_CODEC_ID_AAC);
    int rate = 44100;
    if (avformat_open_input(&a->in, file, NULL, NULL) < 0 || avformat_find_stream_info(a->in, NULL) < 0)
        return CT_INVALID_PARAMETERS;
    if ((a->index = av_find_best_stream(a->in, AVMEDIA_TYPE_AUDIO, -1, -1, &decoder, 0)) < 0)
        return CT_DECODER_NOT_FOUND;
    if (!(a->dec = avcodec_alloc_context3(decoder)) || !encoder || !(a->enc = avcodec_alloc_context3(encoder)))
        return encoder ? CT_ALLOC_CODEC_CTX_ERROR : CT_ENCODER_NOT_FOUND;
    avcodec_parameters_to_context(a->dec, a->in->streams[a->index]->codecpar);
    if (avcodec_open2(a->dec, decoder, NULL) < 0)
        return CT_DECODER_NOT_FOUND;
    if (a->dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
        av_channel_layout_default(&a->dec->ch_layout, a->dec->ch_layout.nb_channels);
    if (!(a->st = avformat_new_stream(out, NULL)))
        return CT_ALLOC_STREAM_ERROR;
    // The input's rate where AAC has it, else 44.1 kHz; at most two channels.
    for (const int *r = encoder->supported_samplerates; r && *r; r++)
        if (*r == a->dec->sample_rate)
            rate = *r;
    av_channel_layout_default(&a->enc->ch_layout, FFMIN(a->dec->ch_layout.nb_channels, 2));
    a->enc->sample_rate = rate;
    a->enc->sample_fmt = encoder->sample_fmts[0];
    a->enc->bit_rate = 128000;
    a->enc->time_base = (AVRational) {1, rate};
    if (out->oformat->flags & AVFMT_GLOBALHEADER)
        a->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(a->enc, encoder, NULL) < 0)
        return CT_ENCODER_NOT_FOUND;
    if (avcodec_parameters_from_context(a->st->codecpar, a->enc) < 0)
        return CT_COPY_CODEC_PARAMS_ERROR;
    a->st->time_base = a->enc->time_base;
    if (swr_alloc_set_opts2(&a->swr, &a->enc->ch_layout, a->enc->sample_fmt, rate,
                            &a->dec->ch_layout, a->dec->sample_fmt, a->dec->sample_rate, 0, NULL) < 0
        || swr_init(a->swr) < 0
        || !(a->fifo = av_audio_fifo_alloc(a->enc->sample_fmt, a->enc->ch_layout.nb_channels, a->enc->frame_size))
        || !(a->pkt = av_packet_alloc()) || !(a->frame = av_frame_alloc()))
        return CT_INIT_FIFO_ERROR;
    return CT_SUCCESS;
}

/* Decodes and resamples the input into the FIFO until it holds need samples or the input ends. */
static int audio_fill(Audio *a, int need)
{
    while (av_audio_fifo_size(a->fifo) < need && !a->eof)
    {
        int r = avcodec_receive_frame(a->dec, a->frame), count, n = 0;
        uint8_t **buf = NULL;
        if (r == AVERROR(EAGAIN))
        {
            int read = av_read_frame(a->in, a->pkt);
            if (read < 0 || a->pkt->stream_index == a->index)
                avcodec_send_packet(a->dec, read < 0 ? NULL : a->pkt);
            av_packet_unref(a->pkt);
            continue;
        }
        // Past the last frame (or a broken one) the resampler gives what it still holds.
        a->eof = r < 0;
        count = swr_get_out_samples(a->swr, a->eof ? 0 : a->frame->nb_samples);
        if (count > 0)
        {
            if (av_audio_fifo_realloc(a->fifo, av_audio_fifo_size(a->fifo) + count) < 0
                || av_samples_alloc_array_and_samples(&buf, NULL, a->enc->ch_layout.nb_channels, count, a->enc->sample_fmt, 0) < 0)
                return CT_REALLOCATE_FIFO_ERROR;
            n = swr_convert(a->swr, buf, count, a->eof ? NULL : (const uint8_t **) a->frame->extended_data,
                            a->eof ? 0 : a->frame->nb_samples);
            if (n > 0 && av_audio_fifo_write(a->fifo, (void **) buf, n) < n)
                n = -1;
            av_freep(&buf[0]);
            av_freep(&buf);
        }
        av_frame_unref(a->frame);
        if (n < 0)
            return CT_WRITE_FIFO_ERROR;
    }
    return CT_SUCCESS;
}

/* Encodes and writes the sound track up to sample until; CT_END_OF_FILE once it has run out. */
static int audio_encode(Audio *a, AVFormatContext *out, int64_t until)
{
    int size = a->enc->frame_size, n, r;
    while (a->pts < until)
    {
        AVFrame *f;
        if ((r = audio_fill(a, size)) < 0)
            return r;
        if ((n = FFMIN(av_audio_fifo_size(a->fifo), size)) == 0)
            break;
        if (!(f = av_frame_alloc()))
            return CT_READ_FIFO_ERROR;
        f->nb_samples = n;
        f->format = a->enc->sample_fmt;
        f->sample_rate = a->enc->sample_rate;
        av_channel_layout_copy(&f->ch_layout, &a->enc->ch_layout);
        r = CT_READ_FIFO_ERROR;
        if (av_frame_get_buffer(f, 0) >= 0 && av_audio_fifo_read(a->fifo, (void **) f->data, n) == n)
        {
            f->pts = a->pts;
            a->pts += n;
            r = encode_write(out, a->enc, a->st, f);
        }
        av_frame_free(&f);
        if (r < 0)
            return r;
    }
    return a->eof && av_audio_fifo_size(a->fifo) == 0 ? CT_END_OF_FILE : CT_SUCCESS;
}

/* Writes the sound track up to sample until and flushes its encoder. */
static int audio_finish(Audio *a, AVFormatContext *out, int64_t until)
{
    int r = audio_encode(a, out, until);
    return r < 0 && r != CT_END_OF_FILE ? r : encode_write(out, a->enc, a->st, NULL);
}

static void conversion_close(void)
{
    audio_close(&g.audio);
    output_close(&g.out);
    avcodec_free_context(&g.venc);
    av_frame_free(&g.frame);
    sws_freeContext(g.sws);
    memset(&g, 0, sizeof g);
}

static int conversion_open(const char *file, const char *audio, int fps)
{
    const AVCodec *codec;
    int r;
    if (avformat_alloc_output_context2(&g.out, NULL, NULL, file) < 0)
        return CT_ALLOC_OUTPUT_CTX_ERROR;
    if (!(codec = avcodec_find_encoder(g.out->oformat->video_codec)))
        return CT_ENCODER_NOT_FOUND;
    if (!(g.vst = avformat_new_stream(g.out, NULL)))
        return CT_ALLOC_STREAM_ERROR;
    if (!(g.venc = avcodec_alloc_context3(codec)))
        return CT_ALLOC_CODEC_CTX_ERROR;
    g.venc->width = g.width;
    g.venc->height = g.height;
    g.venc->pix_fmt = AV_PIX_FMT_YUV420P;
    g.venc->time_base = (AVRational) {1, fps};
    g.venc->framerate = (AVRational) {fps, 1};
    if (g.out->oformat->flags & AVFMT_GLOBALHEADER)
        g.venc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(g.venc, codec, NULL) < 0)
        return CT_OPEN_VIDEO_CODEC_ERROR;
    if (avcodec_parameters_from_context(g.vst->codecpar, g.venc) < 0)
        return CT_COPY_CODEC_PARAMS_ERROR;
    g.vst->time_base = g.venc->time_base;
    if (!(g.frame = av_frame_alloc()))
        return CT_ALLOC_VIDEO_FRAME_ERROR;
    g.frame->format = AV_PIX_FMT_YUV420P;
    g.frame->width = g.width;
    g.frame->height = g.height;
    if (av_frame_get_buffer(g.frame, 0) < 0)
        return CT_ALLOC_VIDEO_FRAME_ERROR;
    if (*audio && (r = audio_open(&g.audio, audio, g.out)) < 0)
        return r;
    return output_start(g.out, file);
}

/* Encodes a picture as frame index of the open conversion, with the sound track up to its end. */
static int conversion_frame(uint8_t *const data[], const int linesize[], int w, int h, enum AVPixelFormat fmt, int64_t index)
{
    int r, end = 0;
    if (g.audio.enc)
    {
        AVRational samples = {1, g.audio.enc->sample_rate};
        r = audio_encode(&g.audio, g.out, av_rescale_q(index + 1, g.venc->time_base, samples));
        if (r < 0 && r != CT_END_OF_FILE)
            return r;
        if (r == CT_END_OF_FILE && g.shortest)
        {
            // A frame that starts after the sound track is dropped; the clip ends with the sound.
            if (g.audio.pts <= av_rescale_q(index, g.venc->time_base, samples))
                return CT_END_OF_FILE;
            end = 1;
        }
    }
    g.sws = sws_getCachedContext(g.sws, w, h, fmt, g.width, g.height, AV_PIX_FMT_YUV420P, SWS_BICUBIC, NULL, NULL, NULL);
    if (!g.sws)
        return CT_GET_YUV_SWS_CTX_ERROR;
    if (av_frame_make_writable(g.frame) < 0)
        return CT_ALLOC_VIDEO_FRAME_ERROR;
    sws_scale(g.sws, (const uint8_t *const *) data, linesize, 0, h, g.frame->data, g.frame->linesize);
    g.frame->pts = index;
    if ((r = encode_write(g.out, g.venc, g.vst, g.frame)) < 0)
        return r;
    return end ? CT_END_OF_FILE : CT_SUCCESS;
}

static int conversion_finish(void)
{
    int r;
    if (!g.out)
        return CT_INVALID_PARAMETERS;
    r = encode_write(g.out, g.venc, g.vst, NULL);
    if (r == CT_SUCCESS && g.audio.enc)
        r = audio_finish(&g.audio, g.out, g.shortest ? g.audio.pts : INT64_MAX);
    if (r == CT_SUCCESS && av_write_trailer(g.out) < 0)
        r = CT_WRITE_TAILER_ERROR;
    conversion_close();
    return r;
}

JNI(initVideoConverter)(JNIEnv *env, jclass cls, jstring fileLocation, jstring audioFile, jint width, jint height, jint fps, jboolean shortestClip)
{
    char *file, *audio;
    int r;
    conversion_close();
    if (width <= 0 || height <= 0 || width % 2 || height % 2)
        return CT_INVALID_DIMENSION;
    if (fps <= 0 || !fileLocation || !audioFile)
        return CT_INVALID_PARAMETERS;
    g.width = width;
    g.height = height;
    g.shortest = shortestClip;
    r = conversion_open(file = cstr(env, fileLocation), audio = cstr(env, audioFile), fps);
    av_free(file);
    av_free(audio);
    if (r < 0)
        conversion_close();
    return r;
}

JNI(encodeVideo)(JNIEnv *env, jclass cls, jobject buffer, jint size, jint index)
{
    uint8_t *data[1];
    int linesize[1] = {g.width * 4};
    if (!g.out || !buffer)
        return CT_INVALID_PARAMETERS;
    if (size != g.width * g.height * 4 || (*env)->GetDirectBufferCapacity(env, buffer) < size)
        return CT_FRAME_SIZE_ERROR;
    if (!(data[0] = (*env)->GetDirectBufferAddress(env, buffer)))
        return CT_INVALID_PARAMETERS;
    return conversion_frame(data, linesize, g.width, g.height, VC_PIX_FMT, index);
}

JNI(finishVideoConverter)(JNIEnv *env, jclass cls)
{
    return conversion_finish();
}

static jobject consts_string(JNIEnv *env, jclass consts, const char *name)
{
    return (*env)->GetStaticObjectField(env, consts, (*env)->GetStaticFieldID(env, consts, name, "Ljava/lang/String;"));
}

/* Encodes the frames that SavePNGData saved as outputFolder/imgForamt, in order, then finishes. */
static int pipe_encode(JNIEnv *env, jclass consts)
{
    jstring folder = consts_string(env, consts, "outputFolder"), format = consts_string(env, consts, "imgForamt");
    AVFormatContext *in = NULL;
    AVCodecContext *dec = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    const AVCodec *codec;
    char *f, *n, *pattern;
    int r = CT_SUCCESS, index = 0;
    if (!folder || !format)
        r = CT_INVALID_PARAMETERS;
    else
    {
        pattern = av_asprintf("%s/%s", f = cstr(env, folder), n = cstr(env, format));
        av_free(f);
        av_free(n);
        if (avformat_open_input(&in, pattern, av_find_input_format("image2"), NULL) < 0)
            r = CT_FRAME_NOT_FOUND;
        else if (avformat_find_stream_info(in, NULL) < 0 || !(codec = avcodec_find_decoder(in->streams[0]->codecpar->codec_id))
                 || !(dec = avcodec_alloc_context3(codec)) || avcodec_parameters_to_context(dec, in->streams[0]->codecpar) < 0
                 || avcodec_open2(dec, codec, NULL) < 0)
            r = CT_DECODER_NOT_FOUND;
        av_free(pattern);
    }
    while (r == CT_SUCCESS)
    {
        int e = avcodec_receive_frame(dec, frame);
        if (e == AVERROR(EAGAIN))
        {
            avcodec_send_packet(dec, av_read_frame(in, pkt) < 0 ? NULL : pkt);
            av_packet_unref(pkt);
            continue;
        }
        if (e < 0)
            break;
        r = conversion_frame(frame->data, frame->linesize, frame->width, frame->height, frame->format, index++);
        av_frame_unref(frame);
    }
    avcodec_free_context(&dec);
    avformat_close_input(&in);
    av_packet_free(&pkt);
    av_frame_free(&frame);
    // CT_END_OF_FILE: the sound track ended a shortest clip, and the later frames are dropped.
    if (r == CT_SUCCESS || r == CT_END_OF_FILE)
        return conversion_finish();
    conversion_close();
    return r;
}

JNI(encodeImageFromPipe)(JNIEnv *env, jclass cls)
{
    jclass consts = (*env)->FindClass(env, "tw/com/evleno/videoconverter/Consts");
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    int r = g.out ? pipe_encode(env, consts) : CT_INVALID_PARAMETERS;
    jobject result = (*env)->CallStaticObjectMethod(env, integer,
            (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), r);
    // callbackFromJNI is a private instance method: it is called on an instance made here.
    jmethodID callback = (*env)->GetMethodID(env, cls, "callbackFromJNI", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Integer;)V");
    (*env)->CallVoidMethod(env, (*env)->AllocObject(env, cls), callback,
                           consts_string(env, consts, "obj"), consts_string(env, consts, "method"), result);
    return r;
}

typedef struct
{
    AVFormatContext *in, *out;
    AVPacket *pkt;
    Audio audio;
} Mix;

/* Copies video's video stream into file beside audio encoded as AAC. */
static int mix_run(Mix *m, const char *video, const char *audio, const char *file, int shortest)
{
    AVStream *ist, *st;
    AVRational samples;
    int64_t end = 0; /* the video's end, in samples */
    int index, r;
    if (avformat_open_input(&m->in, video, NULL, NULL) < 0 || avformat_find_stream_info(m->in, NULL) < 0)
        return CT_INVALID_PARAMETERS;
    if ((index = av_find_best_stream(m->in, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0)) < 0)
        return CT_FRAME_NOT_FOUND;
    ist = m->in->streams[index];
    if (avformat_alloc_output_context2(&m->out, NULL, NULL, file) < 0)
        return CT_ALLOC_OUTPUT_CTX_ERROR;
    if (!(st = avformat_new_stream(m->out, NULL)) || !(m->pkt = av_packet_alloc()))
        return CT_ALLOC_STREAM_ERROR;
    if (avcodec_parameters_copy(st->codecpar, ist->codecpar) < 0)
        return CT_COPY_CODEC_PARAMS_ERROR;
    st->codecpar->codec_tag = 0;
    st->time_base = ist->time_base;
    if ((r = audio_open(&m->audio, audio, m->out)) < 0 || (r = output_start(m->out, file)) < 0)
        return r;
    samples = (AVRational) {1, m->audio.enc->sample_rate};
    while (av_read_frame(m->in, m->pkt) >= 0)
    {
        if (m->pkt->stream_index == index)
        {
            int64_t start = av_rescale_q(m->pkt->pts, ist->time_base, samples);
            int64_t stop = av_rescale_q(m->pkt->pts + m->pkt->duration, ist->time_base, samples);
            r = audio_encode(&m->audio, m->out, stop);
            if (r < 0 && r != CT_END_OF_FILE)
                return r;
            // A shortest clip stops the video at its first packet (in decoding order) that shows
            // after the sound track, so that every packet written can be decoded.
            if (r == CT_END_OF_FILE && shortest && m->audio.pts <= start)
                break;
            end = FFMAX(end, stop);
            av_packet_rescale_ts(m->pkt, ist->time_base, st->time_base);
            m->pkt->stream_index = st->index;
            m->pkt->pos = -1;
            if (av_interleaved_write_frame(m->out, m->pkt) < 0)
                return CT_WRITE_VIDEO_FRAME_ERROR;
        }
        av_packet_unref(m->pkt);
    }
    if ((r = audio_finish(&m->audio, m->out, shortest ? end : INT64_MAX)) < 0)
        return r;
    return av_write_trailer(m->out) < 0 ? CT_WRITE_TAILER_ERROR : CT_SUCCESS;
}

static int mix(JNIEnv *env, jstring inputVideoFile, jstring inputAudioFile, jstring outputFile, int shortest)
{
    Mix m = {0};
    char *video, *audio, *file;
    int r;
    if (!inputVideoFile || !inputAudioFile || !outputFile)
        return CT_INVALID_PARAMETERS;
    r = mix_run(&m, video = cstr(env, inputVideoFile), audio = cstr(env, inputAudioFile), file = cstr(env, outputFile), shortest);
    avformat_close_input(&m.in);
    output_close(&m.out);
    av_packet_free(&m.pkt);
    audio_close(&m.audio);
    av_free(video);
    av_free(audio);
    av_free(file);
    return r;
}

JNI(mixing)(JNIEnv *env, jclass cls, jstring inputVideoFile, jstring inputAudioFile, jstring outputFile, jboolean shortestClip)
{
    return mix(env, inputVideoFile, inputAudioFile, outputFile, shortestClip);
}

JNI(merge)(JNIEnv *env, jclass cls, jstring inputVideoFile, jstring inputAudioFile, jstring outputFile)
{
    int r = mix(env, inputVideoFile, inputAudioFile, outputFile, 0);
    if (r == CT_SUCCESS)
        (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "saveToCameraRollFromJNI", "(Ljava/lang/String;)V"), outputFile);
    return r;
}
