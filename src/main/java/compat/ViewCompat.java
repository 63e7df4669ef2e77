package compat;

import android.view.View;

import java.util.WeakHashMap;

/** View helpers; reading a map makes sure the class is set up. */
public final class ViewCompat {
    public static final WeakHashMap<View, Object> tagMap = new WeakHashMap<>();
}
