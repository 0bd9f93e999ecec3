/*
 * Shows the outcome of a Bluetooth contact import and closes itself once the user is done with it.
 * onCreate reads the result code, counts and device name from the launching intent into fields,
 * then picks one of two displays: a stats screen for full or partial success, or a banner with an
 * alert dialog for failures. Codes from 8 up get the error dialog and lower failure codes get the
 * result dialog. Dismissing the dialog, pressing its button, choosing a menu item or leaving the
 * screen all call finish().
 */
package com.huawei.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Implements the dialog click and dismiss listeners itself, so one instance serves as the button
 * and dismiss handler for whichever dialog it builds.
 */
public class BluetoothImportResult extends Activity implements
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    private static final String LOG_TAG = "BluetoothImportResult";
    /**
     * Holds RESULT_OK (-1) or RESULT_CANCELED (0) from the import, or a failure code from 1
     * upward; 0 is also the default when the extra is absent.
     */
    private int mResultCode;
    /**
     * Number of contacts that were imported; compared with mTotal to choose between the full and
     * partial messages.
     */
    private int mCount;
    private int mTotal;
    /**
     * May be null if the extra is missing; it is only inserted into the formatted failure
     * messages.
     */
    private String mDeviceName;

    /**
     * Maps a numeric result code to a constant-like label for logging; any code outside 1 to 9,
     * such as 10 or -1, yields "unknown message".
     */
    public static String messageToText(int messageId) {
        String msg = "unknown message";
        switch (messageId) {
        case 1:
            msg = "RESULT_PABP_NOT_SUPPORTED";
            break;

        case 2:
            msg = "RESULT_PBAP_REJECETD";
            break;

        case 3:
            msg = "RESULT_CONNECT_TIMEOUT";
            break;

        case 4:
            msg = "RESULT_CONNECT_ABORT";
            break;

        case 5:
            msg = "RESULT_CONNECT_REFUSE";
            break;

        case 6:
            msg = "RESULT_CONNECT_RESET";
            break;

        case 7:
            msg = "RESULT_CONNECT_UNKNOWN_ERROR";
            break;

        case 8:
            msg = "ERROR_BT_NOT_SUPPORTED";
            break;
        case 9:
            msg = "ERROR_VCARD_FAIL_TO_CREATE";
            break;
        }

        return msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mResultCode = intent.getIntExtra("import_result_code", 0);
        mCount = intent.getIntExtra("import_result_count", 0);
        mTotal = intent.getIntExtra("import_total_count", 0);
        mDeviceName = intent.getStringExtra("import_device_name");

        Log.d(LOG_TAG,
                String.format(
                        "onCreate: mResultCode = %d, mCount = %d, mTotal = %d, mDeviceName = %s ",
                        mResultCode, mCount, mTotal, mDeviceName));

        // Shows the Up arrow; its selection reaches onMenuItemSelected and closes the screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // -1: import finished, 0: import cancelled
        if (mResultCode == RESULT_OK
                || (mResultCode == RESULT_CANCELED && mCount > 0)) {
            // import successful or partial successful
            createImportStats();
        } else {
            // codes from 8 upwards are local errors
            if (mResultCode >= 8) {
                // The banner stays behind the dialog as the activity's content; it is set before
                // showDialog so the dialog has a window to sit over.
                setContentView(R.layout.bluetooth_banner);
                showDialog(ERROR_DIALOG);
            } else {
                setContentView(R.layout.bluetooth_banner);
                // Reached for failure codes 1 to 7, for 0 with no contacts imported, and for any
                // negative code other than -1.
                showDialog(RESULT_DIALOG);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Action bar items, the Up arrow included, arrive with the options panel feature id, so
        // any such selection ends the activity.
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Fills the stats layout from the counts; the done button only finishes the activity, because
     * no dialog is shown on this path.
     */
    private void createImportStats() {
        setContentView(R.layout.bluetooth_import_stats);

        Button doneButton = findViewById(R.id.button_ok);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = findViewById(R.id.titleView);
        TextView messageView = findViewById(R.id.messageView);

        TextView textViewTotal = findViewById(R.id.result_totalCount);
        TextView textViewSuccess = findViewById(R.id.result_successCount);
        TextView textViewFailed = findViewById(R.id.result_failedCount);
        if (RESULT_OK == mResultCode) {
            // Every contact was imported. For example, mTotal 12 and mCount 12 shows 12 total, 12
            // succeeded, 0 failed.
            if (mTotal == mCount) {
                titleView.setText(R.string.str_Congraz);
                messageView.setText(R.string.strBluetoothImportResultSuccess);
                textViewTotal.setText(mTotal + "");
                textViewSuccess.setText(mTotal + "");
                textViewFailed.setText("0");
            } else if (mTotal > mCount) {
                titleView.setText(R.string.str_Congraz);
                messageView.setText(R.string.strBluetoothImportResultPartial);
                textViewTotal.setText(mTotal + "");
                textViewSuccess.setText(mCount + "");
                textViewFailed.setText((mTotal - mCount) + "");
            }
        } else if (mResultCode == RESULT_CANCELED) {
            // Only reached when mCount is above 0, as onCreate checks. The title is left as the
            // layout sets it.
            messageView.setText(R.string.strBluetoothImportResultPartial);
            textViewTotal.setText(mTotal + "");
            textViewSuccess.setText(mCount + "");
            textViewFailed.setText((mTotal - mCount) + "");
        }
    }

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private final int RESULT_DIALOG = 1;
    private final int ERROR_DIALOG = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Resolves a theme by name at runtime; if it is not found, getIdentifier returns 0 and the
        // builder uses the default alert theme.
        int theme = getResources()
                .getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
        final LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = null;

        switch (id) {
            case ERROR_DIALOG :
                builder.setTitle(R.string.strBluetoothHelpActivityTitle);
                builder.setIcon(android.R.drawable.stat_notify_error);
                dialogLayout = li.inflate(R.layout.bluetooth_result_dialog, null);
                TextView resultPrompt = dialogLayout.findViewById(R.id.resultPrompt);
                TextView resultMessage = dialogLayout.findViewById(R.id.resultMessage);

                resultPrompt.setText(R.string.strBluetoothImportResultFailed);
                // Code 10 has its own message here. Any other code of 8 or more leaves the message
                // view with its layout text and shows only the failure prompt.
                if (8 == mResultCode) {
                    resultMessage.setText(R.string.str_BluetoothNotSupported);
                } else if (9 == mResultCode) {
                    resultMessage.setText(R.string.str_FailToSaveVcard);
                } else if (10 == mResultCode) {
                    resultMessage.setText(R.string.str_BluetoothIsTurnedOff);
                }
                builder.setView(dialogLayout);
                builder.setNeutralButton(getString(R.string.menu_done), this);
                break;

            case RESULT_DIALOG :
                builder.setTitle(R.string.strBluetoothHelpActivityTitle);
                builder.setIcon(android.R.drawable.stat_notify_error);
                dialogLayout = li.inflate(R.layout.bluetooth_result_dialog, null);

                TextView resultPrompt2 = dialogLayout.findViewById(R.id.resultPrompt);
                TextView resultMessage2 = dialogLayout.findViewById(R.id.resultMessage);
                // Code 0 reaches this dialog only when nothing was imported, and it is reported as
                // the user refusing the request.
                if (mResultCode == 0) {
                    resultPrompt2.setText(R.string.strBluetoothImportResultFailed);
                    resultMessage2.setText(getString(R.string.strBluetoothImportResultUserRefuse));
                } else if (1 == mResultCode) {
                    resultPrompt2.setText(R.string.strBluetoothImportResultFailed);
                    resultMessage2
                            .setText(getString(R.string.strBluetoothImportResultPbapConnectionFailure, mDeviceName));
                } else if (3 == mResultCode
                        || 6 == mResultCode) {
                    resultPrompt2.setText(R.string.strBluetoothImportResultFailed);
                    resultMessage2
                            .setText(getString(R.string.strBluetoothImportResultTimeOut, mDeviceName));
                } else if (4 == mResultCode) {
                    resultPrompt2.setText(R.string.strBluetoothImportResultFailed);
                    resultMessage2
                            .setText(getString(R.string.strBluetoothImportResultPBAPReject, mDeviceName));
                } else if (5 == mResultCode) {
                    resultPrompt2.setText(R.string.strBluetoothImportResultFailed);
                    resultMessage2.setText(getString(R.string.strBluetoothImportResultCancel, mDeviceName));
                } else if (2 == mResultCode) {
                    resultPrompt2.setText(R.string.strBluetoothImportResultFailed);
                    resultMessage2.setText(getString(R.string.strBluetoothImportResultPBAPReject, mDeviceName));
                } else {
                    resultPrompt2.setText(R.string.strBluetoothImportResultFailed);
                    resultMessage2
                            .setText(getString(R.string.strBluetoothImportResultTimeOut, mDeviceName));
                }
                builder.setView(dialogLayout);
                builder.setNeutralButton(getString(R.string.menu_done), this);
                break;
            default :
                break;
        }

        // The dismiss listener is attached to the built dialog rather than the builder, so closing
        // it by any route ends the activity. Without it, the empty banner would remain on screen.
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d(LOG_TAG, "ImportResult onUserLeaveHint finish ");
        finish();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(LOG_TAG, "ImportResult onDismiss finish ");
        finish();
    }

    /**
     * Handles the neutral done button of either dialog; the activity finishes here, and the
     * dismiss that follows leads to finish() again through onDismiss.
     */
    public void onClick(DialogInterface dialog, int which) {
        Log.d(LOG_TAG, "ImportResult onClick finish ");
        finish();
    }
}
