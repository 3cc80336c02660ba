// Stand-in for the sherpa-onnx on-device speech engine, which no registry here serves, nor its
// Whisper model files. It recognises no speech: a stream that received samples decodes to the
// phrase a test or run has put in `spoken`, the person's words.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineRecognizer {
    /** What the person says into the microphone, as a test or run tells it. */
    public static volatile String spoken = "";

    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        stream.text = stream.samples > 0 ? spoken : "";
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.text);
    }

    public void release() {
    }
}
