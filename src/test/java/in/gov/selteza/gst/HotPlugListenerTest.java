/*
 * Checks HotPlugListener's matching and launch rules on file-backed buses built by bus(), counting
 * "SignerDaemon started" lines printed while an action runs. The first test builds a listener on a
 * hub holding the given devices. A listed vendor or interface class 0b each give one launch, and a
 * device with neither gives none. Two matching devices still give only one launch. The second test
 * feeds attach and detach events to a listener directly, and expects only a removal after a launch
 * to end the JVM.
 */
package in.gov.selteza.gst;

import static org.junit.jupiter.api.Assertions.assertEquals;

import in.gov.selteza.gst.stubs.FileUsbServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The matching and launch rules, on devices of the stand-in USB bus. */
class HotPlugListenerTest {

    @Test
    void launchesTheSignerOnceForAListedVendorOrASmartCardClass() throws Throwable {
        assertEquals(1, launches(() -> new HotPlugListener(bus("0529 0600 ff").getRootUsbHub())),
                "listed vendor, vendor-specific class");
        assertEquals(1, launches(() -> new HotPlugListener(bus("1234 0001 0b").getRootUsbHub())),
                "unlisted vendor, smart card class");
        assertEquals(0, launches(() -> new HotPlugListener(bus("1234 0001 03").getRootUsbHub())),
                "neither");
        assertEquals(1, launches(() -> new HotPlugListener(bus("0529 0600 ff", "072f 90cc 0b").getRootUsbHub())),
                "two matching devices");
    }

    @Test
    void removalBeforeALaunchOrOfAnotherDeviceLeavesTheServiceRunning() throws Throwable {
        UsbServices services = bus("072f 90cc 0b", "1234 0001 03");
        List<UsbDevice> devices = services.getRootUsbHub().getAttachedUsbDevices();
        // Built on an empty bus so that construction launches nothing; the events come from the
        // other bus.
        HotPlugListener listener = new HotPlugListener(bus().getRootUsbHub());

        // A detach before any launch must leave the JVM running.
        listener.usbDeviceDetached(new UsbServicesEvent(services, devices.get(0)));
        assertEquals(1, launches(() -> listener.usbDeviceAttached(new UsbServicesEvent(services, devices.get(0)))));
        // Had either removal ended the service, System.exit would have ended this JVM.
        listener.usbDeviceDetached(new UsbServicesEvent(services, devices.get(1)));
    }

    /**
     * The property must be set before FileUsbServices is created, since it reads the file at
     * construction. The hub keeps the lines read then, so the file can be deleted at once.
     */
    private static UsbServices bus(String... devices) throws IOException {
        Path file = Files.createTempFile("devices", ".txt");
        Files.write(file, Arrays.asList(devices));
        System.setProperty("usb.devices", file.toString());
        UsbServices services = new FileUsbServices();
        Files.delete(file);
        return services;
    }

    /** How many times the signer starts while the action runs. */
    private static int launches(Executable action) throws Throwable {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            action.execute();
        } finally {
            // Restores stdout even when the action throws.
            System.setOut(stdout);
        }
        // With limit -1 the trailing empty piece is kept, so pieces minus one equals occurrences.
        // For example, one println gives ["", "\n"], which is 2 pieces and 1 launch, while empty
        // output gives [""], which is 0 launches.
        return printed.toString("UTF-8").split("SignerDaemon started", -1).length - 1;
    }
}
