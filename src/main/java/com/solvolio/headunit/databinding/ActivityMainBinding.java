/*
 * Turns the main screen's layout into an object with one typed reference per required view. The
 * inflate methods inflate the layout detached, optionally add it to a parent, and then pass the
 * root to bind. bind looks up fourteen child views by id in a fixed order and builds the binding
 * only when all of them are found. If any is missing, it throws an exception that names the first
 * absent id.
 */
package com.solvolio.headunit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.solvolio.headunit.R;

/**
 * All fields are final and are set only by the private constructor, and bind calls that
 * constructor only after every lookup has succeeded, so no field of a binding is ever null.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * This holds the layout root, kept as a ScrollView because bind casts to that type; a layout
     * with any other root class fails at that cast with a ClassCastException, even when every
     * child view was found.
     */
    private final ScrollView rootView;

    public final MaterialButton checkUpdateButton;

    public final LinearLayout deviceList;

    public final TextView diagnosticsText;

    public final MaterialButton diagnosticsToggle;

    public final MaterialSwitch drivingSwitch;

    public final MaterialSwitch masterSwitch;

    public final MaterialButton pairButton;

    public final EditText passwordInput;

    public final LinearLayout permissionList;

    public final MaterialButton saveHotspot;

    public final EditText ssidInput;

    public final TextView statusText;

    public final MaterialButton usbButton;

    public final MaterialSwitch usbFallbackSwitch;

    /**
     * Private so that a binding can only come from bind; it stores the arguments without checking
     * them, so its argument order must match the call in bind.
     */
    private ActivityMainBinding(
        ScrollView rootView,
        MaterialButton checkUpdateButton,
        LinearLayout deviceList,
        TextView diagnosticsText,
        MaterialButton diagnosticsToggle,
        MaterialSwitch drivingSwitch,
        MaterialSwitch masterSwitch,
        MaterialButton pairButton,
        EditText passwordInput,
        LinearLayout permissionList,
        MaterialButton saveHotspot,
        EditText ssidInput,
        TextView statusText,
        MaterialButton usbButton,
        MaterialSwitch usbFallbackSwitch
    ) {
        this.rootView = rootView;
        this.checkUpdateButton = checkUpdateButton;
        this.deviceList = deviceList;
        this.diagnosticsText = diagnosticsText;
        this.diagnosticsToggle = diagnosticsToggle;
        this.drivingSwitch = drivingSwitch;
        this.masterSwitch = masterSwitch;
        this.pairButton = pairButton;
        this.passwordInput = passwordInput;
        this.permissionList = permissionList;
        this.saveHotspot = saveHotspot;
        this.ssidInput = ssidInput;
        this.statusText = statusText;
        this.usbButton = usbButton;
        this.usbFallbackSwitch = usbFallbackSwitch;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        // This is the same root that bind received, so a binding made by the one-argument inflate
        // returns a view that has no parent yet.
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and no attach, the root comes back detached and without layout params
        // from any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is given only so that the inflater can build layout params from it;
        // attachToRoot stays false, and the view is added by hand below if requested.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // attachToParent set to true needs a non-null parent, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block with its id left in "id".
        int id;
        // The checks run in the listed order, so when several views are absent only the first one
        // is reported; for example, with both deviceList and usbButton missing, the message names
        // deviceList.
        missingId: {
            id = R.id.checkUpdateButton;
            // findChildViewById is generic, so the result is cast to MaterialButton on assignment;
            // a view that has this id but another class throws ClassCastException here instead of
            // giving null.
            MaterialButton checkUpdateButton = ViewBindings.findChildViewById(rootView, id);
            if (checkUpdateButton == null) {
                break missingId;
            }

            id = R.id.deviceList;
            LinearLayout deviceList = ViewBindings.findChildViewById(rootView, id);
            if (deviceList == null) {
                break missingId;
            }

            id = R.id.diagnosticsText;
            TextView diagnosticsText = ViewBindings.findChildViewById(rootView, id);
            if (diagnosticsText == null) {
                break missingId;
            }

            id = R.id.diagnosticsToggle;
            MaterialButton diagnosticsToggle = ViewBindings.findChildViewById(rootView, id);
            if (diagnosticsToggle == null) {
                break missingId;
            }

            id = R.id.drivingSwitch;
            MaterialSwitch drivingSwitch = ViewBindings.findChildViewById(rootView, id);
            if (drivingSwitch == null) {
                break missingId;
            }

            id = R.id.masterSwitch;
            MaterialSwitch masterSwitch = ViewBindings.findChildViewById(rootView, id);
            if (masterSwitch == null) {
                break missingId;
            }

            id = R.id.pairButton;
            MaterialButton pairButton = ViewBindings.findChildViewById(rootView, id);
            if (pairButton == null) {
                break missingId;
            }

            id = R.id.passwordInput;
            EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
            if (passwordInput == null) {
                break missingId;
            }

            id = R.id.permissionList;
            LinearLayout permissionList = ViewBindings.findChildViewById(rootView, id);
            if (permissionList == null) {
                break missingId;
            }

            id = R.id.saveHotspot;
            MaterialButton saveHotspot = ViewBindings.findChildViewById(rootView, id);
            if (saveHotspot == null) {
                break missingId;
            }

            id = R.id.ssidInput;
            EditText ssidInput = ViewBindings.findChildViewById(rootView, id);
            if (ssidInput == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.usbButton;
            MaterialButton usbButton = ViewBindings.findChildViewById(rootView, id);
            if (usbButton == null) {
                break missingId;
            }

            id = R.id.usbFallbackSwitch;
            MaterialSwitch usbFallbackSwitch = ViewBindings.findChildViewById(rootView, id);
            if (usbFallbackSwitch == null) {
                break missingId;
            }

            // This is reached only when all fourteen lookups returned views, so the new binding is
            // complete.
            return new ActivityMainBinding((ScrollView) rootView, checkUpdateButton, deviceList,
                    diagnosticsText, diagnosticsToggle, drivingSwitch, masterSwitch, pairButton,
                    passwordInput, permissionList, saveHotspot, ssidInput, statusText, usbButton,
                    usbFallbackSwitch);
        }
        // getResourceName turns the numeric id into a readable name of the form package:id/entry,
        // for example one ending in id/usbButton.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here means a caller never receives a partly bound object; it must catch this
        // exception, or make sure the layout has every id, before using the views.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
