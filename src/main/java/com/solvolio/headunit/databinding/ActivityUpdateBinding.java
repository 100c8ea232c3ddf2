/*
 * Binds the update screen's layout to typed references to its title, status, details, percent
 * text, progress bar and two buttons. inflate inflates the layout detached, adds it to a parent
 * only when asked, and passes the root to bind. bind looks up the seven views in a fixed order and
 * builds the binding only when all exist. If any lookup returns null, it throws a
 * NullPointerException naming the first missing id, so callers never get a partial binding.
 */
package com.solvolio.headunit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.solvolio.headunit.R;

/**
 * All seven view fields are final and non-null once a binding exists, because the only constructor
 * call sits after every null check in bind.
 */
public final class ActivityUpdateBinding implements ViewBinding {

    /**
     * This is the LinearLayout root that bind casts to; getRoot returns it unchanged.
     */
    private final LinearLayout rootView;

    public final MaterialButton updateAction;

    public final TextView updateDetails;

    public final MaterialButton updateLater;

    public final TextView updatePercent;

    /**
     * This is typed as a plain ProgressBar, so the lookup accepts any ProgressBar subclass under
     * this id.
     */
    public final ProgressBar updateProgress;

    public final TextView updateStatus;

    public final TextView updateTitle;

    private ActivityUpdateBinding(LinearLayout rootView, MaterialButton updateAction,
            TextView updateDetails, MaterialButton updateLater, TextView updatePercent,
            ProgressBar updateProgress, TextView updateStatus, TextView updateTitle) {
        this.rootView = rootView;
        this.updateAction = updateAction;
        this.updateDetails = updateDetails;
        this.updateLater = updateLater;
        this.updatePercent = updatePercent;
        this.updateProgress = updateProgress;
        this.updateStatus = updateStatus;
        this.updateTitle = updateTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent, when given, is used only for layout params; attachment happens in the next
        // step, which calls addView and so needs a non-null parent whenever attachToParent is
        // true.
        View root = inflater.inflate(R.layout.activity_update, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUpdateBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block with its id left in "id".
        int id;
        // Order of lookups: updateAction, updateDetails, updateLater, updatePercent,
        // updateProgress, updateStatus, updateTitle; for example, with both updateLater and
        // updateTitle missing, updateLater is the one reported.
        missingId: {
            id = R.id.updateAction;
            MaterialButton updateAction = ViewBindings.findChildViewById(rootView, id);
            if (updateAction == null) {
                break missingId;
            }

            id = R.id.updateDetails;
            TextView updateDetails = ViewBindings.findChildViewById(rootView, id);
            if (updateDetails == null) {
                break missingId;
            }

            id = R.id.updateLater;
            MaterialButton updateLater = ViewBindings.findChildViewById(rootView, id);
            if (updateLater == null) {
                break missingId;
            }

            id = R.id.updatePercent;
            TextView updatePercent = ViewBindings.findChildViewById(rootView, id);
            if (updatePercent == null) {
                break missingId;
            }

            id = R.id.updateProgress;
            // The generic lookup casts on assignment, so a view with this id that is not a
            // ProgressBar throws ClassCastException here rather than being reported as missing.
            ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
            if (updateProgress == null) {
                break missingId;
            }

            id = R.id.updateStatus;
            TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
            if (updateStatus == null) {
                break missingId;
            }

            id = R.id.updateTitle;
            TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
            if (updateTitle == null) {
                break missingId;
            }

            // This is reached only after all seven lookups succeed; the LinearLayout cast can
            // still fail if the layout root has another class.
            return new ActivityUpdateBinding((LinearLayout) rootView, updateAction, updateDetails,
                    updateLater, updatePercent, updateProgress, updateStatus, updateTitle);
        }
        // getResourceName maps the numeric id left from the failed lookup to its package:id/entry
        // name, so the message shows which view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
