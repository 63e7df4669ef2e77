/*
 * Preference that records a single key press as a key mapping. While its dialog is open, each key
 * press other than back or menu is checked against KeyMappings. A key already mapped only changes
 * the dialog title; a free key is stored under this preference's key, both in persisted
 * preferences and in the shared KeyMappings map, and the dialog closes. The Clear button stores 0,
 * which onSetInitialValue treats as no mapping.
 */
package se.meltafen.vrtv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.WindowManager;

import base.KeyMap;

import app.media.RemoteKey;
import app.media.KeyMappings;

public class KeyMappingPreference extends DialogPreference implements DialogInterface.OnKeyListener {

//Constructors
    public KeyMappingPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPersistent(true);
    }

    public KeyMappingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(true);
    }

//Public Methods
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // Clearing writes 0 to both stores and blanks the summary, matching how a stored 0 is
            // shown on startup.
            persistInt(0);
            KeyMap keyMap = KeyMappings.instance();
            String key = getKey();
            keyMap.mappings.put(key, 0);
            setSummary("");
        }
        super.onClick(dialog, which);
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyId, KeyEvent event) {
        // Returning false leaves back and menu to the dialog's default handling, so back still
        // closes it and neither key can be mapped.
        if(keyId == KeyEvent.KEYCODE_BACK || keyId == KeyEvent.KEYCODE_MENU) {
            return false;
        }
        RemoteKey mappedKey = KeyMappings.instance().remoteKeyFor(keyId);
        // A key already assigned to a remote key is refused: the title changes and the dialog
        // stays open for another press.
        if(mappedKey != RemoteKey.NOT_MAPPED) {
            getDialog().setTitle(R.string.key_mapping_taken);
        }
        else {
            // For example, key code 29 shows as "KEYCODE_A" in the summary.
            setSummary(KeyEvent.keyCodeToString(keyId));
            persistInt(keyId);
            KeyMap keyMap = KeyMappings.instance();
            String key = getKey();
            keyMap.mappings.put(key, keyId);
            dialog.dismiss();
        }
        // Returning true consumes every other key, so it never triggers the dialog's own key
        // handling.
        return true;
    }

    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        setPersistent(true);
        builder.setTitle(R.string.key_mapping_title).setPositiveButton(R.string.key_mapping_clear, this).setOnKeyListener(this);
    }

    @Override
    public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        int value = 0;
        if(restoreValue) {
            value = getPersistedInt(value);
        }
        else {
            value = ((Integer) defaultValue);
        }
        // A value of 0 means unmapped, so no summary is set for it.
        if(value != 0) {
            setSummary(KeyEvent.keyCodeToString(value));
        }
    }

    @Override
    public final void showDialog(Bundle state) {
        super.showDialog(state);
        android.app.Dialog dialog = getDialog();
        // getDialog can return null, so the window flag is only changed when a dialog was actually
        // created.
        if(dialog != null) {
            android.view.Window window = dialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

}
