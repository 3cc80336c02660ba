// Stand-in for the sherpa-onnx engine's model settings.
package com.k2fsa.sherpa.onnx;

/**
 * The values are stored but never read, unlike the real engine's settings.
 */
public class OfflineModelConfig {
    private final OfflineWhisperModelConfig whisper = new OfflineWhisperModelConfig();
    private int numThreads;
    private String tokens = "";

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    public OfflineWhisperModelConfig getWhisper() {
        return whisper;
    }
}
