/*
 * Runs LoadTestPocRunner's main on a free port with arguments 6 and 2 and captures what it prints
 * to System.out. The report must show six connections with none failed, and en, ru and fr must
 * each show two ok connections with a positive byte count.
 */
package de.landarix.translate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landarix.RunningServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class LoadTestPocRunnerTest {

    @Test
    void everyListenerReceivesAudio() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            LoadTestPocRunner.main(new String[] {String.valueOf(RunningServer.freePort()), "6", "2"});
        } finally {
            // Restores the real System.out even if main throws, so later output reaches the
            // console again.
            System.setOut(console);
        }
        String report = captured.toString(StandardCharsets.UTF_8);
        assertTrue(report.contains("Gesamt: 6 Verbindungen, 0 fehlgeschlagen"), report);
        Matcher perLanguage = Pattern.compile("(en|ru|fr) +connections=2 ok=2 failed=0 bytesReceived=(\\d+)").matcher(report);
        int languages = 0;
        while (perLanguage.find()) {
            assertTrue(Long.parseLong(perLanguage.group(2)) > 0, report);
            languages++;
        }
        assertTrue(languages == 3, report);
    }
}
