package com.renranor.datalock_bt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_bt.host.AndroidHost;
import com.renranor.datalock_bt.host.StandInDrive;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.DriveType;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the tests share: the app started as the launcher does, one stand-in drive, and waiting on the app. */
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected StandInDrive drive = new StandInDrive("Office", "C0:FF:EE:00:00:01", "SN0001", "ID123456",
            StandInDrive.Type.NORMAL, "secret");

    /** Puts the drive in the saved list, as adding it once did. */
    protected void saveDrive() {
        saveDrive(DriveType.NORMAL);
    }

    /** Puts the drive, then any others given, in the saved list as drives of the given type. */
    protected void saveDrive(DriveType type, StandInDrive... others) {
        CopyOnWriteArrayList<DeviceData> list = new CopyOnWriteArrayList<>();
        List<StandInDrive> drives = new ArrayList<>(Collections.singletonList(drive));
        Collections.addAll(drives, others);
        for (StandInDrive each : drives) {
            DeviceData saved = new DeviceData();
            saved.setDeviceName(each.name());
            saved.setDeviceAddress(each.address());
            saved.setDriveType(type.toString());
            list.add(saved);
        }
        SharedPrefsUtils.setArraylistDevicePreference(app, "DeviceList", list);
    }

    /**
     * Starts the app as the launcher does and returns the drive list it opens. As in a new
     * process, the settings singleton starts empty (it would keep an earlier test's context), and
     * so does the Settings screen's instance (an earlier test's finished screen would keep it).
     * AsyncTasks run their background part at once, so the looper's clock cannot run ahead of them.
     */
    protected ActivityController<DeviceScanActivity> openDriveList() {
        ReflectionHelpers.setStaticField(SettingsDataManager.class, "settingsDataManager", null);
        ReflectionHelpers.setStaticField(SettingsActivity.class, "settingsActivity", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<DeviceScanActivity> list = Robolectric.buildActivity(DeviceScanActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Lets the app and the drive run (at most 20 s of their time) until done holds. */
    protected static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static boolean serialShown(Activity list) {
        return row(list, 0) != null && row(list, 0).findViewById(R.id.tv_new_serial_no).getVisibility() == View.VISIBLE;
    }

    protected static View row(Activity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.rv_deviceList);
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        return (holder == null) ? null : holder.itemView;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drive saved, in range and connected: the drive list once its row shows the serial. */
    protected ActivityController<DeviceScanActivity> openDriveListConnected() {
        saveDrive();
        AndroidHost.start();
        drive.advertise();
        ActivityController<DeviceScanActivity> list = openDriveList();
        runUntil(() -> serialShown(list.get()));
        return list;
    }

    protected final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Starts a screen with the intent another one started, as the system would; it is destroyed after the test. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(0, controller);
        return controller.get();
    }

    /** Destroys what open() started, so no screen's static instance reaches the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Taps the drive's row and returns the intent of the screen it starts. */
    protected Intent tapRow(Activity list) {
        row(list, 0).findViewById(R.id.ll_cv).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The message of the dialog in front, or null when none is showing. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog == null || !dialog.isShowing()) ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_…) of the alert dialog in front. */
    protected static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
