package com.sytavia.photoclean.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sytavia.photoclean.MainActivity;
import com.sytavia.photoclean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

/**
 * Stand-in for the phone, and the program's start: not one of the tests. It copies the images of
 * -Dphotos=DIR into the Pictures folder, starts the real MainActivity with the media store
 * stand-in registered and all-files access off, and does the words of -Dgestures as a user would:
 * left, right, up, down (a swipe across half the image), tap:N (thumbnail N), sound (the sound
 * icon), allow / deny (answers the open dialog, the all-files access settings screen or the
 * permission prompt) and back (leaves the app and comes back). After each it prints a line of what
 * the screen shows. -Dscreenshot=FILE.png saves the screen at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowActivity.PermissionsRequest answered;
    private File pictures;

    @Test
    public void run() throws Exception {
        pictures = install();
        File[] photos = new File(System.getProperty("photos", ".")).listFiles();
        for (File photo : photos == null ? new File[0] : photos) {
            if (photo.isFile()) {
                Files.copy(photo.toPath(), new File(pictures, photo.getName()).toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        setAllFilesAccess(false);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        print("start");
        for (String word : System.getProperty("gestures", "").trim().split("\\s+")) {
            if (!word.isEmpty()) {
                act(word);
                settle();
                print(word);
            }
        }

        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        controller.pause().stop().destroy();
        System.out.println("destroy | backups gone: "
                + !new File(activity.getCacheDir(), "recently_deleted").exists());
    }

    private void act(String word) {
        View image = activity.findViewById(R.id.imageContainer);
        switch (word) {
            case "left": swipe(-image.getWidth() / 2f, 0); break;
            case "right": swipe(image.getWidth() / 2f, 0); break;
            case "up": swipe(0, -image.getHeight() / 2f); break;
            case "down": swipe(0, image.getHeight() / 2f); break;
            case "sound": activity.findViewById(R.id.ivSoundToggle).performClick(); break;
            case "allow": answer(true); break;
            case "deny": answer(false); break;
            case "back": controller.pause().stop().restart().resume(); break;
            default:
                if (!word.startsWith("tap:")) {
                    throw new IllegalArgumentException("Unknown gesture: " + word);
                }
                int position = Integer.parseInt(word.substring(4)) - 1;
                RecyclerView strip = activity.findViewById(R.id.rvThumbnails);
                strip.scrollToPosition(position);
                settle();
                strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
    }

    private void swipe(float deltaX, float deltaY) {
        View image = activity.findViewById(R.id.imageContainer);
        int[] at = new int[2];
        image.getLocationInWindow(at);
        float x = at[0] + image.getWidth() / 2f;
        float y = at[1] + image.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + deltaX, y + deltaY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + deltaX, y + deltaY, 0));
    }

    /**
     * Taps a button of the open dialog; where that opens the all-files access screen, that screen
     * turns access on for allow and returns to the app. With no dialog open it answers the
     * permission prompt.
     */
    private void answer(boolean allow) {
        Dialog dialog = openDialog();
        if (dialog != null) {
            ((AlertDialog) dialog).getButton(allow ? DialogInterface.BUTTON_POSITIVE
                    : DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                    .equals(started.intent.getAction())) {
                controller.pause().stop();
                setAllFilesAccess(allow);
                controller.restart();
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                controller.resume();
            }
            return;
        }
        ShadowActivity.PermissionsRequest request = pendingRequest();
        if (request != null) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                shadowOf(application).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /**
     * Lays out the phone's storage with Pictures under external storage, as on the phone, registers
     * the media store stand-in and grants VIBRATE as an install does. Returns the Pictures folder.
     */
    public static File install() {
        ShadowEnvironment.addExternalDir("emulated");
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.VIBRATE);
        return pictures;
    }

    /** Turns all-files access on or off, as its settings screen does. */
    public static void setAllFilesAccess(boolean allowed) {
        Application application = RuntimeEnvironment.getApplication();
        application.getSystemService(AppOpsManager.class).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, application.getApplicationInfo().uid,
                application.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private ShadowActivity.PermissionsRequest pendingRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request != answered ? request : null;
    }

    /** The dialog on screen, or null. */
    public static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Lets animations, image loading and dialogs finish. */
    private void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void print(String word) {
        Dialog dialog = openDialog();
        TextView title = dialog == null ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        ShadowActivity.PermissionsRequest request = pendingRequest();
        String[] files = pictures.list();
        Arrays.sort(files);
        System.out.println(String.join(" | ", word,
                text(R.id.tvCounter), text(R.id.tvStatus), text(R.id.tvMessage),
                "dialog: " + (title != null ? title.getText() : request != null
                        ? "allow " + String.join(", ", request.requestedPermissions) + "?" : "-"),
                "finished: " + activity.isFinishing(),
                "Pictures: " + String.join(", ", files)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
