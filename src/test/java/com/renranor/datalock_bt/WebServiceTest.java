package com.renranor.datalock_bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renranor.datalock_bt.host.AndroidHost;
import com.renranor.datalock_bt.host.StandInWebService;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.webservices.WebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The remote wipe screen (a saved drive, no Bluetooth traffic) against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private StandInWebService web;
    private RemoteWipeActivity screen;

    @Before
    public void setUp() throws Exception {
        AppConstants.errorCounter = 0;
        web = new StandInWebService(WebServices.BASE_URL);
        web.start();
        BluetoothScanQueueService service = AndroidHost.start();
        // A saved, disconnected drive, as the list offers remote wipe for.
        DeviceData drive = new DeviceData();
        drive.setDeviceAddress(ADDRESS);
        drive.setDeviceName("Office");
        drive.setSerialNumber("SN0001");
        service.getDeviceList().add(drive);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteWipeActivity.class)
                .putExtra("device_address", ADDRESS);
        screen = Robolectric.buildActivity(RemoteWipeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.serial_number_edit_text_remote_wipe_activity)).setText("office");
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void tokenIsIssuedAndTheResetRequestWithItIsAnsweredWithNoLicence() {
        // E1 gives the token; E9 with it is answered (a 401 would end in the error alert instead)
        // and refused, as the drive has no licence.
        screen.findViewById(R.id.continue_button_remote_wipe_activity).performClick();

        waitFor(() -> "Remote wipe was not enabled".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unreachableServiceEndsInTheConnectionErrorAlert() {
        String[] token = new String[1];
        AppController.getInstance().callGetTokenAPI(screen, new OnTokenGenerate() {
            @Override
            public void onGenerate(String accessToken) {
                token[0] = accessToken;
            }

            @Override
            public void onFail() {
            }
        });
        waitFor(() -> token[0] != null);
        web.stop();

        screen.findViewById(R.id.continue_button_remote_wipe_activity).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        TextView title = alert.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(screen.getString(R.string.Alert_Connection_Error_Title), title.getText().toString());
    }

    /** Runs the main looper, where Volley delivers, until the condition holds (at most 10 s). */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
