/*
 * Gives typed access to the views of the main kiosk layout: the web view, the error overlay with
 * its title, body and retry button, and the root frame. The inflate methods build the view tree
 * from the layout and hand it to bind, which looks up each required child by ID and builds the
 * binding only if all of them are found. Otherwise it throws, naming the first missing view.
 */
package com.belmevex.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belmevex.kiosk.R;

public final class ActivityMainBinding implements ViewBinding {
    public final TextView errorBody;
    public final LinearLayout errorOverlay;
    public final TextView errorTitle;
    private final FrameLayout rootView;
    public final Button retryButton;
    /**
     * Same object as rootView, cast to FrameLayout in bind.
     */
    public final FrameLayout root;
    public final WebView webView;

    private ActivityMainBinding(
            FrameLayout rootView,
            TextView errorBody,
            LinearLayout errorOverlay,
            TextView errorTitle,
            Button retryButton,
            FrameLayout root,
            WebView webView
    ) {
        this.rootView = rootView;
        this.errorBody = errorBody;
        this.errorOverlay = errorOverlay;
        this.errorTitle = errorTitle;
        this.retryButton = retryButton;
        this.root = root;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater
    ) {
        // No parent and no attaching, so the returned root has no layout parameters from a
        // container.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating with attachToRoot false returns the layout's own root rather than the parent,
        // which bind needs. Attaching is then done by hand, so a non-null parent is required
        // whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(
            View rootView
    ) {
        // Holds the ID of the view being looked up. When a lookup returns null, the exception
        // below names that ID. For example, if errorTitle is absent, id is still R.id.errorTitle
        // when the nesting falls through.
        int id;
        id = R.id.errorBody;
        TextView errorBody = (TextView) ViewBindings.findChildViewById(
                rootView, id);
        if (errorBody != null) {
            id = R.id.errorOverlay;
            LinearLayout errorOverlay = (LinearLayout) ViewBindings
                    .findChildViewById(rootView, id);
            if (errorOverlay != null) {
                id = R.id.errorTitle;
                TextView errorTitle = (TextView) ViewBindings.findChildViewById(
                        rootView, id);
                if (errorTitle != null) {
                    id = R.id.retryButton;
                    Button retryButton = (Button) ViewBindings.findChildViewById(
                            rootView, id);
                    if (retryButton != null) {
                        // Throws ClassCastException if the layout's root is not a FrameLayout.
                        FrameLayout root = (FrameLayout) rootView;
                        id = R.id.webView;
                        WebView webView = (WebView) ViewBindings.findChildViewById(
                                rootView, id);
                        if (webView != null) {
                            return new ActivityMainBinding(
                                    (FrameLayout) rootView,
                                    errorBody,
                                    errorOverlay,
                                    errorTitle,
                                    retryButton,
                                    root,
                                    webView
                            );
                        }
                    }
                }
            }
        }
        // Reached only when some required child was not found.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
