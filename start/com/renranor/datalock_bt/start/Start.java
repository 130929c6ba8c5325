package com.renranor.datalock_bt.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renranor.datalock_bt.host.AndroidHost;
import com.renranor.datalock_bt.host.StandInDrive;
import com.renranor.datalock_bt.host.StandInWebService;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.DriveType;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.renranor.datalock_resources.webservices.WebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the app in its host, Robolectric, with a stand-in drive in range (saved in the drive list
 * as if added earlier) and the stand-in web service: the application from the manifest, the
 * launcher intent, and every activity the app starts after it, for a few seconds of app time. Then it prints the
 * visible texts of the screen in front and writes it to target/start/screen.png.
 * Run with: mvn -B -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before any activity is built, so the granted permissions, enabled Bluetooth,
        // network and service binding are in place when the first screen is set up.
        AndroidHost.start();
        new StandInWebService(WebServices.BASE_URL).start();
        StandInDrive drive = new StandInDrive("Office", "C0:FF:EE:00:00:01", "SN0001", "ID123456", StandInDrive.Type.NORMAL, "secret");
        DeviceData saved = new DeviceData();
        saved.setDeviceName(drive.name());
        saved.setDeviceAddress(drive.address());
        saved.setDriveType(DriveType.NORMAL.toString());
        // Only name, address and drive type are saved, wrapped as a one-element list under the key
        // the app reads its known drives from.
        SharedPrefsUtils.setArraylistDevicePreference(app, "DeviceList", new CopyOnWriteArrayList<>(Collections.singletonList(saved)));
        drive.advertise();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = null;
        // The loop ends once an activity starts nothing, because getNextStartedActivity then
        // returns null; 20 caps the chain. For example, a launcher that starts one screen, which
        // starts nothing, takes two passes.
        for (int step = 0; step < 20 && intent != null; step++) {
            front = Robolectric.buildActivity(classOf(intent), intent).setup().get();
            // Advances the main looper's clock by four seconds, so delayed posts run, such as the
            // drive's repeated adverts and its GATT replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            intent = shadowOf(app).getNextStartedActivity();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was created but since dismissed is ignored, and the activity's own window
        // is used instead.
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : front.getWindow().getDecorView();
        System.out.println("Screen: " + front.getClass().getSimpleName() + (screen != front.getWindow().getDecorView() ? " (dialog in front)" : ""));
        printTexts(screen);
        File out = new File("target/start/screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            draw(screen).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class is loaded from the intent's explicit component name, and a
            // ClassNotFoundException is rethrown unchecked.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // isShown is false for a hidden view and for every descendant of a hidden parent, so whole
        // hidden subtrees are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Bitmap draw(View view) {
        // A view never laid out has width 0, which createBitmap would reject, so it is measured
        // and laid out at 1080 by 1920 first.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled white first so transparent areas come out white rather than clear in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }
}
