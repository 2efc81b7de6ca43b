/*
 * Stand-in for native-lib, the unavailable native transcoder behind
 * com.melravia.videoutils.VideoTranscoder. Written from the Java front end and its callers; it
 * hands the work to Debian's FFmpeg libraries: video is decoded, scaled and re-encoded (libx264,
 * else mpeg4) into an MP4; audio is copied as is when it is AAC or MP3 (what MP4 players take),
 * else dropped.
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define VU_SUCCESS 0
#define VU_EOF -1
#define VU_NOFILE -2
#define VU_IOERROR -3
#define VU_NOSTREAMINFO -4
#define VU_NOSTREAM -5
#define VU_NOCODEC -6
#define VU_NOMEM -7
#define VU_CODECINITERR -9
#define VU_DECODEERR -10
#define VU_ENCODERERR -11
#define VU_FRAMEREADONLY -12
#define VU_CONVERR -13
#define VU_WRITEERR -14
#define VU_INARGS -15

typedef struct {
    AVFormatContext *in, *out;
    AVCodecContext *dec, *enc;
    struct SwsContext *sws;
    AVFrame *frame, *scaled;
    AVPacket *pkt;
    AVStream *vout, *aout;
    int vin, ain, header, in_eof, done;
    int64_t last_pts, curr_ms;
} State;

static jfieldID field(JNIEnv *env, jobject thiz, const char *name, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, sig);
}

static State *state(JNIEnv *env, jobject thiz)
{
    return (State *)(intptr_t)(*env)->GetLongField(env, thiz, field(env, thiz, "opaque", "J"));
}

static char *string_field(JNIEnv *env, jobject thiz, const char *name)
{
    jstring s = (jstring)(*env)->GetObjectField(env, thiz, field(env, thiz, name, "Ljava/lang/String;"));
    if (s == NULL)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static int close_all(State *s)
{
    int ret = VU_SUCCESS;
    if (s->header && !s->done && av_write_trailer(s->out) < 0)
        ret = VU_WRITEERR;
    if (s->out && !(s->out->oformat->flags & AVFMT_NOFILE))
        avio_closep(&s->out->pb);
    avformat_free_context(s->out);
    avformat_close_input(&s->in);
    avcodec_free_context(&s->dec);
    avcodec_free_context(&s->enc);
    sws_freeContext(s->sws);
    av_frame_free(&s->frame);
    av_frame_free(&s->scaled);
    av_packet_free(&s->pkt);
    memset(s, 0, sizeof(*s));
    return ret;
}

static int open_all(State *s, const char *inpath, const char *outpath, int width, int height,
                    float scale, int bitrate)
{
    const AVCodec *decoder, *encoder;
    AVDictionary *opts = NULL;
    int ret;

    close_all(s);
    if (inpath == NULL || outpath == NULL || (scale <= 0 && (width <= 0 || height <= 0)))
        return VU_INARGS;
    ret = avformat_open_input(&s->in, inpath, NULL, NULL);
    if (ret < 0)
        return ret == AVERROR(ENOENT) ? VU_NOFILE : ret == AVERROR(ENOMEM) ? VU_NOMEM : VU_IOERROR;
    if (avformat_find_stream_info(s->in, NULL) < 0)
        return VU_NOSTREAMINFO;
    s->vin = av_find_best_stream(s->in, AVMEDIA_TYPE_VIDEO, -1, -1, &decoder, 0);
    if (s->vin < 0)
        return s->vin == AVERROR_DECODER_NOT_FOUND ? VU_NOCODEC : VU_NOSTREAM;
    s->ain = av_find_best_stream(s->in, AVMEDIA_TYPE_AUDIO, -1, s->vin, NULL, 0);
    AVStream *ist = s->in->streams[s->vin];

    s->dec = avcodec_alloc_context3(decoder);
    s->frame = av_frame_alloc();
    s->scaled = av_frame_alloc();
    s->pkt = av_packet_alloc();
    if (!s->dec || !s->frame || !s->scaled || !s->pkt)
        return VU_NOMEM;
    if (avcodec_parameters_to_context(s->dec, ist->codecpar) < 0)
        return VU_CODECINITERR;
    s->dec->pkt_timebase = ist->time_base;
    if (avcodec_open2(s->dec, decoder, NULL) < 0)
        return VU_CODECINITERR;

    if (width <= 0 || height <= 0) {
        width = (int)(s->dec->width * scale + 0.5f);
        height = (int)(s->dec->height * scale + 0.5f);
    }
    width = FFMAX(width & ~1, 2);
    height = FFMAX(height & ~1, 2);
    AVRational fps = av_guess_frame_rate(s->in, ist, NULL);
    if (fps.num <= 0 || fps.den <= 0)
        fps = (AVRational){30, 1};

    encoder = avcodec_find_encoder_by_name("libx264");
    if (encoder == NULL)
        encoder = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
    if (encoder == NULL)
        return VU_NOCODEC;
    if (avformat_alloc_output_context2(&s->out, NULL, "mp4", outpath) < 0)
        return VU_NOMEM;
    s->enc = avcodec_alloc_context3(encoder);
    s->vout = avformat_new_stream(s->out, NULL);
    if (!s->enc || !s->vout)
        return VU_NOMEM;
    s->enc->width = width;
    s->enc->height = height;
    s->enc->pix_fmt = AV_PIX_FMT_YUV420P;
    s->enc->time_base = (AVRational){1, 1000};
    s->enc->framerate = fps;
    s->enc->sample_aspect_ratio = s->dec->sample_aspect_ratio;
    s->enc->bit_rate = bitrate > 0 ? bitrate : (int64_t)width * height * 3;
    if (s->out->oformat->flags & AVFMT_GLOBALHEADER)
        s->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    av_dict_set(&opts, "preset", "veryfast", 0);
    ret = avcodec_open2(s->enc, encoder, &opts);
    av_dict_free(&opts);
    if (ret < 0)
        return VU_CODECINITERR;
    if (avcodec_parameters_from_context(s->vout->codecpar, s->enc) < 0)
        return VU_CODECINITERR;
    s->vout->time_base = s->enc->time_base;
    s->vout->sample_aspect_ratio = s->enc->sample_aspect_ratio;
    /* Phones record rotated video with a display matrix; keep it so the output shows upright. */
    uint8_t *matrix = av_stream_get_side_data(ist, AV_PKT_DATA_DISPLAYMATRIX, NULL);
    uint8_t *copy = matrix ? av_stream_new_side_data(s->vout, AV_PKT_DATA_DISPLAYMATRIX, 36) : NULL;
    if (copy)
        memcpy(copy, matrix, 36);

    enum AVCodecID audio = s->ain >= 0 ? s->in->streams[s->ain]->codecpar->codec_id : AV_CODEC_ID_NONE;
    if (audio == AV_CODEC_ID_AAC || audio == AV_CODEC_ID_MP3) {
        s->aout = avformat_new_stream(s->out, NULL);
        if (!s->aout || avcodec_parameters_copy(s->aout->codecpar, s->in->streams[s->ain]->codecpar) < 0)
            return VU_NOMEM;
        s->aout->codecpar->codec_tag = 0;
        s->aout->time_base = s->in->streams[s->ain]->time_base;
    }

    if (avio_open(&s->out->pb, outpath, AVIO_FLAG_WRITE) < 0)
        return VU_IOERROR;
    if (avformat_write_header(s->out, NULL) < 0)
        return VU_WRITEERR;
    s->header = 1;
    s->last_pts = AV_NOPTS_VALUE;
    return VU_SUCCESS;
}

