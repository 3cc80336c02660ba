/*
 * Records microphone audio on one capture thread, splits it into speech segments with a simple
 * energy-based voice detector, and transcribes each segment offline with a Whisper model on a
 * separate single worker thread. A ticket counter ties every capture loop, decode and main-thread
 * callback to one listen request; a new listen or cancel bumps it, so any work or posted callback
 * carrying an older ticket is dropped. Because prepare and decode share the single worker, decodes
 * queued after prepare see the loaded model, and close releases the model on that same thread
 * after earlier decodes. Listener calls always run on the main looper.
 */
package ro.lanlerix.aproape;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class LocalVoice {
  interface Listener {
    void state(String value);
    void result(String value);
    void error(String value);
  }

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService captureWorker = Executors.newSingleThreadExecutor();
  /**
   * Counts segments handed to the worker but not yet finished decoding; enqueue drops new segments
   * while two are pending.
   */
  private final AtomicInteger queued = new AtomicInteger();
  private final AtomicLong ticket = new AtomicLong();
  /**
   * Guards audio so cancel, called from another thread, can stop the recorder the capture thread
   * is using.
   */
  private final Object audioLock = new Object();
  private AudioRecord audio;
  private OfflineRecognizer model;
  private volatile boolean closed;

  /**
   * Tried in order; the first source that starts recording is used.
   */
  private static final int[] SOURCES = {
    MediaRecorder.AudioSource.VOICE_RECOGNITION,
    MediaRecorder.AudioSource.MIC,
  };

  LocalVoice(Context context) { this.context = context.getApplicationContext(); }

  /**
   * Any load failure is reported through error instead of being thrown, and both callbacks are
   * skipped once closed.
   */
  void prepare(Runnable ready, Consumer<String> error) {
    worker.execute(() -> {
      try {
        var config = new OfflineRecognizerConfig();
        config.getModelConfig().setNumThreads(2);
        config.getModelConfig().setTokens("whisper/tiny-tokens.txt");
        config.getModelConfig().getWhisper().setEncoder("whisper/tiny-encoder.int8.onnx");
        config.getModelConfig().getWhisper().setDecoder("whisper/tiny-decoder.int8.onnx");
        config.getModelConfig().getWhisper().setLanguage("ro");
        config.getModelConfig().getWhisper().setTask("transcribe");
        model = new OfflineRecognizer(context.getAssets(), config);
        main.post(() -> { if (!closed) ready.run(); });
      } catch (RuntimeException | LinkageError exception) {
        main.post(() -> {
          if (!closed) error.accept("Modelul vocal local nu a putut fi incarcat. Reinstaleaza aplicatia actualizata.");
        });
      }
    });
  }

  /**
   * Bumping the ticket makes any running capture loop exit at its next check, and the new capture
   * queues behind it on the single capture thread.
   */
  void listen(Listener listener, boolean continuous) {
    long current = ticket.incrementAndGet();
    captureWorker.execute(() -> capture(current, listener, continuous));
  }

  private void post(long current, Runnable action) {
    main.post(() -> { if (!closed && ticket.get() == current) action.run(); });
  }

  private void capture(long current, Listener listener, boolean continuous) {
    if (closed || ticket.get() != current) return;
    // 64,000 samples is four seconds of 16 kHz mono audio.
    final int max = 16_000 * 4;
    final var samples = new float[max];
    var sawSilence = false;
    try {
      try {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          throw new IllegalStateException("Lipseste permisiunea pentru microfon.");
        }
        var started = false;
        for (var source : SOURCES) {
          if (closed || ticket.get() != current) return;
          // Clears leftovers from a source that failed part-way.
          Arrays.fill(samples, 0f);
          var result = recordSource(source, current, samples, listener, continuous);
          if (closed || ticket.get() != current) return;
          if (result == -2) sawSilence = true;
          if (result >= 0) {
            started = true;
            break;
          }
        }
        // A silenced source gets its own message, checked before the generic failure.
        if (!started && sawSilence) {
          throw new IllegalStateException("Android a blocat semnalul microfonului. Verifica accesul la microfon si repeta testul.");
        }
        if (!started) throw new IllegalStateException("Microfonul nu a putut fi initializat. Verifica permisiunile.");
        return;
      } catch (RuntimeException exception) {
        // IllegalStateException messages here are already user-facing; any other runtime failure
        // gets a generic text.
        var message = exception instanceof IllegalStateException ? exception.getMessage() : "Nu pot accesa microfonul. Verifica permisiunile.";
        post(current, () -> listener.error(message));
      }
    } finally { releaseAudio(); }
  }

  private void enqueue(long current, Listener listener, float[] samples, int length) {
    if (closed || ticket.get() != current || queued.get() >= 2) return;
    // Copied because the capture loop keeps overwriting the shared buffer in continuous mode.
    var segment = Arrays.copyOf(samples, length);
    queued.incrementAndGet();
    // After close shuts the worker down, execute throws and the counter is rolled back.
    try {
      worker.execute(() -> {
        try {
          decode(current, listener, segment);
        } finally { queued.decrementAndGet(); }
      });
    } catch (RejectedExecutionException ignored) { queued.decrementAndGet(); }
  }

  private void decode(long current, Listener listener, float[] samples) {
    if (closed || ticket.get() != current) return;
    OfflineStream stream = null;
    try {
      stream = model.createStream();
      // The rate matches the 16 kHz recording in recordSource.
      stream.acceptWaveform(samples, 16_000);
      model.decode(stream);
      var result = model.getResult(stream).getText();
      post(current, () -> listener.result(result));
    } catch (RuntimeException | LinkageError exception) {
      post(current, () -> listener.error("Recunoasterea locala a esuat. Opreste si reactiveaza asistenta."));
    } finally { if (stream != null) stream.release(); }
  }

  // Returns 0 when the source recorded, -1 when it could not be used, -2 when Android silenced the client.
  private int recordSource(int source, long current, float[] samples, Listener listener, boolean continuous) {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return -1;
    var rate = 16_000;
    var format = AudioFormat.CHANNEL_IN_MONO;
    var encoding = AudioFormat.ENCODING_PCM_16BIT;
    var min = AudioRecord.getMinBufferSize(rate, format, encoding);
    if (min <= 0) return -1;
    AudioRecord recorder;
    try {
      // Buffer is four times the minimum, but at least 16,000 bytes.
      recorder = new AudioRecord(source, rate, format, encoding, Math.max(min * 4, 16_000));
    } catch (RuntimeException exception) { return -1; }
    // The ticket is re-checked under the lock, so a cancel that ran while the recorder was being
    // built cannot leave it running unseen.
    synchronized (audioLock) {
      if (closed || ticket.get() != current) {
        recorder.release();
        return -1;
      }
      audio = recorder;
      if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
        recorder.release();
        audio = null;
        return -1;
      }
      try { recorder.startRecording(); } catch (IllegalStateException ignored) { recorder.release(); audio = null; return -1; }
      if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        recorder.release();
        audio = null;
        return -1;
      }
    }
    post(current, () -> listener.state("Ascult acum: Alo pentru raspuns, Nu pentru respingere."));
    // 320 samples is 20 ms per read at 16 kHz.
    final var pcm = new short[320];
    var captured = 0;
    var voiced = 0;
    var lastVoice = 0;
    var empty = 0;
    var checks = 0;
    try {
      while (!closed && ticket.get() == current) {
        var read = recorder.read(pcm, 0, pcm.length);
        if (read <= 0) {
          if (ticket.get() != current || closed) return -1;
          // More than 30 consecutive empty reads abandons this source.
          if (++empty > 30) return -1;
          continue;
        }
        empty = 0;
        var energy = 0.0;
        for (var i = 0; i < read; i++) {
          // Scales 16-bit values into the range -1 to just under 1.
          var value = pcm[i] / 32768.0f;
          samples[captured + i] = value;
          energy += value * value;
        }
        captured += read;
        // RMS loudness threshold; a chunk of constant amplitude 0.02 gives RMS 0.02 and counts as
        // voiced.
        if (Math.sqrt(energy / read) > 0.012) {
          voiced += read;
          lastVoice = captured;
        }
        // Because checks starts at 0, the silencing check runs on the first read and then once per
        // 16,000 samples, about one second.
        checks -= read;
        if (checks <= 0) {
          checks = 16_000;
          var configuration = recorder.getActiveRecordingConfiguration();
          if (configuration != null && configuration.isClientSilenced()) return -2;
        }
        var needed = continuous ? 5_120 : 8_000;
        // An utterance ends after at least 2,400 voiced samples (0.15 s) followed by 5,120 quiet
        // samples (0.32 s) in continuous mode or 8,000 (0.5 s) otherwise.
        var endpoint = voiced >= 2_400 && captured - lastVoice >= needed;
        // True when the next 320-sample read would overflow the 64,000-sample buffer.
        var full = captured + pcm.length > samples.length;
        // With no voice, continuous mode restarts after 3,200 samples (0.2 s), while single-shot
        // gives up after 40,000 (2.5 s) and reports an empty result.
        var maximum = continuous ? 3_200 : 40_000;
        if (endpoint || full || (voiced == 0 && captured >= maximum)) {
          if (voiced >= 2_400) enqueue(current, listener, samples, captured);
          else if (!continuous) post(current, () -> listener.result(""));
          if (continuous) {
            // Keeps the last 1,600 samples (0.1 s) as the start of the next segment; with 20,000
            // captured, samples 18,400 to 19,999 move to 0 to 1,599 and captured becomes 1,600.
            var overlap = Math.min(captured, 1_600);
            System.arraycopy(samples, captured - overlap, samples, 0, overlap);
            captured = overlap;
            voiced = 0;
            lastVoice = 0;
          } else return 0;
        }
      }
      // Leaving the loop through cancel or close returns 0, so capture treats the source as
      // started and reports no error.
      return 0;
    } catch (RuntimeException exception) { return -1; }
    finally { releaseAudio(); }
  }

  /**
   * Only stops the recorder; releasing it and clearing the field are left to the capture thread's
   * releaseAudio.
   */
  void cancel() {
    ticket.incrementAndGet();
    synchronized (audioLock) {
      if (audio != null) {
        try { audio.stop(); } catch (IllegalStateException ignored) { }
      }
    }
  }
  /**
   * Runs from both recordSource and capture; the null check makes the second call a no-op.
   */
  private void releaseAudio() {
    synchronized (audioLock) {
      if (audio != null) {
        try { audio.stop(); } catch (IllegalStateException ignored) { }
        try { audio.release(); } catch (RuntimeException ignored) { }
        audio = null;
      }
    }
  }

  void close() {
    closed = true;
    cancel();
    captureWorker.shutdown();
    // Queued on the worker so the model is released only after decodes already queued, never while
    // one is running; shutdown is called after submitting so this task still runs.
    worker.execute(() -> {
      if (model != null) {
        model.release();
        model = null;
      }
    });
    worker.shutdown();
  }
}
