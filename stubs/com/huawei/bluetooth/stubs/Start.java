/*
 * STAND-IN for the host program: Android launches the importer on a phone; here Robolectric is
 * the host. This launcher sets up the radio and the devices around from its arguments, starts
 * BluetoothPbapDevices as Android would, taps a device, and prints what the user sees and what
 * the app hands on. Run it through the README's start command.
 *
 * Arguments: bluetooth=on|off|absent, paired=NAME[,PHONEBOOK.vcf], nearby=NAME[,PHONEBOOK.vcf],
 * tap=NAME, declines, land; or result=CODE,COUNT,TOTAL,DEVICE to open BluetoothImportResult.
 */
package com.huawei.bluetooth.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.bluetooth.BluetoothImportResult;
import com.huawei.bluetooth.BluetoothPbapDevices;
import com.huawei.bluetooth.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Start {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private int mToastsShown;
    private String mLastScreen = "";
    private int mDialogsShown;

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String bluetooth = "on";
        String tap = null;
        boolean declines = false;
        List<String[]> devices = new ArrayList<>();
        for (String arg : System.getProperty("start.args", "").split("\n")) {
            String[] pair = arg.split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            switch (pair[0]) {
                case "bluetooth": bluetooth = value; break;
                case "paired": case "nearby": devices.add(new String[] {pair[0], value}); break;
                case "tap": tap = value; break;
                case "declines": declines = true; break;
                // The landscape qualifier is set before the activity is built, so the importer
                // starts in landscape and never goes through a configuration change, unlike a
                // phone rotated while the app runs.
                case "land": RuntimeEnvironment.setQualifiers("+land"); break;
                case "result": showResult(value.split(",", 4)); return;
                case "": break;
                default: throw new IllegalArgumentException("Unknown argument: " + arg);
            }
        }
        if (bluetooth.equals("absent")) {
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        } else {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth.equals("on"));
        }
        Radio radio = new Radio(mApp);
        for (int i = 0; i < devices.size(); i++) {
            String[] device = devices.get(i)[1].split(",", 2);
            BluetoothDevice added = radio.addDevice(String.format("00:11:22:33:44:%02X", i + 1),
                    device[0], devices.get(i)[0].equals("paired"), device.length > 1);
            if (device[0].equals(tap) && device.length > 1) {
                RemotePhone.attach(added, read(new File(device[1])), declines);
            }
        }

        System.out.println("Bluetooth at the start: " + bluetooth + ", screen "
                + (RuntimeEnvironment.getQualifiers().contains("land") ? "landscape" : "portrait"));
        ActivityController<BluetoothPbapDevices> importer =
                Robolectric.buildActivity(BluetoothPbapDevices.class).setup();
        watch(importer.get());
        radio.play();
        watch(importer.get());
        if (tap != null && !importer.get().isFinishing()) {
            ListView list = importer.get().findViewById(R.id.listView_devices);
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (tap.equals(((TextView) row).getText().toString())) {
                    System.out.println("tap: " + tap);
                    // performItemClick calls the list's item click listener directly, with no
                    // touch events or pressed state, unlike a finger tap on Android.
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                }
            }
            // Waits in 10 ms steps until Radio.sessionState() is null or 60 seconds have passed;
            // after the limit the run goes on as if the session had ended, a limit Android does
            // not impose.
            long end = System.currentTimeMillis() + 60_000;
            do {
                Thread.sleep(10);
                radio.play();
                watch(importer.get());
            } while (Radio.sessionState() != null && System.currentTimeMillis() < end);
            radio.play();
            watch(importer.get());
        }
        // Started activities are only recorded here, not launched as Android would launch them:
        // the result screen is built only after the importer's run, and any other intent reaches
        // no app but has its data read back and its FN lines printed.
        for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null
                    && next.getComponent().getClassName().equals(BluetoothImportResult.class.getName())) {
                System.out.println("opens the result screen");
                watch(Robolectric.buildActivity(BluetoothImportResult.class, next).setup().get());
            } else {
                System.out.println("hands on: " + next.getAction() + " " + next.getType() + " " + next.getData());
                for (String line : new String(mApp.getContentResolver().openInputStream(next.getData()).readAllBytes(),
                        StandardCharsets.UTF_8).split("\r?\n")) {
                    if (line.startsWith("FN:")) {
                        System.out.println("  vCard: " + line.substring(3));
                    }
                }
            }
        }
        if (!importer.get().isFinishing()) {
            System.out.println("back");
            importer.get().onBackPressed();
        }
        // Android destroys a finished activity
        importer.pause().stop().destroy();
        radio.play();
        watch(importer.get());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        System.out.println("the importer is closed; Bluetooth is "
                + (adapter == null ? "absent" : adapter.isEnabled() ? "on" : "off"));
    }

    private void showResult(String[] result) {
        Intent intent = new Intent(mApp, BluetoothImportResult.class)
                .putExtra("import_result_code", Integer.parseInt(result[0]))
                .putExtra("import_result_count", Integer.parseInt(result[1]))
                .putExtra("import_total_count", Integer.parseInt(result[2]))
                .putExtra("import_device_name", result[3]);
        watch(Robolectric.buildActivity(BluetoothImportResult.class, intent).setup().get());
    }

    /** Prints the toasts and dialogs shown since last time, and the screen where it changed. */
    private void watch(Activity activity) {
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToastsShown < toasts.size(); mToastsShown++) {
            Object text = ReflectionHelpers.getField(shadowOf(toasts.get(mToastsShown)), "text");
            System.out.println("toast: " + text);
        }
        String screen = describe(activity.getWindow().getDecorView());
        if (!activity.isFinishing() && !screen.equals(mLastScreen)) {
            System.out.println("screen: " + screen);
            mLastScreen = screen;
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; mDialogsShown < dialogs.size(); mDialogsShown++) {
            System.out.println("dialog: " + describe(dialogs.get(mDialogsShown).getWindow().getDecorView()));
        }
    }

    private static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            List<String> entries = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                entries.add(describe(list.getAdapter().getView(i, null, list)));
            }
            return "list " + entries;
        }
        if (view instanceof ProgressBar) {
            return "(progress)";
        }
        if (view instanceof Button) {
            return "[" + ((Button) view).getText() + "]";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = describe(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return String.join(" | ", parts);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