static int open_from_fields(JNIEnv *env, jobject thiz, int width, int height, float scale, int bitrate)
{
    State *s = state(env, thiz);
    if (s == NULL)
        return VU_INARGS;
    char *inpath = string_field(env, thiz, "inputFilePath");
    char *outpath = string_field(env, thiz, "outputFilePath");
    int ret = open_all(s, inpath, outpath, width, height, scale, bitrate);
    free(inpath);
    free(outpath);
    if (ret < 0)
        close_all(s);
    return ret;
}

/* Sends one decoded frame (or NULL to flush) to the encoder and writes what comes out. */
static int encode(State *s, AVFrame *frame)
{
    int ret;
    if (frame) {
        AVStream *ist = s->in->streams[s->vin];
        s->sws = sws_getCachedContext(s->sws, frame->width, frame->height, frame->format,
                                      s->enc->width, s->enc->height, s->enc->pix_fmt,
                                      SWS_BICUBIC, NULL, NULL, NULL);
        if (s->sws == NULL)
            return VU_CONVERR;
        if (s->scaled->buf[0] == NULL) {
            s->scaled->format = s->enc->pix_fmt;
            s->scaled->width = s->enc->width;
            s->scaled->height = s->enc->height;
            if (av_frame_get_buffer(s->scaled, 0) < 0)
                return VU_NOMEM;
        }
        if (av_frame_make_writable(s->scaled) < 0)
            return VU_FRAMEREADONLY;
        if (sws_scale(s->sws, (const uint8_t *const *)frame->data, frame->linesize, 0, frame->height,
                      s->scaled->data, s->scaled->linesize) < 0)
            return VU_CONVERR;
        int64_t pts = frame->best_effort_timestamp;
        pts = pts == AV_NOPTS_VALUE ? AV_NOPTS_VALUE : av_rescale_q(pts, ist->time_base, s->enc->time_base);
        if (pts == AV_NOPTS_VALUE || (s->last_pts != AV_NOPTS_VALUE && pts <= s->last_pts))
            pts = s->last_pts == AV_NOPTS_VALUE ? 0 : s->last_pts + 1;
        s->scaled->pts = s->last_pts = pts;
        int64_t start = ist->start_time == AV_NOPTS_VALUE ? 0
                        : av_rescale_q(ist->start_time, ist->time_base, s->enc->time_base);
        s->curr_ms = FFMAX(pts - start, 0);
    }
    if (avcodec_send_frame(s->enc, frame ? s->scaled : NULL) < 0)
        return VU_ENCODERERR;
    AVPacket *out = av_packet_alloc();
    if (out == NULL)
        return VU_NOMEM;
    while ((ret = avcodec_receive_packet(s->enc, out)) == 0) {
        if (out->duration <= 0)
            out->duration = av_rescale_q(1, av_inv_q(s->enc->framerate), s->enc->time_base);
        av_packet_rescale_ts(out, s->enc->time_base, s->vout->time_base);
        out->stream_index = s->vout->index;
        if (av_interleaved_write_frame(s->out, out) < 0) {
            av_packet_free(&out);
            return VU_WRITEERR;
        }
    }
    av_packet_free(&out);
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? VU_SUCCESS : VU_ENCODERERR;
}

