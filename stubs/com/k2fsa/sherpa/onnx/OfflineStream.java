// Stand-in for the sherpa-onnx engine's audio stream: it counts the samples it was given.
package com.k2fsa.sherpa.onnx;

public class OfflineStream {
    int samples;
    String text = "";

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.samples += samples.length;
    }

    public void release() {
    }
}
