/*
 * Replaces WallpaperManager under Robolectric with a fixed solid-colour wallpaper.
 */
package com.calvotro.games.ppball;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device's wallpaper, which belongs to the host. Robolectric 4.18.1's own shadow
 * of WallpaperManager names a class of a later SDK than 35 and cannot load; this one, registered
 * in robolectric.properties, replaces it with only what the game calls. The wallpaper is a small
 * solid-colour bitmap.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    /** The wallpaper's colour: a light blue, so the board's black labels stay readable on it. */
    public static final int COLOR = 0xFFB3D4F0;

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        // Shadow.newInstanceOf builds a WallpaperManager without running its real constructor, and
        // each call gives a new object.
        return Shadow.newInstanceOf(WallpaperManager.class);
    }

    @Implementation
    protected Drawable getDrawable() {
        // 90 x 160 has the same 9 : 16 shape as a 1080 x 1920 screen. Each call creates a new
        // bitmap and drawable.
        Bitmap bitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(COLOR);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
