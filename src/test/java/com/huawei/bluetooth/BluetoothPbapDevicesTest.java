/*
 * Drives the device-picking importer activity end to end under Robolectric. Radio sends the
 * Bluetooth broadcasts, and RemotePhone.attach gives a device a phonebook text and a flag for
 * whether it declines. Tests build the activity, call Radio.play to deliver pending broadcasts,
 * and tap list entries. tap keeps playing the radio until the thread named PBAPSessionThread has
 * ended, so results are checked only after the background session is over. The cases cover
 * discovery with Stop and Retry, turning Bluetooth on and off, no Bluetooth, a configuration
 * change, a full import handed to Contacts, and failures with result codes 1, 2 and 5.
 */
package com.huawei.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.bluetooth.stubs.Radio;
import com.huawei.bluetooth.stubs.RemotePhone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The importer's jobs, run as the program joins them, with the radio and the phone stood in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPbapDevicesTest {
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private Radio mRadio;
    private ActivityController<BluetoothPbapDevices> mImporter;

    @Before
    public void setUp() {
        // the importer's state is static and the sandbox is reused
        ReflectionHelpers.setStaticField(BluetoothPbapDevices.class, "mState",
                BluetoothPbapDevices.BI_STATE.INIT);
        // Every test starts with Bluetooth on unless it turns it off before building its own
        // Radio.
        shadowOf(mAdapter).setEnabled(true);
        // Radio records at construction whether the adapter was enabled, so it must be built after
        // setEnabled; the test that starts with Bluetooth off builds a new one for this reason.
        mRadio = new Radio(RuntimeEnvironment.getApplication());
    }

    private BluetoothPbapDevices start() {
        // setup() takes the activity through create, start and resume; play then delivers whatever
        // the radio owes for what the activity asked for during startup.
        mImporter = Robolectric.buildActivity(BluetoothPbapDevices.class).setup();
        mRadio.play();
        return mImporter.get();
    }

    private List<String> entries() {
        ListView list = mImporter.get().findViewById(R.id.listView_devices);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each entry is read through the adapter's own view, which the tests expect to be a
            // TextView.
            entries.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return entries;
    }

    private String button() {
        return ((Button) mImporter.get().findViewById(R.id.btn_scanDevice)).getText().toString();
    }

    /** Taps the entry and plays the radio until the session thread has ended. */
    private void tap(String name) throws InterruptedException {
        ListView list = mImporter.get().findViewById(R.id.listView_devices);
        // indexOf gives -1 for a name that is not listed, so tests tap only names that entries()
        // shows.
        int position = entries().indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        mRadio.play();
        // Waits at most 30 seconds for the session thread, playing the radio every 10 ms so that
        // the broadcasts the thread waits for, such as ACTION_UUID, get delivered.
        for (long end = System.currentTimeMillis() + 30_000;
                Radio.sessionState() != null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            mRadio.play();
        }
        // A last play runs whatever the ended thread left on the main looper before the test
        // checks the outcome.
        mRadio.play();
    }

    private static Intent nextStarted() {
        // Each call takes the next started-activity intent off Robolectric's queue, so null means
        // nothing more was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String phonebook(int cards) {
        StringBuilder book = new StringBuilder();
        for (int i = 0; i < cards; i++) {
            // Card i has FN "Contact i" and number +4670000i. Each card is about 70 bytes, so 40
            // cards come to close to 2900 bytes, more than two 1024-byte packets can hold.
            book.append("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Contact ").append(i)
                    .append("\r\nTEL;CELL:+4670000").append(i).append("\r\nEND:VCARD\r\n");
        }
        return book.toString();
    }

    @Test
    public void findsPairedAndDiscoveredDevicesWithStopAndRetry() {
        // Anna is paired, so she is known without discovery. Carkit is added only after the first
        // Stop, so it can come only from the second search.
        mRadio.addDevice("00:11:22:33:44:01", "Anna", true, true);
        mImporter = Robolectric.buildActivity(BluetoothPbapDevices.class).setup();
        // Building the activity starts a search, so the button offers Stop and the list stays
        // hidden.
        assertEquals("Stop", button());
        assertEquals(View.GONE, mImporter.get().findViewById(R.id.listView_devices).getVisibility());
        mImporter.get().findViewById(R.id.btn_scanDevice).performClick();
        // Stopping turns the button to Retry and cancels discovery.
        assertEquals("Retry", button());
        assertFalse(mAdapter.isDiscovering());

        mRadio.addDevice("00:11:22:33:44:02", "Carkit", false, false);
        mImporter.get().findViewById(R.id.btn_scanDevice).performClick();
        assertEquals("Stop", button());
        // play answers the running discovery with ACTION_FOUND for Carkit and then
        // ACTION_DISCOVERY_FINISHED, after which the button is back to Retry and the list is
        // shown.
        mRadio.play();
        assertEquals(List.of("Anna", "Carkit"), entries());
        assertEquals("Retry", button());
        assertEquals(View.VISIBLE, mImporter.get().findViewById(R.id.listView_devices).getVisibility());
    }

    @Test
    public void keepsAListedNameWhenDiscoveryReportsTheDeviceWithoutOne() {
        mRadio.addDevice("00:11:22:33:44:01", "Anna", true, true);
        mImporter = Robolectric.buildActivity(BluetoothPbapDevices.class).setup();
        // A found broadcast for Anna's address, from a fresh device object that has no name, must
        // neither rename the listed "Anna" nor add a second entry.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:01")));
        mRadio.play();
        assertEquals(List.of("Anna"), entries());
    }

    @Test
    public void listsNoneFoundWhenNothingAnswersAndItsTapDoesNothing() throws Exception {
        start();
        // With no devices, the list shows one placeholder entry; tapping it must start nothing and
        // leave the importer open.
        assertEquals(List.of("No devices found"), entries());
        tap("No devices found");
        assertNull(nextStarted());
        assertFalse(mImporter.get().isFinishing());
    }

    @Test
    public void turnsBluetoothOnToDiscoverAndOffOnBack() {
        // Bluetooth starts off, and a new Radio is built so it treats the later switch to on as
        // new.
        shadowOf(mAdapter).setEnabled(false);
        mRadio = new Radio(RuntimeEnvironment.getApplication());
        mRadio.addDevice("00:11:22:33:44:02", "Carkit", false, false);
        mImporter = Robolectric.buildActivity(BluetoothPbapDevices.class).setup();
        // The importer enables the adapter itself and lists nothing until the state change
        // arrives.
        assertTrue(mAdapter.isEnabled());
        assertEquals("Turning on Bluetooth…", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), entries());

        // play broadcasts STATE_ON; the importer then searches and finds the unpaired Carkit.
        mRadio.play();
        assertTrue(ShadowToast.showedToast("Bluetooth is on. Searching for devices…"));
        assertEquals(List.of("Carkit"), entries());

        // Back turns the adapter off again, as it was at the start of this test, and closes the
        // activity.
        mImporter.get().onBackPressed();
        assertFalse(mAdapter.isEnabled());
        assertEquals("Turning off Bluetooth…", ShadowToast.getTextOfLatestToast());
        assertTrue(mImporter.get().isFinishing());
    }

    @Test
    public void withoutBluetoothShowsTheResultScreenAndCloses() {
        // With no Bluetooth support, the importer must start the result screen with code 8 and
        // finish itself.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        Intent result = nextStarted();
        assertEquals(BluetoothImportResult.class.getName(), result.getComponent().getClassName());
        assertEquals(8, result.getIntExtra("import_result_code", -1));
        assertTrue(mImporter.get().isFinishing());
    }

    @Test
    public void showsTheSameListInLandscape() {
        mRadio.addDevice("00:11:22:33:44:01", "Anna", true, true);
        BluetoothPbapDevices importer = start();
        // Switches to landscape qualifiers and sends the change. The activity object must survive
        // rather than be recreated, and it must show a layout whose list sits in a horizontal
        // LinearLayout, with the same entries.
        RuntimeEnvironment.setQualifiers("+land");
        mImporter.configurationChange(new Configuration(importer.getResources().getConfiguration()));
        assertTrue(importer == mImporter.get());
        LinearLayout land = (LinearLayout) ((View) importer.findViewById(R.id.listView_devices)).getParent();
        assertEquals(LinearLayout.HORIZONTAL, land.getOrientation());
        assertEquals(List.of("Anna"), entries());
    }

    @Test
    public void importsThePhonebookFromItsSecondCardAndHandsItOn() throws Exception {
        // The phone serves all 40 cards, but the imported file must equal the book from the second
        // BEGIN:VCARD on, that is, with card 0 dropped.
        String book = phonebook(40);
        BluetoothDevice phone = mRadio.addDevice("00:11:22:33:44:01", "Anna", true, true);
        RemotePhone.attach(phone, book, false);
        start();
        tap("Anna");

        Intent view = nextStarted();
        // The result is handed on as a VIEW_BT_VCARD intent typed text/x-vcard, and its data Uri
        // is read back through the content resolver.
        assertEquals("android.intent.action.VIEW_BT_VCARD", view.getAction());
        assertEquals("text/x-vcard", view.getType());
        // the file stays private; Contacts reads it through the Uri's read grant
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String imported = new String(RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(view.getData()).readAllBytes(), "UTF-8");
        // More than 2 KB means the body could not have come in a single 1024-byte reply.
        assertTrue(imported.length() > 2 * 1024);
        assertEquals(book.substring(book.indexOf("BEGIN:VCARD", 1)), imported);
        assertTrue(ShadowToast.showedToast("Connected to Anna"));
        assertTrue(mImporter.get().isFinishing());
    }

    private Intent failedImport(boolean phonebook, boolean declines, IOException connectError)
            throws Exception {
        // Anna is paired, with or without the phonebook service, and her phone may decline. A
        // non-null connectError makes connecting the RFCOMM socket fail. Each failure must start
        // the result screen exactly once, carrying Anna's name, and leave the importer open.
        BluetoothDevice device = mRadio.addDevice("00:11:22:33:44:01", "Anna", true, phonebook);
        RemotePhone.attach(device, phonebook(2), declines);
        if (connectError != null) {
            // Robolectric's socket throws it from connect() once closed
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(RemotePhone.PSE_UUID));
            shadowOf(socket).setConnectException(connectError);
            socket.close();
        }
        start();
        tap("Anna");
        Intent result = nextStarted();
        assertEquals(BluetoothImportResult.class.getName(), result.getComponent().getClassName());
        assertEquals("Anna", result.getStringExtra("import_device_name"));
        // A second started activity would mean the failure was reported twice or also handed on.
        assertNull(nextStarted());
        assertFalse(mImporter.get().isFinishing());
        return result;
    }

    @Test
    public void aDeviceWithoutThePhonebookServiceFailsWithCode1() throws Exception {
        assertEquals(1, failedImport(false, false, null).getIntExtra("import_result_code", -1));
    }

    @Test
    public void anSdpAnswerAfterEveryRoundTimedOutFindsNoReceiver() throws Exception {
        // Bo is bonded but was never added to Radio, so no SDP answer is ever played for him; the
        // loop below ends each waiting round by interrupting the session thread.
        BluetoothDevice silent = mAdapter.getRemoteDevice("00:11:22:33:44:03");
        shadowOf(silent).setName("Bo");
        shadowOf(silent).setFetchUuidsWithSdpResult(true);
        shadowOf(mAdapter).setBondedDevices(Set.of(silent));
        start();
        ListView list = mImporter.get().findViewById(R.id.listView_devices);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        mRadio.play();
        // Repeats until no PBAPSessionThread exists.
        for (Thread session = Radio.sessionThread(); session != null; session = Radio.sessionThread()) {
            if (session.getState() == Thread.State.TIMED_WAITING) {
                session.interrupt(); // ends the SDP round unanswered
            }
            Thread.sleep(10);
            mRadio.play();
        }
        mRadio.play();
        // With every round unanswered, the import fails with code 1, as it does for a device
        // without the phonebook service.
        assertEquals(1, nextStarted().getIntExtra("import_result_code", -1));

        Intent uuid = new Intent(BluetoothDevice.ACTION_UUID);
        // Once the session has ended, its UUID receiver must be gone, so a late answer naming the
        // PSE service starts nothing.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(uuid));
        RuntimeEnvironment.getApplication().sendBroadcast(uuid.putExtra(BluetoothDevice.EXTRA_DEVICE, silent)
                .putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid[] {ParcelUuid.fromString(RemotePhone.PSE_UUID)}));
        mRadio.play();
        assertNull(nextStarted());
    }

    @Test
    public void aPhoneThatDeclinesFailsWithCode2() throws Exception {
        assertEquals(2, failedImport(true, true, null).getIntExtra("import_result_code", -1));
    }

    @Test
    public void aRefusedConnectFailsWithCode5() throws Exception {
        IOException refused = new IOException("Connection refused");
        assertEquals(5, failedImport(true, false, refused).getIntExtra("import_result_code", -1));
    }
}
