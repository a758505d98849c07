/*
 * Payload that opens a media stream: a channel number, then nested video width, height and frame
 * rate, and audio channel count and sample rate.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgMediaStart extends Msg2 {
    public int channel;
    public VideoInfo video;
    public AudioInfo audio;

    public static class VideoInfo {
        public int width;
        public int height;
        public int frameRate;
    }

    public static class AudioInfo {
        public int channels;
        public int sampleRate;
    }
}