JNIEXPORT void JNICALL Java_com_melravia_videoutils_VideoTranscoder__1initialize(JNIEnv *env, jobject thiz)
{
    av_log_set_level(AV_LOG_ERROR);
    State *s = calloc(1, sizeof(State));
    (*env)->SetLongField(env, thiz, field(env, thiz, "opaque", "J"), (jlong)(intptr_t)s);
}

JNIEXPORT void JNICALL Java_com_melravia_videoutils_VideoTranscoder__1uninitialize(JNIEnv *env, jobject thiz)
{
    State *s = state(env, thiz);
    if (s == NULL)
        return;
    close_all(s);
    free(s);
    (*env)->SetLongField(env, thiz, field(env, thiz, "opaque", "J"), 0);
}

JNIEXPORT jint JNICALL Java_com_melravia_videoutils_VideoTranscoder__1open(JNIEnv *env, jobject thiz)
{
    return open_from_fields(env, thiz, 0, 0, (*env)->GetFloatField(env, thiz, field(env, thiz, "scale", "F")),
                            (*env)->GetIntField(env, thiz, field(env, thiz, "bitrate", "I")));
}

JNIEXPORT jint JNICALL Java_com_melravia_videoutils_VideoTranscoder__1open_1scbr(JNIEnv *env, jobject thiz,
                                                                               jfloat scale, jint bitrate)
{
    return open_from_fields(env, thiz, 0, 0, scale, bitrate);
}

