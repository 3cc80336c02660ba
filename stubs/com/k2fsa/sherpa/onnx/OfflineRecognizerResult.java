// Stand-in for the sherpa-onnx engine's decoding result.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    private final String text;

    OfflineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
