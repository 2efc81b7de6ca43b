/*
 * A Java wrapper around a native transcoding library whose state is held on the native side and
 * referenced through opaque. The static block loads the native libraries, and the constructor
 * creates the native state, failing if none is made. The public open overloads store the input and
 * output paths and then call a native open, either with a scale and bitrate or with a target width
 * and height. Frame transcoding, counts, durations and close are delegated to native methods that
 * return int values matching the VU_ constants, where 0 means success and negatives mean errors.
 * finalize frees the native state.
 */
package com.melravia.videoutils;

public class VideoTranscoder {

    public static final int VU_SUCCESS = 0;

    /**
     * VU_NOERROR has the same value as VU_SUCCESS.
     */
    public static final int VU_NOERROR = 0;
    public static final int VU_EOF = -1;
    public static final int VU_NOFILE = -2;
    public static final int VU_IOERROR = -3;
    public static final int VU_NOSTREAMINFO = -4;
    public static final int VU_NOSTREAM = -5;
    public static final int VU_NOCODEC = -6;
    public static final int VU_NOMEM = -7;
    public static final int VU_RESAMPLERERR = -8;
    public static final int VU_CODECINITERR = -9;
    public static final int VU_DECODEERR = -10;
    public static final int VU_ENCODERERR = -11;
    public static final int VU_FRAMEREADONLY = -12;
    public static final int VU_CONVERR = -13;
    public static final int VU_WRITEERR = -14;
    public static final int VU_INARGS = -15;

    /**
     * A handle set by the native _initialize. Zero afterward means initialization failed.
     */
    private long opaque;

    private String inputFilePath;
    private String outputFilePath;
    private int bitrate;
    private float scale;


    public String getInputFilePath()
    {
        return inputFilePath;
    }

    public void setInputFilePath(String inputFilePath)
    {
        this.inputFilePath = inputFilePath;
    }

    public String getOutputFilePath()
    {
        return outputFilePath;
    }

    public void setOutputFilePath(String outputFilePath)
    {
        this.outputFilePath = outputFilePath;
    }

    public int getBitrate()
    {
        return bitrate;
    }

    public void setBitrate(int bitrate)
    {
        this.bitrate = bitrate;
    }

    public float getScale()
    {
        return scale;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }



    static {
        System.loadLibrary("avutil");
        System.loadLibrary("swscale");
        System.loadLibrary("swresample");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        // native-lib is loaded last, after the other five libraries.
        System.loadLibrary("native-lib");
    }

    /**
     * Throws RuntimeException when native initialization leaves opaque at 0. Otherwise, bitrate
     * defaults to 0 and scale to 1.0.
     */
    public VideoTranscoder()
    {
        _initialize();
        if(opaque == 0)
        {
            throw new RuntimeException();
        }

        bitrate = 0;
        scale = 1.0f;
    }

    /**
     * Only the paths are stored in fields. Scale and bitrate go straight to the native call, so
     * getScale and getBitrate do not reflect them.
     */
    public int open(String inputFilePath, String outputFilePath, float scale, int bitrate)
    {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        return _open_scbr(scale, bitrate);
    }

    /**
     * Same as the other open, but the output size is given as a width and height in place of a
     * scale and bitrate.
     */
    public int open(String inputFilePath, String outputFilePath, int rswidth, int rsheight)
    {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        return _open_rswh(rswidth, rsheight);
    }

    private int open()
    {
        return _open();
    }

    public int framesCount()
    {
        return _framesCount();
    }

    public int close()
    {
        return _close();
    }

    public int transcodeFrame()
    {
        return _transcode_frame();
    }

    public int durationMs()
    {
        return _durationMs();
    }

    public int currVideoTimeMs()
    {
        return _currVideoTimeMs();
    }

    /**
     * Frees the native state when the object is garbage collected.
     */
    @Override
    protected void finalize()
    {
        _uninitialize();
    }

    private native void _initialize();
    private native void _uninitialize();
    private native int _open();
    private native int _open_scbr(float scale, int bitrate);
    private native int _open_rswh(int rswidth, int rsheight);
    private native int _close();
    private native int _framesCount();
    private native int _transcode_frame();
    private native int _durationMs();
    private native int _currVideoTimeMs();
}
