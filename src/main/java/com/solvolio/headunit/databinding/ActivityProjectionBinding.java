/*
 * Binds the projection screen's layout, which has a FrameLayout root, to typed references to its
 * exit button, status text and surface. inflate inflates it detached, attaches it to a parent only
 * on request, and passes the root to bind. bind finds the three views in order and throws, naming
 * the missing id, if any lookup fails.
 */
package com.solvolio.headunit.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.solvolio.headunit.R;

public final class ActivityProjectionBinding implements ViewBinding {

    private final FrameLayout rootView;

    public final MaterialButton exitButton;

    public final TextView statusText;

    /**
     * The SurfaceView is bound like the other views, and any code that draws on it needs this
     * reference from a successful bind.
     */
    public final SurfaceView surface;

    private ActivityProjectionBinding(FrameLayout rootView, MaterialButton exitButton,
            TextView statusText, SurfaceView surface) {
        this.rootView = rootView;
        this.exitButton = exitButton;
        this.statusText = statusText;
        this.surface = surface;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityProjectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityProjectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; attaching is done by addView below, so
        // attachToParent set to true requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_projection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityProjectionBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block with its id left in "id".
        int id;
        // The order is exitButton, then statusText, then surface, so if both the exit button and
        // the surface are absent, the error names exitButton.
        missingId: {
            id = R.id.exitButton;
            MaterialButton exitButton = ViewBindings.findChildViewById(rootView, id);
            if (exitButton == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.surface;
            SurfaceView surface = ViewBindings.findChildViewById(rootView, id);
            if (surface == null) {
                break missingId;
            }

            // The cast to FrameLayout comes after all three views are found, so a root of another
            // class fails with ClassCastException, not with the missing-view error.
            return new ActivityProjectionBinding((FrameLayout) rootView, exitButton, statusText,
                    surface);
        }
        // This converts the saved numeric id into its resource name so that the message shows
        // which entry is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
