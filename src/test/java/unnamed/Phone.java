package unnamed;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test setup: MicroEmulator's default device on a display with no window, its emulator in
 * MIDletBridge with a record store kept in memory, so that Image, Graphics, Font and RecordStore
 * work in JUnit. start() makes and starts a MIDlet as the emulator does.
 */
public final class Phone {
    private static Common common;
    private static MemoryRecordStoreManager records;

    public static synchronized void boot() throws Exception {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceImpl device = DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
        DeviceFactory.setDevice(device);
        common = new Common(context) {
            {
                // the MIDlet's properties, as the start command gives them (README)
                java.io.File properties = new java.io.File("target/rps.jad");
                if (properties.exists()) {
                    java.io.InputStream in = new java.io.FileInputStream(properties);
                    jad.read(in);
                    in.close();
                }
            }
        };
        records = new MemoryRecordStoreManager();
        common.setRecordStoreManager(records);
        MIDletBridge.setMicroEmulator(common);
    }

    /** Empties the record store, as on a phone where the program never ran. */
    public static void wipeRecords() throws Exception {
        boot();
        records.deleteStores();
    }

    /** Makes the MIDlet and calls its startApp, as the emulator does after loading it. */
    public static MIDlet start(Class midletClass) throws Exception {
        boot();
        MIDlet midlet = (MIDlet) midletClass.newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
        return midlet;
    }
}
