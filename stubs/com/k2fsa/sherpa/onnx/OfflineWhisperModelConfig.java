// Stand-in for the sherpa-onnx engine's Whisper model settings.
package com.k2fsa.sherpa.onnx;

/**
 * The setters keep their values, but nothing here reads them.
 */
public class OfflineWhisperModelConfig {
    private String encoder = "";
    private String decoder = "";
    private String language = "";
    private String task = "";

    public void setEncoder(String encoder) {
        this.encoder = encoder;
    }

    public void setDecoder(String decoder) {
        this.decoder = decoder;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTask(String task) {
        this.task = task;
    }
}
