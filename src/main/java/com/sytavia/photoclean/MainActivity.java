/*
 * Shows the device's gallery images one at a time and lets the user sort them by dragging on the
 * screen: a drag to the right keeps the image and moves on, a drag to the left deletes it, and a
 * vertical drag either undoes the last deletion or steps back one image. Startup goes through
 * permissions first. On Android R and later that means all-files access through a settings screen,
 * then runtime permissions, and only then loadGalleryImages fills imageEntries from MediaStore,
 * newest first. imageEntries and currentIndex drive the main image, the counter and the thumbnail
 * strip, while lastAction, isUndoAvailable and deletedImage together decide what a vertical swipe
 * does. Before a file is deleted it is copied into a cache folder, and undo copies it back;
 * onDestroy empties that folder, so undo only lasts as long as the activity.
 */
package com.sytavia.photoclean;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult to recognise the runtime permission request started
     * here.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Matched in onActivityResult when the all-files access settings screen returns.
     */
    private static final int MANAGE_STORAGE_REQUEST_CODE = 101;

    private ImageView imageView;
    private TextView tvCounter, tvStatus, tvMessage;
    private ImageView ivSoundToggle;
    private RecyclerView rvThumbnails;
    private View viewLeftHint, viewRightHint, viewUpHint, viewDownHint;
    private View imageContainer;

    /**
     * Ordered by last modification, newest first. When the list is non-empty, deleteImage and
     * refreshGallery keep currentIndex within 0..size-1, and displayImage ignores any index
     * outside that range.
     */
    private ArrayList<ImageEntry> imageEntries = new ArrayList<>();
    private int currentIndex = 0;
    /**
     * Touch-down coordinates; every MOVE and UP delta in onTouchEvent is measured from them.
     */
    private float startX = 0, startY = 0;
    private GestureDetector gestureDetector;
    private File tempDirectory;
    /**
     * Holds only the most recent deletion, so each new delete overwrites it and only one level of
     * undo exists. Backup files of earlier deletions stay in tempDirectory until onDestroy.
     */
    private DeletedImage deletedImage = null;
    /**
     * Set by showUndoAvailable and cleared by hideUndoHint; onTouchEvent checks it, together with
     * lastAction, before running an undo.
     */
    private boolean isUndoAvailable = false;
    private boolean isSoundEnabled = true;
    /**
     * Holds "KEEP", "DELETE" or ""; the meaning of a downward swipe in onTouchEvent depends on it.
     */
    private String lastAction = "";
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * True only while the thumbnail click callback runs, so displayImage skips its own selection
     * and scrolling, which the callback does itself through scrollToThumbnail.
     */
    private boolean isUpdatingFromThumbnail = false;
    /**
     * Stays null when the raw sound resource is absent; released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imageView = findViewById(R.id.imageView);
        tvCounter = findViewById(R.id.tvCounter);
        tvStatus = findViewById(R.id.tvStatus);
        tvMessage = findViewById(R.id.tvMessage);
        ivSoundToggle = findViewById(R.id.ivSoundToggle);
        imageContainer = findViewById(R.id.imageContainer);
        viewLeftHint = findViewById(R.id.viewLeftHint);
        viewRightHint = findViewById(R.id.viewRightHint);
        viewUpHint = findViewById(R.id.viewUpHint);
        viewDownHint = findViewById(R.id.viewDownHint);

        rvThumbnails = findViewById(R.id.rvThumbnails);
        // With reverseLayout set to true, the horizontal strip lays out its items starting from
        // the opposite edge.
        rvThumbnails.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true));
        // The callback receives the adapter position of the tapped thumbnail. The flag wrapped
        // around displayImage stops it from scrolling a second time.
        thumbnailAdapter = new ThumbnailAdapter(position -> {
            isUpdatingFromThumbnail = true;
            currentIndex = position;
            displayImage();
            scrollToThumbnail(position);
            setMessage("📍 Jumped to image " + (position + 1), "#9B59B6");
            isUpdatingFromThumbnail = false;
        });
        rvThumbnails.setAdapter(thumbnailAdapter);

        viewDownHint = findViewById(R.id.viewDownHint);
        // onTouchEvent handles DOWN, MOVE and UP itself and returns before reaching the detector,
        // so the detector only sees the other actions, such as cancel.
        gestureDetector = new GestureDetector(this, new SwipeGestureListener());
        // May be null; playDeleteSound checks it before vibrating.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Backups live under the app's cache directory and are deleted in onDestroy, so they do
        // not survive the activity.
        tempDirectory = new File(getCacheDir(), "recently_deleted");
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }

        ivSoundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSound();
            }
        });

        updateSoundIcon();
        initializeSound();
        setMessage("Loading images...", "#FFD700");

        // On R and later, all-files access is requested first through a settings screen, and its
        // result continues in onActivityResult. Older versions go straight to the runtime
        // permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                requestManageStoragePermission();
            } else {
                checkAndRequestPermissions();
            }
        } else {
            checkAndRequestPermissions();
        }
    }

    private void initializeSound() {
        try {
            // getIdentifier looks the raw resource up by name at runtime and returns 0 when it is
            // absent. In that case mediaPlayer stays null and playDeleteSound falls back to the
            // system click sound.
            int soundResource = getResources().getIdentifier("delete_sound", "raw", getPackageName());
            if (soundResource != 0) {
                mediaPlayer = MediaPlayer.create(this, soundResource);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Muting returns early, so it also suppresses the vibration below, not only the sound.
     */
    private void playDeleteSound() {
        if (!isSoundEnabled) {
            return;
        }

        try {
            if (mediaPlayer != null) {
                // Pausing and seeking to 0 means a sound still playing from a previous deletion
                // restarts from the beginning.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } else {
                playSystemDeleteSound();
            }
        } catch (Exception e) {
            e.printStackTrace();
            playSystemDeleteSound();
        }

        try {
            // This return skips only the vibration, because the sound has already been started
            // above.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.VIBRATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (vibrator != null && vibrator.hasVibrator()) {
                // VibrationEffect exists only from O onward; older versions use the long overload.
                // Both vibrate for 100 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playSystemDeleteSound() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag starts as true on every new activity instance, and toggling only changes the
     * in-memory value.
     */
    private void toggleSound() {
        isSoundEnabled = !isSoundEnabled;
        updateSoundIcon();
        String message = isSoundEnabled ? "🔊 Sound enabled" : "🔇 Sound disabled";
        String color = isSoundEnabled ? "#4ECDC4" : "#FFD700";
        setMessage(message, color);
    }

    private void updateSoundIcon() {
        if (isSoundEnabled) {
            ivSoundToggle.setImageResource(R.drawable.ic_sound_on);
        } else {
            ivSoundToggle.setImageResource(R.drawable.ic_sound_off);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string; every caller here
     * passes a #RRGGBB literal.
     */
    private void setMessage(String text, String colorHex) {
        tvMessage.setText(text);
        tvMessage.setTextColor(Color.parseColor(colorHex));
        tvMessage.setVisibility(View.VISIBLE);
    }

    private void setMessage(String text) {
        setMessage(text, "#FFFFFF");
    }

    /**
     * Shows the up hint at half opacity and enables the up-swipe undo branch in onTouchEvent.
     */
    private void showUndoAvailable() {
        setMessage("⬆ Swipe UP to undo last deletion", "#FFD700");
        viewUpHint.setVisibility(View.VISIBLE);
        viewUpHint.setAlpha(0.5f);
        isUndoAvailable = true;
    }

    private void hideUndoHint() {
        viewUpHint.setVisibility(View.GONE);
        viewUpHint.setAlpha(0);
        isUndoAvailable = false;
    }

    /**
     * The dialog cannot be dismissed, so the user must either open settings or cancel, and
     * cancelling finishes the activity.
     */
    private void requestManageStoragePermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Storage Permission Required");
        builder.setMessage("To delete and restore images, PhotoClean needs storage access permission.");
        builder.setPositiveButton("Grant Access", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first intent targets this app's own page through a package URI. If starting
                // it throws, the generic all-files access screen is opened instead, with the same
                // request code.
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, MANAGE_STORAGE_REQUEST_CODE);
                } catch (Exception e) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, MANAGE_STORAGE_REQUEST_CODE);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setMessage("Storage permission required", "#FF6B6B");
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This request code is only issued from requestManageStoragePermission, which runs on R
        // and later, so the version check just guards the isExternalStorageManager call.
        if (requestCode == MANAGE_STORAGE_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    // Runtime media permissions are still checked after all-files access is
                    // granted.
                    checkAndRequestPermissions();
                } else {
                    setMessage("Storage permission required", "#FF6B6B");
                    finish();
                }
            }
        }
    }

    /**
     * Collects the permissions not yet granted. If there are none, the gallery loads at once.
     * Otherwise a rationale dialog is shown when the system says any of them warrants one, and the
     * permissions are requested directly when none does.
     */
    private void checkAndRequestPermissions() {
        String[] permissions = getRequiredPermissions();
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (permissionsToRequest.isEmpty()) {
            loadGalleryImages();
        } else {
            boolean shouldShowRationale = false;
            for (String permission : permissionsToRequest) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    shouldShowRationale = true;
                    break;
                }
            }

            if (shouldShowRationale) {
                showPermissionRationaleDialog(permissionsToRequest);
            } else {
                ActivityCompat.requestPermissions(this,
                        permissionsToRequest.toArray(new String[0]),
                        PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * From TIRAMISU onward only READ_MEDIA_IMAGES is requested; older versions request both read
     * and write external storage.
     */
    private String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{android.Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            return new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    private void showPermissionRationaleDialog(ArrayList<String> missingPermissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission Required");
        builder.setMessage("PhotoClean needs access to your gallery to display and manage images.");
        builder.setPositiveButton("Grant Permissions", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        missingPermissions.toArray(new String[0]),
                        PERMISSION_REQUEST_CODE);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setMessage("Permission denied", "#FF6B6B");
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults array leaves allGranted true, so the gallery loads in that
            // case.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                loadGalleryImages();
            } else {
                // A denied permission for which the system no longer wants a rationale is treated
                // as permanently denied, and that leads to the settings dialog. If every denial
                // can still show a rationale, the activity just finishes.
                boolean shouldShowSettings = false;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            shouldShowSettings = true;
                            break;
                        }
                    }
                }

                if (shouldShowSettings) {
                    showPermissionSettingsDialog();
                } else {
                    setMessage("Permission denied", "#FF6B6B");
                    finish();
                }
            }
        }
    }

    /**
     * After the user returns from the app details screen, onResume's checkPermissions decides
     * whether refreshGallery runs.
     */
    private void showPermissionSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission Required");
        builder.setMessage("You have permanently denied gallery access. Please enable it in Settings.");
        builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Rebuilds imageEntries from MediaStore, building a content URI for each row from its _ID. A
     * SecurityException shows an error and falls through to the empty-list handling below.
     */
    private void loadGalleryImages() {
        imageEntries.clear();
        setMessage("Loading gallery images...", "#FFD700");
        ContentResolver contentResolver = getContentResolver();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media._ID
        };
        // Sorting on DATE_MODIFIED descending puts the most recently modified image at index 0.
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        try {
            Cursor cursor = contentResolver.query(collection, projection, null, null, sortOrder);

            if (cursor != null) {
                int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

                while (cursor.moveToNext()) {
                    String imagePath = cursor.getString(columnIndexData);
                    long imageId = cursor.getLong(columnIndexId);

                    // Rows with a null DATA path, or whose file is no longer on disk, are skipped,
                    // so every entry points at an existing file when it is loaded.
                    if (imagePath != null && new File(imagePath).exists()) {
                        Uri imageUri = ContentUris.withAppendedId(collection, imageId);
                        imageEntries.add(new ImageEntry(imagePath, imageId, imageUri));
                    }
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            setMessage("Security error accessing gallery", "#FF6B6B");
            e.printStackTrace();
        }

        // With no images, the selection is cleared with NO_POSITION and the main view shows a
        // placeholder icon.
        if (imageEntries.isEmpty()) {
            imageView.setImageResource(android.R.drawable.ic_menu_gallery);
            tvCounter.setText("0 / 0");
            tvStatus.setText("No images found");
            setMessage("No images found in gallery!", "#FFD700");
            thumbnailAdapter.setImages(new ArrayList<>());
            thumbnailAdapter.setSelectedPosition(RecyclerView.NO_POSITION);
        } else {
            // Always restarts at the first image; refreshGallery restores the earlier index
            // afterwards.
            currentIndex = 0;
            displayImage();
            thumbnailAdapter.setImages(imageEntries);
            thumbnailAdapter.setSelectedPosition(0);
            rvThumbnails.scrollToPosition(0);
            setMessage("Swipe right to keep, left to delete", "#4ECDC4");
            hideUndoHint();
        }
    }

    /**
     * Does nothing when currentIndex is out of range. Otherwise it loads the file through Glide,
     * falling back to a placeholder on error, and sets a 1-based counter, so index 0 of 5 shows "1
     * / 5".
     */
    private void displayImage() {
        if (imageEntries.isEmpty() || currentIndex < 0 || currentIndex >= imageEntries.size()) {
            return;
        }

        ImageEntry current = imageEntries.get(currentIndex);
        try {
            File imageFile = new File(current.path);
            Glide.with(this)
                    .load(imageFile)
                    .centerCrop()
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(imageView);

            tvCounter.setText((currentIndex + 1) + " / " + imageEntries.size());
            tvStatus.setText("Toggle for sound");

            // Swipe animations leave the view moved and faded, so the offsets and opacity are
            // reset for the new image.
            imageView.setTranslationX(0);
            imageView.setTranslationY(0);
            imageView.setAlpha(1.0f);
            viewLeftHint.setAlpha(0);
            viewRightHint.setAlpha(0);
            viewUpHint.setAlpha(0);

            // Skipped during a thumbnail click, because the click callback selects and scrolls
            // itself.
            if (!isUpdatingFromThumbnail) {
                thumbnailAdapter.setSelectedPosition(currentIndex);
                rvThumbnails.smoothScrollToPosition(currentIndex);
            }
        } catch (Exception e) {
            setMessage("Error loading image", "#FF6B6B");
        }
    }

    /**
     * Unlike displayImage, this does not touch the counter or the thumbnails; undoDelete updates
     * those itself.
     */
    private void displayRestoredImage(String imagePath) {
        try {
            File imageFile = new File(imagePath);
            Glide.with(this)
                    .load(imageFile)
                    .centerCrop()
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(imageView);

            imageView.setTranslationX(0);
            imageView.setTranslationY(0);
            imageView.setAlpha(1.0f);
            setMessage("✅ Image restored successfully!", "#4ECDC4");
        } catch (Exception e) {
            setMessage("Error displaying restored image", "#FF6B6B");
        }
    }

    private void animateImageSwipe(float deltaX, float deltaY) {
        imageView.setTranslationX(deltaX);
        imageView.setTranslationY(deltaY);

        // Progress is the drag distance divided by half the container size. For example, with a
        // width of 1000 and deltaX of -250, progressX is 250/500 = 0.5, so the image alpha is 0.5
        // and the left hint alpha is 0.5. At 500 or more the image is fully transparent and the
        // hint is capped at 0.8.
        float progressX = Math.abs(deltaX) / (imageContainer.getWidth() / 2);
        float progressY = Math.abs(deltaY) / (imageContainer.getHeight() / 2);
        float progress = Math.max(progressX, progressY);
        float alpha = 1.0f - progress;
        imageView.setAlpha(Math.max(0, alpha));

        viewLeftHint.setAlpha(0);
        viewRightHint.setAlpha(0);
        viewUpHint.setAlpha(0);
        viewDownHint.setAlpha(0);

        // Any nonzero deltaX selects the keep or delete hint, so the vertical hints appear only
        // while deltaX is exactly 0.
        if (deltaX > 0) {
            viewRightHint.setBackgroundColor(Color.parseColor("#4CAF50"));
            viewRightHint.setAlpha(Math.min(0.8f, progressX));
            setMessage("▶ Swipe right to KEEP", "#4CAF50");
        } else if (deltaX < 0) {
            viewLeftHint.setBackgroundColor(Color.parseColor("#F44336"));
            viewLeftHint.setAlpha(Math.min(0.8f, progressX));
            setMessage("◀ Swipe left to DELETE", "#F44336");
        } else if (deltaY < 0 && isUndoAvailable) {
            viewUpHint.setAlpha(Math.min(0.8f, progressY));
        } else if (deltaY > 0) {
            viewDownHint.setBackgroundColor(Color.parseColor("#FFEE58"));
            viewDownHint.setAlpha(Math.min(0.8f, progressY));
            viewDownHint.setVisibility(View.VISIBLE);

            // The message mirrors the down-swipe branch in onTouchEvent, which acts on the same
            // lastAction and isUndoAvailable values.
            if (lastAction.equals("DELETE") && isUndoAvailable) {
                setMessage("⬇ Swipe down to UNDELETE", "#FFD700");
            } else if (lastAction.equals("KEEP")) {
                setMessage("⬇ Swipe down to go BACK", "#9B59B6");
            } else {
                setMessage("⬇ Swipe down to go back or undo", "#FFFFFF");
            }
        }
    }

    /**
     * The activity receives only the touches that no child view consumed. DOWN records the start
     * point, MOVE drags the image, and UP decides the action from the total displacement.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - startX;
                float deltaY = event.getY() - startY;
                animateImageSwipe(deltaX, deltaY);
                return true;
            case MotionEvent.ACTION_UP:
                float endX = event.getX() - startX;
                float endY = event.getY() - startY;
                // Each threshold is a quarter of the container dimension; for example, a 1000 by
                // 1600 container gives 250 horizontally and 400 vertically.
                float swipeThresholdX = imageContainer.getWidth() / 4;
                float swipeThresholdY = imageContainer.getHeight() / 4;

                // The checks run in order: down first, then up-undo, and horizontal only when the
                // horizontal distance dominates. With the thresholds above, a drag of (+300, +100)
                // fails both vertical checks, and since 300 > 250 and 300 > 100 it keeps the
                // image.
                if (endY > swipeThresholdY && Math.abs(endX) < swipeThresholdX) {
                    if (lastAction.equals("DELETE") && isUndoAvailable) {
                        undoDeleteWithAnimation();
                        // Clearing lastAction means a second downward swipe does not repeat the
                        // undo or the back step.
                        lastAction = "";
                    } else if (lastAction.equals("KEEP")) {
                        goBackInGallery();
                        lastAction = "";
                    } else {
                        setMessage("⬇ Swipe down to undo delete or go back", "#FFD700");
                        resetImagePosition();
                    }
                } else if (isUndoAvailable && endY < -swipeThresholdY && Math.abs(endX) < swipeThresholdX) {
                    undoDeleteWithAnimation();
                    lastAction = "";
                } else if (Math.abs(endX) > swipeThresholdX && Math.abs(endX) > Math.abs(endY)) {
                    if (endX > 0) {
                        keepImageWithAnimation();
                        // lastAction is set here straight away, before the animation ends.
                        // keepImage and deleteImage set it again in their end actions, and a
                        // failed deletion resets it to "".
                        lastAction = "KEEP";
                    } else {
                        deleteImageWithAnimation();
                        lastAction = "DELETE";
                    }
                } else {
                    resetImagePosition();
                }
                return true;
        }
        // Reached only for actions other than DOWN, MOVE and UP, such as cancel.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Animates the image and hints back over 300 ms, but hides the down hint immediately with
     * GONE.
     */
    private void resetImagePosition() {
        imageView.animate().translationX(0).translationY(0).alpha(1.0f).setDuration(300).start();
        viewLeftHint.animate().alpha(0).setDuration(300).start();
        viewRightHint.animate().alpha(0).setDuration(300).start();
        viewUpHint.animate().alpha(0).setDuration(300).start();
        viewDownHint.animate().alpha(0).setDuration(300).start();
        viewDownHint.setVisibility(View.GONE);
    }

    /**
     * The image slides right by the container width and fades out. keepImage then runs in the end
     * action, and resetImagePosition brings the view, which by then shows the next image, back to
     * the centre.
     */
    private void keepImageWithAnimation() {
        imageView.animate()
                .translationX(imageContainer.getWidth())
                .alpha(0)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        keepImage();
                        resetImagePosition();
                    }
                })
                .start();
        viewRightHint.animate().alpha(0.8f).setDuration(300).start();
    }

    /**
     * The sound and vibration start before the animation, so they play even when the deletion
     * later fails.
     */
    private void deleteImageWithAnimation() {
        playDeleteSound();
        imageView.animate()
                .translationX(-imageContainer.getWidth())
                .alpha(0)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        deleteImage();
                        resetImagePosition();
                    }
                })
                .start();
        viewLeftHint.animate().alpha(0.8f).setDuration(300).start();
    }

    /**
     * The image slides down by the container height without fading; undoDelete runs when the
     * animation ends.
     */
    private void undoDeleteWithAnimation() {
        setMessage("↩️ Restoring deleted image...", "#4ECDC4");
        imageView.animate()
                .translationY(imageContainer.getHeight())
                .alpha(1)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        undoDelete();
                        resetImagePosition();
                    }
                })
                .start();
        viewUpHint.animate().alpha(0.8f).setDuration(300).start();
    }

    /**
     * Only advances the index and never touches the file. At the last image the index stays put
     * and a completion message is shown.
     */
    private void keepImage() {
        if (currentIndex < imageEntries.size() - 1) {
            currentIndex++;
            displayImage();
            setMessage("✓ Image kept", "#4ECDC4");
            hideUndoHint();
            lastAction = "KEEP";
        } else {
            setMessage("✅ All images processed! All kept", "#4ECDC4");
            tvStatus.setText("✅ Done! All images kept");
            hideUndoHint();
            lastAction = "KEEP";
        }
        thumbnailAdapter.setImages(imageEntries);
    }

    /**
     * Copies the file to the cache first, then tries to delete it. On Q and later it tries the
     * entry's content URI, then a delete by _ID, then File.delete; older versions use File.delete
     * only. On success the entry is removed and the index clamped, so deleting index 2 of 3 leaves
     * 2 entries with currentIndex 1.
     */
    private void deleteImage() {
        if (imageEntries.isEmpty() || currentIndex < 0 || currentIndex >= imageEntries.size()) {
            return;
        }

        ImageEntry current = imageEntries.get(currentIndex);
        boolean success = false;
        DeletedImage tempDeletedImage = null;

        try {
            File imageFile = new File(current.path);
            if (imageFile.exists()) {
                // Keep a backup copy in the cache so the deletion can be undone
                String fileName = imageFile.getName();
                // Only the file name is used, so a newer backup with the same name replaces an
                // older one; deletedImage always points at the newest backup.
                File tempFile = new File(tempDirectory, fileName);
                // If the copy throws, tempDeletedImage is still null, so the catch block below
                // leaves the original file untouched.
                copyFile(imageFile, tempFile);

                tempDeletedImage = new DeletedImage(current.path,
                        tempFile.getAbsolutePath(),
                        fileName,
                        current.id,
                        current.uri);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContentResolver();
                    int deleted = resolver.delete(current.uri, null, null);
                    success = deleted > 0;

                    if (!success) {
                        String selection = MediaStore.Images.Media._ID + "=?";
                        String[] selectionArgs = new String[]{String.valueOf(current.id)};
                        deleted = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
                        success = deleted > 0;
                    }

                    if (!success) {
                        success = imageFile.delete();
                    }
                } else {
                    success = imageFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            File imageFile = new File(current.path);
            // The original is removed in the error path only when the backup record exists, which
            // means the copy succeeded.
            if (tempDeletedImage != null && imageFile.exists()) {
                success = imageFile.delete();
            }
        }

        // success stays false when the file was already gone, so no entry is removed without a
        // backup.
        if (success) {
            deletedImage = tempDeletedImage;
            imageEntries.remove(currentIndex);
            thumbnailAdapter.setImages(imageEntries);

            // After deleting the last entry, the index moves to the new last one; when the list
            // becomes empty it becomes -1.
            if (currentIndex >= imageEntries.size()) {
                currentIndex = imageEntries.size() - 1;
            }

            lastAction = "DELETE";
            showUndoAvailable();
            setMessage("🗑️ Image deleted - Swipe UP or DOWN to undo", "#FF6B6B");

            // Undo stays enabled even with no images left, so the final deletion can still be
            // reversed.
            if (imageEntries.isEmpty()) {
                imageView.setImageResource(android.R.drawable.ic_menu_gallery);
                tvCounter.setText("0 / 0");
                tvStatus.setText("No images remaining");
                showUndoAvailable();
                setMessage("All images deleted! Swipe DOWN to undo last", "#FF6B6B");
            } else {
                displayImage();
            }
        } else {
            setMessage("❌ Failed to delete image", "#FF6B6B");
            hideUndoHint();
            lastAction = "";
        }
    }

    /**
     * Copies the backup back to the original path and broadcasts a media scan for it. The new
     * entry stores the current time in its id field and a file URI instead of MediaStore values; a
     * later loadGalleryImages rebuilds entries from MediaStore rows.
     */
    private void undoDelete() {
        if (deletedImage == null) {
            setMessage("❌ No image to restore", "#FF6B6B");
            hideUndoHint();
            lastAction = "";
            return;
        }

        try {
            File tempFile = new File(deletedImage.tempPath);
            File originalFile = new File(deletedImage.originalPath);

            if (tempFile.exists()) {
                copyFile(tempFile, originalFile);

                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(originalFile));
                sendBroadcast(scanIntent);

                ImageEntry restoredEntry = new ImageEntry(originalFile.getAbsolutePath(),
                        System.currentTimeMillis(),
                        Uri.fromFile(originalFile));

                // The restored image goes in at the current position. After deleting index 2 of 3,
                // the index is 1, so the image returns at 1 rather than 2; when the list is empty,
                // the -1 index becomes 0.
                int insertPosition = currentIndex;
                if (insertPosition < 0) {
                    insertPosition = 0;
                }
                currentIndex = insertPosition;
                imageEntries.add(insertPosition, restoredEntry);
                // The backup is removed once it has been restored, and deletedImage is cleared
                // below, so each deletion can be undone only once.
                tempFile.delete();

                displayRestoredImage(originalFile.getAbsolutePath());
                tvCounter.setText((insertPosition + 1) + " / " + imageEntries.size());
                tvStatus.setText("Image restored!");

                thumbnailAdapter.setImages(imageEntries);
                thumbnailAdapter.setSelectedPosition(insertPosition);

                lastAction = "";

                setMessage("✅ Image restored successfully!", "#4ECDC4");
                hideUndoHint();
                deletedImage = null;
            } else {
                setMessage("❌ Backup file not found", "#FF6B6B");
                hideUndoHint();
                deletedImage = null;
                lastAction = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            setMessage("❌ Failed to restore image: " + e.getMessage(), "#FF6B6B");
            hideUndoHint();
            deletedImage = null;
            lastAction = "";
        }
    }

    /**
     * The position is checked against the adapter's item count before scrolling and selecting.
     */
    private void scrollToThumbnail(int position) {
        if (position >= 0 && position < thumbnailAdapter.getItemCount()) {
            rvThumbnails.smoothScrollToPosition(position);
            thumbnailAdapter.setSelectedPosition(position);
        }
    }

    /**
     * Steps back one image. At the first image it shows a message and nudges the view down 20 px,
     * then animates it back.
     */
    private void goBackInGallery() {
        if (imageEntries.isEmpty()) {
            setMessage("No images to go back to", "#FFD700");
            return;
        }

        if (currentIndex > 0) {
            currentIndex--;
            displayImage();
            setMessage("⬇ Going back to image " + (currentIndex + 1), "#9B59B6");
            hideUndoHint();
            lastAction = "";
        } else {
            setMessage("Already at the first image", "#FFD700");
            imageView.animate()
                    .translationX(0)
                    .translationY(20)
                    .alpha(1)
                    .setDuration(200)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            resetImagePosition();
                        }
                    })
                    .start();
        }
    }

    /**
     * Copies the whole file through FileChannel.transferFrom, from position 0 for source.size()
     * bytes. FileOutputStream creates or overwrites the destination. Each channel is closed in its
     * own try block, so a failure closing one still lets the other close.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (!sourceFile.exists()) {
            throw new IOException("Source file does not exist: " + sourceFile.getAbsolutePath());
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (destination != null) {
                try {
                    destination.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deleting the backups here means any pending undo is lost when the activity is destroyed;
     * onCreate recreates the folder.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (tempDirectory != null && tempDirectory.exists()) {
            File[] files = tempDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            tempDirectory.delete();
        }
    }

    /**
     * Also runs right after onCreate, so when permissions are already held the gallery loads
     * twice. When images exist, loadGalleryImages calls hideUndoHint, so resuming turns off the
     * swipe-up undo.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (checkPermissions()) {
            refreshGallery();
        }
    }

    /**
     * On R and later only all-files access is checked here, not the runtime media permissions.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            String[] permissions = getRequiredPermissions();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Reloads and then restores the previous index, clamped to the new size. For example, index 7
     * with 5 images reloaded becomes 4, and index 0 stays 0.
     */
    private void refreshGallery() {
        int oldIndex = currentIndex;
        int oldSize = imageEntries.size();

        loadGalleryImages();

        if (!imageEntries.isEmpty()) {
            if (oldIndex > 0 && oldIndex < imageEntries.size()) {
                currentIndex = oldIndex;
            } else if (oldIndex >= imageEntries.size()) {
                currentIndex = imageEntries.size() - 1;
            } else {
                currentIndex = 0;
            }
            displayImage();
            thumbnailAdapter.setSelectedPosition(currentIndex);
            rvThumbnails.smoothScrollToPosition(currentIndex);
        }
    }

    /**
     * path comes from the DATA column, id from _ID (or the restore time for undone entries), and
     * uri is the content URI built from that id.
     */
    static class ImageEntry {
        String path;
        long id;
        Uri uri;

        ImageEntry(String path, long id, Uri uri) {
            this.path = path;
            this.id = id;
            this.uri = uri;
        }
    }

    /**
     * originalPath is where undoDelete copies the file back to, and tempPath is the cached backup
     * copy it reads from.
     */
    private static class DeletedImage {
        String originalPath;
        String tempPath;
        String fileName;
        long id;
        Uri uri;

        DeletedImage(String originalPath, String tempPath, String fileName, long id, Uri uri) {
            this.originalPath = originalPath;
            this.tempPath = tempPath;
            this.fileName = fileName;
            this.id = id;
            this.uri = uri;
        }
    }

    /**
     * onFling returns false, so the detector reports flings as not consumed.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }
}
