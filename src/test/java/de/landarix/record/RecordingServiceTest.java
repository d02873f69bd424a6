/*
 * Checks that RecordingService runs each recorded transcript through the fixer set on it, here
 * built from a hotword dictionary loaded out of a temporary YAML file. Three OUTPUT events are
 * recorded, and the last one is empty and final. After the service is closed, the single en
 * transcript file must hold one timestamped line with both spellings replaced by the target.
 */
package de.landarix.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landarix.config.CaptionFixer;
import de.landarix.config.HotwordDictionary;
import de.landarix.translate.TranscriptEvent;
import de.landarix.translate.TranscriptEvent.Source;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingServiceTest {

    @TempDir
    Path dir;

    @Test
    void recordedTranscriptsGetTheCaptionFixesOfTheirLanguage() throws Exception {
        Path hotwordsFile = dir.resolve("hotwords.yaml");
        Files.writeString(hotwordsFile, "en:\n  Kubectl: {target: kubectl, fix: [cube control]}\n");
        HotwordDictionary hotwords = HotwordDictionary.load(hotwordsFile);

        try (RecordingService recording = new RecordingService(dir.resolve("recordings"), true,
                List.of("en"), "de", "source", 0)) {
            // wie BeamerPocRunner den Fixer setzt
            recording.setTranscriptFixer((lang, text) -> CaptionFixer.apply(hotwords.captionFixesFor(lang), text));
            // The fix phrase "cube control" is split across two events. The expected line only
            // comes out if the fixer runs on the joined turn text rather than on each piece, and
            // "Kubectl" must also become lower-case "kubectl".
            recording.recordTranscript("en", new TranscriptEvent("en", "We run cube ", false, Source.OUTPUT));
            recording.recordTranscript("en", new TranscriptEvent("en", "control and Kubectl.", false, Source.OUTPUT));
            recording.recordTranscript("en", new TranscriptEvent("en", "", true, Source.OUTPUT));
        }

        Path transcript;
        // The folder between recordings and en/transcript.txt is not fixed by the test, so the
        // tree is walked for the first match.
        try (Stream<Path> files = Files.walk(dir.resolve("recordings"))) {
            transcript = files.filter(p -> p.endsWith(Path.of("en", "transcript.txt"))).findFirst().orElseThrow();
        }
        List<String> lines = Files.readAllLines(transcript);
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).matches("\\d\\d:\\d\\d:\\d\\d We run kubectl and kubectl\\."), lines.get(0));
    }
}
