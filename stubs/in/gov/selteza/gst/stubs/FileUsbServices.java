/*
 * Stand-in for a USB bus and its devices, as a javax.usb UsbServices implementation. The devices
 * are the lines of the text file named by the system property usb.devices (a missing file is an
 * empty bus), one device a line: "vendor product interfaceClass" in hex, such as "072f 90cc 0b".
 * The root hub holds the lines as they stand when the services are created. Once a listener is
 * added, a daemon thread rereads the file five times a second and reports each line added or
 * removed as a device attached or detached. The devices answer only what the project calls.
 */
package in.gov.selteza.gst.stubs;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

public class FileUsbServices implements UsbServices {

    private final Path file = Paths.get(System.getProperty("usb.devices", "devices.txt"));
    private final List<UsbServicesListener> listeners = new CopyOnWriteArrayList<>();
    private Map<String, UsbDevice> devices = readDevices(Collections.emptyMap());
    private final UsbHub rootHub = device(UsbHub.class, 0, 0, Collections.emptyList(),
            new ArrayList<>(devices.values()));
    private final Thread watcher = new Thread(this::watch, "stand-in USB bus");

    @Override
    public UsbHub getRootUsbHub() {
        return rootHub;
    }

    @Override
    public synchronized void addUsbServicesListener(UsbServicesListener listener) {
        listeners.add(listener);
        if (watcher.getState() == Thread.State.NEW) {
            watcher.setDaemon(true);
            watcher.start();
            System.out.println("Stand-in USB bus watching " + file.toAbsolutePath());
        }
    }

    @Override
    public void removeUsbServicesListener(UsbServicesListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String getApiVersion() {
        return "1.0.2";
    }

    @Override
    public String getImpVersion() {
        return "stand-in";
    }

    @Override
    public String getImpDescription() {
        return "Stand-in USB bus read from " + file;
    }

    private void watch() {
        while (true) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            Map<String, UsbDevice> before = devices;
            Map<String, UsbDevice> now = readDevices(before);
            devices = now;
            before.forEach((line, device) -> {
                if (!now.containsKey(line)) {
                    listeners.forEach(l -> l.usbDeviceDetached(new UsbServicesEvent(this, device)));
                }
            });
            now.forEach((line, device) -> {
                if (!before.containsKey(line)) {
                    listeners.forEach(l -> l.usbDeviceAttached(new UsbServicesEvent(this, device)));
                }
            });
        }
    }

    /** The file's devices by line, taking those of lines already known from known. */
    private Map<String, UsbDevice> readDevices(Map<String, UsbDevice> known) {
        Map<String, UsbDevice> read = new LinkedHashMap<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            lines = Collections.emptyList();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        for (String line : lines) {
            String key = line.trim();
            String[] fields = key.split("\\s+");
            if (known.containsKey(key)) {
                read.put(key, known.get(key));
            } else if (fields.length == 3) {
                read.put(key, device(UsbDevice.class, Integer.parseInt(fields[0], 16),
                        Integer.parseInt(fields[1], 16),
                        Collections.singletonList(configuration(Integer.parseInt(fields[2], 16))),
                        Collections.emptyList()));
            }
        }
        return read;
    }

    private static <T extends UsbDevice> T device(Class<T> type, int vendor, int product,
                                                   List<UsbConfiguration> configurations,
                                                   List<UsbDevice> attached) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("idVendor", (short) vendor);
        answers.put("idProduct", (short) product);
        UsbDeviceDescriptor descriptor = proxy(UsbDeviceDescriptor.class, answers);
        answers.put("getUsbDeviceDescriptor", descriptor);
        answers.put("getUsbConfigurations", configurations);
        answers.put("isUsbHub", type == UsbHub.class);
        answers.put("getAttachedUsbDevices", attached);
        return proxy(type, answers);
    }

    private static UsbConfiguration configuration(int interfaceClass) {
        UsbInterfaceDescriptor descriptor = proxy(UsbInterfaceDescriptor.class,
                Collections.singletonMap("bInterfaceClass", (byte) interfaceClass));
        UsbInterface usbInterface = proxy(UsbInterface.class,
                Collections.singletonMap("getUsbInterfaceDescriptor", descriptor));
        return proxy(UsbConfiguration.class, Collections.singletonMap("getUsbInterfaces",
                Collections.singletonList(usbInterface)));
    }

    /** An object of the given interface whose methods answer by name from the map. */
    private static <T> T proxy(Class<T> type, Map<String, ?> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (object, method, args) -> answers.get(method.getName())));
    }
}
