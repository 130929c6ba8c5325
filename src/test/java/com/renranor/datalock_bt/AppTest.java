package com.renranor.datalock_bt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_bt.host.StandInDrive;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.DriveType;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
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

    /** Puts the drive in the saved list as a drive of the given type. */
    protected void saveDrive(DriveType type) {
        DeviceData saved = new DeviceData();
        saved.setDeviceName(drive.name());
        saved.setDeviceAddress(drive.address());
        saved.setDriveType(type.toString());
        CopyOnWriteArrayList<DeviceData> list = new CopyOnWriteArrayList<>();
        list.add(saved);
        SharedPrefsUtils.setArraylistDevicePreference(app, "DeviceList", list);
    }

    /**
     * Starts the app as the launcher does and returns the drive list it opens. As in a new
     * process, the settings singleton starts empty (it would keep an earlier test's context).
     * AsyncTasks run their background part at once, so the looper's clock cannot run ahead of them.
     */
    protected ActivityController<DeviceScanActivity> openDriveList() {
        ReflectionHelpers.setStaticField(SettingsDataManager.class, "settingsDataManager", null);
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
}
