/*
 * Binds the trust prompt layout to typed references to its prompt text and its three choice
 * buttons, named always, ignore and once. The inflate overloads inflate the layout detached, add
 * it to a parent only when asked, and then call bind. bind looks up the four views in order and
 * creates the binding only when all of them exist; otherwise it throws with the first missing id.
 */
package com.solvolio.headunit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.solvolio.headunit.R;

/**
 * Instances exist only through bind, so every button field here is non-null; code that sets click
 * listeners on them needs no null checks.
 */
public final class ActivityTrustBinding implements ViewBinding {

    /**
     * This holds the root as a LinearLayout because bind casts the inflated view to that type.
     */
    private final LinearLayout rootView;

    public final MaterialButton alwaysButton;

    public final MaterialButton ignoreButton;

    public final MaterialButton onceButton;

    public final TextView prompt;

    private ActivityTrustBinding(LinearLayout rootView, MaterialButton alwaysButton,
            MaterialButton ignoreButton, MaterialButton onceButton, TextView prompt) {
        this.rootView = rootView;
        this.alwaysButton = alwaysButton;
        this.ignoreButton = ignoreButton;
        this.onceButton = onceButton;
        this.prompt = prompt;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityTrustBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityTrustBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the parent only shapes the layout params; when attachToParent
        // is true, the parent must not be null because addView is called on it.
        View root = inflater.inflate(R.layout.activity_trust, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityTrustBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block with its id left in "id".
        int id;
        // Lookups go alwaysButton, ignoreButton, onceButton, prompt; with both ignoreButton and
        // prompt absent, the message names ignoreButton.
        missingId: {
            id = R.id.alwaysButton;
            // The generic lookup casts to MaterialButton on assignment, so a view with this id but
            // another class throws ClassCastException here.
            MaterialButton alwaysButton = ViewBindings.findChildViewById(rootView, id);
            if (alwaysButton == null) {
                break missingId;
            }

            id = R.id.ignoreButton;
            MaterialButton ignoreButton = ViewBindings.findChildViewById(rootView, id);
            if (ignoreButton == null) {
                break missingId;
            }

            id = R.id.onceButton;
            MaterialButton onceButton = ViewBindings.findChildViewById(rootView, id);
            if (onceButton == null) {
                break missingId;
            }

            id = R.id.prompt;
            TextView prompt = ViewBindings.findChildViewById(rootView, id);
            if (prompt == null) {
                break missingId;
            }

            // The root cast runs only after all four views were found, so a layout whose root is
            // not a LinearLayout fails here.
            return new ActivityTrustBinding((LinearLayout) rootView, alwaysButton, ignoreButton,
                    onceButton, prompt);
        }
        // The id left over from the failed lookup is turned into its package:id/entry name for the
        // exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
