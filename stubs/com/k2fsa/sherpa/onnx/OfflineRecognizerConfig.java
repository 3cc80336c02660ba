// Stand-in for the sherpa-onnx engine's recognizer settings; the stand-in reads none of them.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    private final OfflineModelConfig modelConfig = new OfflineModelConfig();

    public OfflineModelConfig getModelConfig() {
        return modelConfig;
    }
}
