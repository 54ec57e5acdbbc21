/*
 * startService grants every requested permission, sets ANDROID_ID, attaches the USB, Bluetooth and
 * built-in printers with outputs in a new temp directory, and starts the service. It announces the
 * network printer only after that, so any discovery the service has started by then hears it.
 * runUntil turns the main looper in 10 ms steps.
 */
package standin;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import pt.torvelio.emissorfiscal.Config;
import pt.torvelio.emissorfiscal.HardwareService;

/**
 * The start: Android, as Robolectric stands in for it, with the stand-in printers attached, starts
 * HardwareService with an Intent ("Server" from -Dserver when given) and keeps its main looper
 * turning until stopped. Run: mvn test -Dtest=Start [-Dserver=127.0.0.1:7000]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static File printed;

    /**
     * Starts the service as Android does, after the device's printers and settings are in place.
     */
    public static ServiceController<HardwareService> startService(String server) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        String[] permissions = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;

        Shadows.shadowOf(application).grantPermissions(permissions);
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3a9c2e81d07b65");

        printed = Files.createTempDirectory("printed").toFile();
        UsbPrinter.attach(application, new File(printed, "usb.bin"));
        BluetoothPrinter.pair(application, new File(printed, "bluetooth.bin"));
        BuiltInPrinter.install(application, new File(printed, "builtin.bin"));

        Intent intent = new Intent(application, HardwareService.class);

        if (server != null && !server.isEmpty()) {
            intent.putExtra("Server", server);
        }

        ServiceController<HardwareService> controller = Robolectric.buildService(HardwareService.class, intent).create().startCommand(0, 1);

        NetworkPrinter.announce(application);

        return controller;
    }

    /**
     * Turns the main looper until the condition holds or the time is up. Returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;

        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }

            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }

        return true;
    }

    @Test
    public void serve() throws Exception {
        ShadowLog.stream = System.out;

        ServiceController<HardwareService> controller = startService(System.getProperty("server"));

        System.out.println("HardwareService listening on port " + Config.SERVER_PORT);
        System.out.println("Files dir: " + controller.get().getFilesDir());
        System.out.println("USB printer \"ACME P80\" prints to " + UsbPrinter.output);
        System.out.println("Bluetooth printer \"" + BluetoothPrinter.NAME + "\" prints to " + BluetoothPrinter.output);
        System.out.println("Built-in printer com.xcheng.printerservice prints to " + BuiltInPrinter.output);
        System.out.println("Network printer \"" + NetworkPrinter.NAME + "\" announced");

        while (true) {
            runUntil(() -> false, 60000);
        }
    }
}
