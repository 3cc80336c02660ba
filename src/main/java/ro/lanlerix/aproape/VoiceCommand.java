/*
 * Maps a recognized phrase to answer, reject or nothing, after dropping low-confidence results and
 * folding case, accents and punctuation.
 */
package ro.lanlerix.aproape;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

public final class VoiceCommand {
    private static final Set<String> REJECT = Set.of(
        "nu", "respinge", "refuza", "nu raspunde", "nu respunde",
        "nu responde", "respinge apelul", "refuza apelul");

    private VoiceCommand() {
    }

    public enum Action {
        ANSWER, REJECT, NONE
    }

    public static Action parse(String text, float confidence) {
        // Confidence in [0, 0.65) gives NONE; NaN or negative confidence skips this check. "Alo,
        // alo!" normalizes to "alo alo" and answers.
        if (text == null || (!Float.isNaN(confidence) && confidence >= 0f && confidence < 0.65f)) return Action.NONE;
        String normalized = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").replaceAll("[^a-z ]", " ").trim().replaceAll("\\s+", " ");
        if (normalized.matches("alo(?: alo)*")) return Action.ANSWER;
        if (normalized.matches("nu(?: nu)*")) return Action.REJECT;
        if (REJECT.contains(normalized)) return Action.REJECT;
        return Action.NONE;
    }
}
