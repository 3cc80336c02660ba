/*
 * Checks that VoiceCommand.parse turns recognised text and a confidence into an Action of ANSWER,
 * REJECT or NONE.
 */
package ro.lanlerix.aproape;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ro.lanlerix.aproape.VoiceCommand.Action;

public class VoiceCommandTest {
    @Test
    public void lowConfidenceIsIgnoredUnlessItIsUnknown() {
        // The cut-off lies between 0.64 and 0.65, while NaN and negative confidences count as
        // unknown and still answer; null text yields NONE whatever the confidence.
        assertEquals(Action.NONE, VoiceCommand.parse("alo", 0.64f));
        assertEquals(Action.ANSWER, VoiceCommand.parse("alo", 0.65f));
        assertEquals(Action.ANSWER, VoiceCommand.parse("alo", Float.NaN));
        assertEquals(Action.ANSWER, VoiceCommand.parse("alo", -1f));
        assertEquals(Action.NONE, VoiceCommand.parse(null, 1f));
    }

    @Test
    public void textIsNormalisedBeforeItIsMatched() {
        // Case, punctuation, repetition and diacritics such as "Alô" do not matter, but mixing
        // "alo" with "nu" in one phrase matches nothing.
        assertEquals(Action.ANSWER, VoiceCommand.parse(" Alo, ALO! ", 1f));
        assertEquals(Action.ANSWER, VoiceCommand.parse("Alô", 1f));
        assertEquals(Action.REJECT, VoiceCommand.parse("Nu. Nu.", 1f));
        assertEquals(Action.NONE, VoiceCommand.parse("alo nu", 1f));
    }

    @Test
    public void rejectPhrasesRejectAndOtherWordsDoNothing() {
        // Reject phrases match with or without diacritics; "raspunde" alone is not a command.
        assertEquals(Action.REJECT, VoiceCommand.parse("Refuză apelul", 1f));
        assertEquals(Action.REJECT, VoiceCommand.parse("nu raspunde", 1f));
        assertEquals(Action.NONE, VoiceCommand.parse("raspunde", 1f));
    }
}
