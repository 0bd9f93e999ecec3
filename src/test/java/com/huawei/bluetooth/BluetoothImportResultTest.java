/*
 * Checks, under Robolectric, what the import result activity shows for the extras it is started
 * with. With result code -1 it shows the totals and a finished or partial message, and its OK
 * button finishes it. With codes 2, 8 and 0 it opens an "Import failed" alert instead; the alert's
 * message depends on the code (and, for code 2, on the device name), and its neutral button
 * finishes the activity.
 */
package com.huawei.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothImportResultTest {

    /**
     * Uses the same extra keys that the importer test expects on the intent it starts.
     */
    private static BluetoothImportResult open(int code, int count, int total, String device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothImportResult.class)
                .putExtra("import_result_code", code)
                .putExtra("import_result_count", count)
                .putExtra("import_total_count", total);
        // Leaving out the name lets the test check a message that names no device.
        if (device != null) {
            intent.putExtra("import_device_name", device);
        }
        // setup() runs the activity through create, start and resume, so its views or its dialog
        // exist before the checks.
        return Robolectric.buildActivity(BluetoothImportResult.class, intent).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void statsOfFullAndPartialImports() {
        BluetoothImportResult full = open(-1, 5, 5, "Anna");
        assertEquals("Import finished", text(full, R.id.titleView));
        assertEquals("All contacts were imported.", text(full, R.id.messageView));
        // Joins the three count fields so one assertion checks total, success and failed. Failed
        // is total minus success: 5-5=0 here and 10-7=3 below.
        assertEquals("5 5 0", text(full, R.id.result_totalCount) + " "
                + text(full, R.id.result_successCount) + " " + text(full, R.id.result_failedCount));

        BluetoothImportResult partial = open(-1, 7, 10, "Anna");
        assertEquals("Some contacts could not be imported.", text(partial, R.id.messageView));
        assertEquals("10 7 3", text(partial, R.id.result_totalCount) + " "
                + text(partial, R.id.result_successCount) + " " + text(partial, R.id.result_failedCount));

        full.findViewById(R.id.button_ok).performClick();
        assertTrue(full.isFinishing());
    }

    private static String dialogMessage(int code, String device) {
        BluetoothImportResult result = open(code, 0, 0, device);
        // The failure codes show an alert rather than the result layout, so the test reads the
        // latest dialog that Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Import failed", ((TextView) dialog.findViewById(R.id.resultPrompt)).getText().toString());
        String message = ((TextView) dialog.findViewById(R.id.resultMessage)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the main looper so that anything the button queued has run before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isFinishing());
        return message;
    }

    @Test
    public void dialogsOfTheErrorCodes() {
        // Code 2 names the device, code 8 is checked with no name given, and code 0 reports a
        // cancelled import.
        assertEquals("Anna declined the request.", dialogMessage(2, "Anna"));
        assertEquals("This device does not support Bluetooth.", dialogMessage(8, null));
        assertEquals("The import was cancelled.", dialogMessage(0, null));
    }
}
