/*
 * Starts DSCService in a separate JVM whose usb.devices property points at a fresh temp file, then
 * drives it by rewriting that file and reading its merged output line by line. Adding one device
 * line is expected to print the add message and then start the signer. Emptying the file is
 * expected to print the removal message and end the process with status 0. awaitLine consumes
 * output in order, so each expected line must come after the one before it. A 60-second preemptive
 * timeout bounds the whole exchange.
 */
package in.gov.selteza.gst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Runs the service in a child JVM on the stand-in USB bus, since a removed card ends the process. */
class DSCServiceTest {

    @Test
    void launchesTheSignerForAnAddedCardAndEndsWhenItIsRemoved() throws Exception {
        Path devices = Files.createTempFile("devices", ".txt");
        // Uses this JVM's own java binary and class path so the child sees the same classes, and
        // merges stderr into stdout so awaitLine sees both.
        Process service = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dusb.devices=" + devices, "-cp", System.getProperty("java.class.path"),
                DSCService.class.getName()).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(
                new InputStreamReader(service.getInputStream(), StandardCharsets.UTF_8))) {
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                // Writing only after this line appears makes the card show up as an attach event
                // rather than among the devices read at start.
                awaitLine(out, "Stand-in USB bus watching " + devices);
                Files.write(devices, "072f 90cc 0b\n".getBytes(StandardCharsets.UTF_8));
                awaitLine(out, "Vendor 0x072f, Product 0x90cc was added to the bus.");
                awaitLine(out, "SignerDaemon started");
                // An empty file means an empty bus, so the card's line now reads as removed.
                Files.write(devices, new byte[0]);
                awaitLine(out, "Vendor 0x072f, Product 0x90cc was removed from the bus.");
                assertEquals(0, service.waitFor());
            });
        } finally {
            // Kills the child if an assertion or the timeout stops the test early; after a normal
            // exit it has no effect.
            service.destroyForcibly();
            Files.delete(devices);
        }
    }

    private static void awaitLine(BufferedReader out, String expected) throws IOException {
        String line;
        // Lines that do not match are skipped; null means the child closed its output.
        while ((line = out.readLine()) != null) {
            if (line.equals(expected)) {
                return;
            }
        }
        fail("The service ended before printing: " + expected);
    }
}
