/*
 * Starts USB hotplug monitoring. A daemon thread registers a HotPlugListener rooted at the root
 * hub, and the main thread then sleeps so the process stays up.
 */
package in.gov.selteza.gst;

import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbServices;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DSCService extends Thread {
    private static final Logger logger = LogManager.getRootLogger();

    @Override
    public void run() {
        try {
            UsbServices services = UsbHostManager.getUsbServices();
            // Add a hotplug listener
            services.addUsbServicesListener(new HotPlugListener(services.getRootUsbHub()));

        } catch (RuntimeException | UsbException e) {
            logger.error("Error occurred while initializing USB Service" + e);
            // Without monitoring the service has no work, so it ends instead of sleeping in main.
            System.exit(1);
        }

    }

    public static void main(String[] args) throws InterruptedException {
        DSCService dscService = new DSCService();
        dscService.setDaemon(true);
        dscService.start();

        // This is the only non-daemon thread, so without this sleep the JVM would exit as soon as
        // main returns.
        sleep(Long.MAX_VALUE);

    }
}