JNIEXPORT jint JNICALL Java_com_melravia_videoutils_VideoTranscoder__1open_1rswh(JNIEnv *env, jobject thiz,
                                                                               jint rswidth, jint rsheight)
{
    if (rswidth <= 0 || rsheight <= 0)
        return VU_INARGS;
    return open_from_fields(env, thiz, rswidth, rsheight, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_melravia_videoutils_VideoTranscoder__1close(JNIEnv *env, jobject thiz)
{
    State *s = state(env, thiz);
    return s == NULL ? VU_INARGS : close_all(s);
}

JNIEXPORT jint JNICALL Java_com_melravia_videoutils_VideoTranscoder__1transcode_1frame(JNIEnv *env,
                                                                                     jobject thiz)
{
    State *s = state(env, thiz);
    if (s == NULL || s->in == NULL)
        return VU_INARGS;
    if (s->done)
        return VU_EOF;
    for (;;) {
        int ret = avcodec_receive_frame(s->dec, s->frame);
        if (ret == 0) {
            ret = encode(s, s->frame);
            av_frame_unref(s->frame);
            return ret;
        }
        if (ret == AVERROR_EOF || (ret == AVERROR(EAGAIN) && s->in_eof)) {
            if ((ret = encode(s, NULL)) < 0)
                return ret;
            s->done = 1;
            return av_write_trailer(s->out) < 0 ? VU_WRITEERR : VU_EOF;
        }
        if (ret != AVERROR(EAGAIN))
            return VU_DECODEERR;
        ret = av_read_frame(s->in, s->pkt);
        if (ret == AVERROR_EOF) {
            s->in_eof = 1;
            avcodec_send_packet(s->dec, NULL);
            continue;
        }
        if (ret < 0)
            return VU_IOERROR;
        if (s->pkt->stream_index == s->vin) {
            ret = avcodec_send_packet(s->dec, s->pkt);
            av_packet_unref(s->pkt);
            if (ret < 0)
                return VU_DECODEERR;
        } else if (s->pkt->stream_index == s->ain && s->aout) {
            av_packet_rescale_ts(s->pkt, s->in->streams[s->ain]->time_base, s->aout->time_base);
            s->pkt->stream_index = s->aout->index;
            s->pkt->pos = -1;
            if (av_interleaved_write_frame(s->out, s->pkt) < 0)
                return VU_WRITEERR;
        } else {
            av_packet_unref(s->pkt);
        }
    }
}

JNIEXPORT jint JNICALL Java_com_melravia_videoutils_VideoTranscoder__1framesCount(JNIEnv *env, jobject thiz)
{
    State *s = state(env, thiz);
    if (s == NULL || s->in == NULL)
        return VU_INARGS;
    AVStream *ist = s->in->streams[s->vin];
    if (ist->nb_frames > 0)
        return (jint)ist->nb_frames;
    AVRational fps = av_guess_frame_rate(s->in, ist, NULL);
    int64_t us = ist->duration != AV_NOPTS_VALUE ? av_rescale_q(ist->duration, ist->time_base, AV_TIME_BASE_Q)
                                                 : s->in->duration;
    return us <= 0 || fps.num <= 0 || fps.den <= 0 ? 0 : (jint)(us * av_q2d(fps) / AV_TIME_BASE + 0.5);
}

JNIEXPORT jint JNICALL Java_com_melravia_videoutils_VideoTranscoder__1durationMs(JNIEnv *env, jobject thiz)
{
    State *s = state(env, thiz);
    if (s == NULL || s->in == NULL)
        return VU_INARGS;
    if (s->in->duration != AV_NOPTS_VALUE)
        return (jint)(s->in->duration / 1000);
    AVStream *ist = s->in->streams[s->vin];
    return ist->duration == AV_NOPTS_VALUE ? 0
           : (jint)av_rescale_q(ist->duration, ist->time_base, (AVRational){1, 1000});
}

JNIEXPORT jint JNICALL Java_com_melravia_videoutils_VideoTranscoder__1currVideoTimeMs(JNIEnv *env,
                                                                                    jobject thiz)
{
    State *s = state(env, thiz);
    return s == NULL ? VU_INARGS : (jint)s->curr_ms;
}
