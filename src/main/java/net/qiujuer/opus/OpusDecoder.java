package net.qiujuer.opus;

import io.github.jaredmdobson.concentus.OpusException;

/**
 * Decodes Opus frames into 16-bit little-endian PCM. The decoding is done by concentus.
 */
public class OpusDecoder {

    private final io.github.jaredmdobson.concentus.OpusDecoder decoder;

    private final int channels;

    public OpusDecoder(@Annotations.SamplingRate int sampleRate, @Annotations.NumberOfChannels int channels) {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
        } catch (OpusException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        this.channels = channels;
    }

    /**
     * Decodes one frame from in into pcm at pcmOffset, using at most pcmLength bytes.
     *
     * @return the number of PCM bytes written, or -1 when the frame could not be decoded
     */
    public int decode(byte[] in, int inOffset, int inLength, byte[] pcm, int pcmOffset, int pcmLength) {
        int frameSize = pcmLength / (2 * channels);
        short[] samples = new short[frameSize * channels];
        int decoded;
        try {
            decoded = decoder.decode(in, inOffset, inLength, samples, 0, frameSize, false);
        } catch (OpusException e) {
            return -1;
        }
        int count = decoded * channels;
        for (int i = 0; i < count; i++) {
            pcm[pcmOffset + 2 * i] = (byte) samples[i];
            pcm[pcmOffset + 2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return count * 2;
    }
}
