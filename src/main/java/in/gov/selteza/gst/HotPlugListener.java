/*
 * Watches USB hotplug events, launches a signer daemon when a smart card device appears, and ends
 * the process when such a device is removed. The constructor resolves the install directory
 * (Windows only), loads vendor ids from VendorList.properties into the static vendorList, and then
 * scans the device tree below the given hub. A device matches if its vendor id is listed or if any
 * of its interfaces has class 0x0b. usbStack records whether a launch happened, so attaches launch
 * at most once until a detach pops it. A detach restarts through a batch script on Windows, or
 * exits on Linux and macOS.
 */
package in.gov.selteza.gst;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HotPlugListener implements UsbServicesListener {

    /**
     * Static, so it is shared by all instances, and each construction appends every property value
     * again.
     */
    static final List<Integer> vendorList = new ArrayList<>();
    private static final Logger logger = LogManager.getLogger(HotPlugListener.class);
    /**
     * Holds at most one element: it is pushed after a launch attempt and popped when a matching
     * device is removed. Empty means the signer may be launched.
     */
    private Stack<Integer> usbStack = new Stack<>();
    private String installPath = null;
    private Properties prop = null;


    HotPlugListener(UsbDevice usbHub) {

        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                // Tries the 32-bit-on-64-bit registry view first, and a Win32Exception sends it to
                // the native path. On other systems installPath stays null.
                installPath = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\WOW6432Node\\NIC\\NICDSign\\Settings", "InstallPath");
            } catch (Win32Exception ex) {
                installPath = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\NIC\\NICDSign\\Settings", "InstallPath");
            }
            logger.debug("Installation path : " + installPath);
        }
        InputStream is = null;
        try {
            prop = new Properties();
            is = getClass().getResourceAsStream("/VendorList.properties");
            prop.load(is);
            // KeyToString casts each key to String, and each value is then parsed into an Integer
            // vendor id.
            getAllKeys().stream().map(new KeyToString())
                    .forEach(key -> vendorList.add(getPropertyValue(key)));
        } catch (IOException ex) {
            logger.error(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    logger.error(ex);
                }
            }
        }
        // Runs last so that vendorList is filled before the devices already present are scanned.
        loadDevice(usbHub);
    }

    private Set<Object> getAllKeys() {
        return prop.keySet();
    }

    private Integer getPropertyValue(String key) {

        // Only decimal text parses. Anything else throws NumberFormatException, which the
        // constructor's IOException handler does not catch.
        return Integer.parseInt(prop.getProperty(key));

    }

    private void loadDevice(UsbDevice device) {
        short idVendor = device.getUsbDeviceDescriptor().idVendor();
        // This cast sign-extends, so an id above 0x7FFF becomes negative and matches only a
        // negative value in the properties file.
        Integer idVendorVal = (int) idVendor;
        for (UsbConfiguration configuration : (List<UsbConfiguration>) device
                .getUsbConfigurations()) {
            for (UsbInterface iface : (List<UsbInterface>) configuration.getUsbInterfaces()) {
                // 0x0b is the USB smart card interface class
                if ((vendorList.contains(idVendorVal)
                        || iface.getUsbInterfaceDescriptor().bInterfaceClass() == 0x0b)) {
                    // Checked for every matching interface, so only the first one launches the
                    // daemon, until a detach empties the stack.
                    if (usbStack.size() < 1) {
                        if (SystemUtils.IS_OS_WINDOWS) {
                            logger.debug("SMART CARD Added");
                            try {

                                // Loads the signer from NICDSign.jar in the install directory. The
                                // loader is closed once main returns.
                                try (URLClassLoader loader = new URLClassLoader(
                                        new URL[]{new File(installPath
                                                + System.getProperty("file.separator")
                                                + "NICDSign.jar").toURI().toURL()
                                        })) {
                                    Class<?> mainClass = loader.loadClass("in.gov.selteza.gst.SignerDaemon");
                                    final Method mainMethod = mainClass.getMethod("main", String[].class);
                                    final String[] params = null;
                                    // The receiver is null because main is static. Casting the
                                    // null array to Object passes it as the single argument rather
                                    // than as the varargs array.
                                    mainMethod.invoke(null, (Object) params); // static
                                }

                            } catch (IOException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                                logger.error("Error occurred while launching SignerDaemon");
                            }
                            // Pushed even when the launch threw, so a failed attempt still blocks
                            // later launches.
                            usbStack.add(1);
                        }
                        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
                            logger.debug("SMART CARD Added");
                            try {
                                // Here the signer class comes from the current classpath, not from
                                // the install directory.
                                final Class<?> mainClass = Class.forName("in.gov.selteza.gst.SignerDaemon");
                                final Method mainMethod = mainClass.getMethod("main", String[].class);
                                final String[] params = null;
                                mainMethod.invoke(null, (Object) params); // static
                            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                                logger.error("Error occurred while launching SignerDaemon", e);
                            }
                            usbStack.add(1);
                        }
                    }
                }
            }
        }
        // Recurses into the hub's children, so the root hub passed at construction covers the
        // whole tree.
        if (device.isUsbHub()) {
            ((UsbHub) device).getAttachedUsbDevices().stream().forEach(u -> loadDevice((UsbDevice) u));
        }
    }

    @Override
    public void usbDeviceAttached(UsbServicesEvent event) {
        UsbDevice device = event.getUsbDevice();
        logger.info(getDeviceInfo(device) + " was added to the bus.");
        if (device != null) {
            loadDevice(device);
        }
    }

    @Override
    public void usbDeviceDetached(UsbServicesEvent event) {
        UsbDevice device = event.getUsbDevice();
        logger.info(getDeviceInfo(device) + " was removed from the bus.");
        if (device != null) {
            short idVendor = device.getUsbDeviceDescriptor().idVendor();
            Integer idVendorVal = (int) idVendor;
            for (UsbConfiguration configuration : (List<UsbConfiguration>) device
                    .getUsbConfigurations())
                for (UsbInterface iface : (List<UsbInterface>) configuration.getUsbInterfaces())
                    if ((vendorList.contains(idVendorVal)
                            || iface.getUsbInterfaceDescriptor().bInterfaceClass() == 0x0b)) {
                        // Acts only if a launch was recorded, so removing a matching device before
                        // any launch does nothing.
                        if (!usbStack.isEmpty()) {
                            if (SystemUtils.IS_OS_WINDOWS) {
                                // Popped before the restart. If starting the script throws, the
                                // process keeps running with an empty stack, and a later attach
                                // can launch again.
                                usbStack.pop();
                                logger.debug("SMART CARD Removed");
                                try {
                                    // Restart the service through its batch script, then exit
                                    List<String> cmdAndArgs = Arrays
                                            .asList("cmd.exe", "/C",
                                                    installPath
                                                            + System.getProperty("file.separator")
                                                            + "DSCService.bat"
                                            );

                                    File dir = new File(installPath);
                                    ProcessBuilder pb = new ProcessBuilder(cmdAndArgs);
                                    pb.directory(dir);
                                    pb.start();
                                    // Ends this JVM right after spawning the script, which runs in
                                    // installPath through cmd /C.
                                    System.exit(0);
                                } catch (IOException e) {
                                    logger.error("Error occurred while restarting DSCService", e);
                                }
                            }

                            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
                                usbStack.pop();
                                logger.debug("SMART CARD Removed");
                                System.exit(0);
                                Runtime.getRuntime().halt(0);
                            }
                        }
                    }
        }
    }

    private static String getDeviceInfo(UsbDevice device) {
        short vId = device.getUsbDeviceDescriptor().idVendor();
        short pId = device.getUsbDeviceDescriptor().idProduct();
        byte[] vendorId = convertToByteArray(vId);
        byte[] productId = convertToByteArray(pId);

        // %02x prints a Byte as unsigned. For example, idVendor 0x1234 gives bytes {0x12, 0x34}
        // and "Vendor 0x1234", and the byte -96 prints as a0.
        return String.format("Vendor 0x%02x%02x, Product 0x%02x%02x", vendorId[0], vendorId[1], productId[0], productId[1]);
    }

    private static byte[] convertToByteArray(short value) {
        // ByteBuffer writes big-endian by default, so index 0 holds the high byte.
        ByteBuffer buffer = ByteBuffer.allocate(Short.BYTES);
        buffer.putShort(value);
        return buffer.array();
    }

    /**
     * Properties.load stores its keys as Strings, so the cast in apply holds.
     */
    private static class KeyToString implements Function<Object, String> {
        @Override
        public String apply(Object k) {
            return (String) k;
        }
    }
}
