/*
 * Tests MainActivity under Robolectric on the fake phone that Device.install lays out: a Pictures
 * folder, and a media store provider that rescans the disk on each call. Each test first writes
 * images with photos, then starts the activity with start (access granted) or launch (access as
 * set). It then drives the screen with swipe, touch, thumbnail clicks and dialog taps, and checks
 * the shown texts, the files on disk, the store's row count, the cache backups and the vibration.
 * After each step, settle advances the main looper so that posted and delayed work runs before
 * anything is checked.
 */
package com.sytavia.photoclean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sytavia.photoclean.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Native graphics gives bitmaps real pixels, so the sameAs comparison in shows checks actual image
 * content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set fresh by setUp before each test; photos writes into it and the assertions read files
     * back from it.
     */
    private File pictures;
    /**
     * Kept so that tests can drive lifecycle steps such as pause, resume and destroy after the
     * launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Runs before every test, so the storage layout and the media store provider exist before
        // any activity is built.
        pictures = Device.install();
    }

    /** Writes images a.jpg, b.jpg, ... each a day newer than the one before: the last is newest. */
    private void photos(String... names) throws Exception {
        // With the base time T, a.jpg gets T and c.jpg gets T plus two days, so a newest-first
        // list shows c.jpg, b.jpg, a.jpg. Each file's bytes include its name, so a restored file
        // can be compared byte for byte.
        for (int i = 0; i < names.length; i++) {
            File file = new File(pictures, names[i]);
            Files.write(file.toPath(), ("image " + names[i]).getBytes());
            file.setLastModified(1_700_000_000_000L + i * 86_400_000L);
        }
    }

    /** Starts the app as a user who has granted every access it asks for. */
    private void start() {
        // Both accesses are granted before launch, so the activity finds them at startup and opens
        // no permission dialog.
        Device.setAllFilesAccess(true);
        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        launch();
    }

    private void launch() {
        // setup() moves the activity through create, start and resume before the test acts on it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    private void settle() {
        // Three idle steps of 500 ms advance the paused main looper by 1.5 s, so tasks delayed up
        // to that long have run.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void touch(int action, float deltaX, float deltaY) {
        View container = activity.findViewById(R.id.imageContainer);
        // The gesture starts at the container's centre, taken from its width and height; the
        // deltas move away from that point.
        float x = container.getWidth() / 2f;
        float y = container.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x + deltaX, y + deltaY, 0));
    }

    /** A swipe across half the image container: -1, 0 or 1 of half its width and height. */
    private void swipe(int x, int y) {
        View container = activity.findViewById(R.id.imageContainer);
        // For example, swipe(-1, 0) on a container 800 wide gives deltaX = -400, a drag of half
        // the width to the left.
        float deltaX = x * container.getWidth() / 2f;
        float deltaY = y * container.getHeight() / 2f;
        // The down, move and up events are sent in that order, so the move carries the whole
        // displacement and the up ends the gesture at that point.
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, deltaX, deltaY);
        touch(MotionEvent.ACTION_UP, deltaX, deltaY);
        settle();
    }

    private AlertDialog dialog() {
        // Device.openDialog returns null when no dialog is showing, so callers that go on to read
        // the result fail at once.
        return (AlertDialog) Device.openDialog();
    }

    private String dialogTitle() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void tapDialog(int button) {
        // The click is followed by settle, so the dismissal and whatever the button starts have
        // run before the test checks anything.
        dialog().getButton(button).performClick();
        settle();
    }

    private int storeCount() {
        // The provider rescans the disk on each query, so this count follows the files that are
        // present now.
        try (Cursor cursor = application.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            return cursor.getCount();
        }
    }

    private boolean shows(ImageView view, int drawable) {
        // The resource is decoded again and compared pixel by pixel; a drawable that is not a
        // BitmapDrawable throws ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(activity.getResources(), drawable));
    }

    @Test
    public void withoutAllFilesAccessTheDialogAsksAndCancelCloses() {
        Device.setAllFilesAccess(false);
        launch();
        assertEquals("Storage Permission Required", dialogTitle());

        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Storage permission required", text(R.id.tvMessage));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantAccessOpensSettingsThenTheMediaPermissionIsAsked() {
        Device.setAllFilesAccess(false);
        launch();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());

        Device.setAllFilesAccess(true);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDeniedMediaPermissionOpensSettingsWhenPermanentElseCloses() {
        Device.setAllFilesAccess(true);
        launch();
        // This request is reused after the second launch: only its code and permissions are needed
        // to answer the new activity.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // With no rationale flag set, the denial counts as permanent, so the app offers a settings
        // dialog and stays open.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        settle();
        assertEquals("Permission Required", dialogTitle());
        assertFalse(activity.isFinishing());

        launch();
        // With the rationale flag set, the denial counts as a plain one, so the app shows a
        // message and finishes.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_MEDIA_IMAGES, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("Permission denied", text(R.id.tvMessage));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGalleryLoadsNewestFirstWithItsStrip() throws Exception {
        photos("a.jpg", "b.jpg", "c.jpg");
        start();
        assertEquals("1 / 3", text(R.id.tvCounter));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rvThumbnails)).getAdapter().getItemCount());

        // The left swipe deletes c.jpg, which shows that the newest image was the one on screen at
        // 1 / 3.
        swipe(-1, 0);
        assertFalse(new File(pictures, "c.jpg").exists());
        assertTrue(new File(pictures, "a.jpg").exists());
    }

    @Test
    public void anEmptyGallerySaysNoImagesFound() {
        start();
        assertEquals("0 / 0", text(R.id.tvCounter));
        assertEquals("No images found", text(R.id.tvStatus));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvThumbnails)).getAdapter().getItemCount());
    }

    @Test
    public void aTappedThumbnailShowsItsImageAndIsHighlighted() throws Exception {
        photos("a.jpg", "b.jpg", "c.jpg");
        start();
        RecyclerView strip = activity.findViewById(R.id.rvThumbnails);
        // Position 2 is the oldest image, a.jpg, so the counter moves to its place in the list, 3
        // / 3.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        assertEquals("3 / 3", text(R.id.tvCounter));
        ImageView tapped = strip.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ivThumbnail);
        ImageView first = strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivThumbnail);
        // The selected thumbnail is fully opaque and has a background; the others are dimmed to
        // 0.6 and have none.
        assertEquals(1f, tapped.getAlpha(), 0);
        assertNotNull(tapped.getBackground());
        assertEquals(0.6f, first.getAlpha(), 0.001);
        assertNull(first.getBackground());
    }

    @Test
    public void aDownSwipeAfterAKeepGoesBackButNotPastTheFirst() throws Exception {
        photos("a.jpg", "b.jpg", "c.jpg");
        start();
        swipe(1, 0);
        // Down after a keep steps back to the image before it, here from 2 / 3 to 1 / 3.
        swipe(0, 1);
        assertEquals("1 / 3", text(R.id.tvCounter));
        assertEquals("⬇ Going back to image 1", text(R.id.tvMessage));

        swipe(1, 0);
        RecyclerView strip = activity.findViewById(R.id.rvThumbnails);
        // The tap on thumbnail 0 returns to the first image, so the next down swipe has nowhere to
        // go back to.
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        swipe(0, 1);
        assertEquals("Already at the first image", text(R.id.tvMessage));
        assertEquals("1 / 3", text(R.id.tvCounter));
    }

    @Test
    public void resumeReloadsTheListAndKeepsThePlace() throws Exception {
        photos("a.jpg", "b.jpg", "c.jpg");
        start();
        swipe(1, 0);
        // d.jpg gets index 0 and so the oldest time, T. It sorts behind c.jpg and b.jpg, so the
        // place at 2 still shows b.jpg, now as 2 / 4.
        photos("d.jpg");
        controller.pause().resume();
        settle();
        assertEquals("2 / 4", text(R.id.tvCounter));
    }

    @Test
    public void aRightSwipeKeepsUntilTheLastImage() throws Exception {
        photos("a.jpg", "b.jpg", "c.jpg");
        start();
        swipe(1, 0);
        assertEquals("2 / 3", text(R.id.tvCounter));
        assertEquals("✓ Image kept", text(R.id.tvMessage));

        // Keeping on the last image leaves the counter at 3 / 3 and shows the completion message;
        // no file is removed.
        swipe(1, 0);
        swipe(1, 0);
        assertEquals("3 / 3", text(R.id.tvCounter));
        assertEquals("✅ All images processed! All kept", text(R.id.tvMessage));
        assertEquals(3, pictures.list().length);
    }

    @Test
    public void aLeftSwipeDeletesTheFileKeepsABackupAndVibrates() throws Exception {
        photos("a.jpg", "b.jpg", "c.jpg");
        start();
        swipe(-1, 0);
        assertFalse(new File(pictures, "c.jpg").exists());
        assertEquals(2, storeCount());
        assertTrue(new File(activity.getCacheDir(), "recently_deleted/c.jpg").exists());
        assertEquals("1 / 2", text(R.id.tvCounter));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewUpHint).getVisibility());
        // Sound starts on, so the delete vibrates for 100 ms.
        assertEquals(100, shadowOf(application.getSystemService(Vibrator.class)).getMilliseconds());

        // No backup can be written (a folder stands in its place): the image is not deleted.
        assertTrue(new File(activity.getCacheDir(), "recently_deleted/b.jpg").mkdir());
        swipe(-1, 0);
        assertTrue(new File(pictures, "b.jpg").exists());
        assertEquals("❌ Failed to delete image", text(R.id.tvMessage));
    }

    @Test
    public void deletingTheLastOfTheListStepsBackAndTheOnlyOneEmptiesIt() throws Exception {
        photos("a.jpg", "b.jpg");
        start();
        // The keep moves from b.jpg to a.jpg at 2 / 2. Deleting a.jpg removes the last entry of
        // the list, so the counter steps back to 1 / 1 on b.jpg.
        swipe(1, 0);
        swipe(-1, 0);
        assertEquals("1 / 1", text(R.id.tvCounter));

        swipe(-1, 0);
        assertEquals("0 / 0", text(R.id.tvCounter));
        assertEquals("All images deleted! Swipe DOWN to undo last", text(R.id.tvMessage));

        // Down undoes the most recent delete, b.jpg, which takes the list from empty back to one
        // image.
        swipe(0, 1);
        assertEquals("1 / 1", text(R.id.tvCounter));
        assertTrue(new File(pictures, "b.jpg").exists());
    }

    @Test
    public void anUpSwipeRestoresTheDeletedFile() throws Exception {
        photos("a.jpg", "b.jpg", "c.jpg");
        start();
        byte[] bytes = Files.readAllBytes(new File(pictures, "c.jpg").toPath());
        swipe(-1, 0);
        swipe(0, -1);
        // The restored file has the same bytes as before the delete, and the store counts all
        // three images again.
        assertArrayEquals(bytes, Files.readAllBytes(new File(pictures, "c.jpg").toPath()));
        assertEquals("1 / 3", text(R.id.tvCounter));
        assertEquals(3, storeCount());
        assertEquals("✅ Image restored successfully!", text(R.id.tvMessage));

        // The restored image is back at the first place and can be deleted again.
        swipe(-1, 0);
        assertFalse(new File(pictures, "c.jpg").exists());
    }

    @Test
    public void aDownSwipeRightAfterADeleteUndoesIt() throws Exception {
        photos("a.jpg", "b.jpg", "c.jpg");
        start();
        swipe(-1, 0);
        swipe(0, 1);
        assertTrue(new File(pictures, "c.jpg").exists());
        assertEquals("1 / 3", text(R.id.tvCounter));
    }

    @Test
    public void theSoundIconSwitchesSoundAndSilencesTheDelete() throws Exception {
        photos("a.jpg", "b.jpg");
        start();
        ImageView icon = activity.findViewById(R.id.ivSoundToggle);
        assertTrue(shows(icon, R.drawable.ic_sound_on));
        icon.performClick();
        assertEquals("🔇 Sound disabled", text(R.id.tvMessage));
        assertTrue(shows(icon, R.drawable.ic_sound_off));

        swipe(-1, 0);
        assertEquals("1 / 1", text(R.id.tvCounter));
        // With sound off, the delete produces no vibration at all (0 ms).
        assertEquals(0, shadowOf(application.getSystemService(Vibrator.class)).getMilliseconds());

        icon.performClick();
        assertEquals("🔊 Sound enabled", text(R.id.tvMessage));
        assertTrue(shows(icon, R.drawable.ic_sound_on));
    }

    @Test
    public void aDragShowsTheHintOfItsSide() throws Exception {
        photos("a.jpg", "b.jpg");
        start();
        View container = activity.findViewById(R.id.imageContainer);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // This drags a quarter of the width to the left with no ACTION_UP, so the hint shows and
        // nothing is deleted.
        touch(MotionEvent.ACTION_MOVE, -container.getWidth() / 4f, 0);
        assertEquals("◀ Swipe left to DELETE", text(R.id.tvMessage));
        assertTrue(activity.findViewById(R.id.viewLeftHint).getAlpha() > 0);

        // Moving the drag downward switches to the yellow down hint and clears the left hint's
        // alpha to 0.
        touch(MotionEvent.ACTION_MOVE, 0, container.getHeight() / 4f);
        View down = activity.findViewById(R.id.viewDownHint);
        assertEquals(View.VISIBLE, down.getVisibility());
        assertTrue(down.getAlpha() > 0);
        assertEquals(0xFFFFEE58, ((ColorDrawable) down.getBackground()).getColor());
        assertEquals(0f, activity.findViewById(R.id.viewLeftHint).getAlpha(), 0);
    }

    @Test
    public void closingTheAppDeletesTheBackups() throws Exception {
        photos("a.jpg", "b.jpg");
        start();
        swipe(-1, 0);
        File backups = new File(activity.getCacheDir(), "recently_deleted");
        assertEquals(1, backups.list().length);
        // Destroying the activity removes the whole recently_deleted folder, not only the files in
        // it.
        controller.pause().stop().destroy();
        assertFalse(backups.exists());
    }
}
