package com.sytavia.photoclean.stubs;

import android.content.ContentResolver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Part of the phone stand-in: on the phone, a delete on a uri that no provider serves, such as the
 * file uri of a restored image, throws "Unknown URL", where Robolectric's answers 1. The app's
 * delete falls back to deleting the file on that error.
 */
@Implements(ContentResolver.class)
public class PhoneContentResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected int delete(Uri uri, String selection, String[] selectionArgs) {
        if (getProvider(uri) == null) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return super.delete(uri, selection, selectionArgs);
    }
}
