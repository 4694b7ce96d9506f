/*
 * Inflates the activity_main layout and resolves its seven child views by ID into final fields, so
 * callers hold typed references instead of repeating lookups. Both inflate overloads end in bind,
 * which builds the binding only when every view is found and otherwise throws, naming the first
 * missing ID. getRoot returns the inflated FrameLayout, which is what the caller puts on screen.
 */
package org.midetia.townsquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.midetia.townsquare.R;

/**
 * View binding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Exposed only through getRoot; bind casts the view it is given to FrameLayout, so a root of
     * any other type fails there with ClassCastException.
     */
    @NonNull private final FrameLayout rootView;
    @NonNull public final SwipeRefreshLayout swipe;
    @NonNull public final WebView web;
    @NonNull public final ProgressBar progress;
    @NonNull public final LinearLayout offline;
    @NonNull public final Button retry;
    @NonNull public final Button backup;
    @NonNull public final TextView offlineBody;

    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull SwipeRefreshLayout swipe,
                                @NonNull WebView web, @NonNull ProgressBar progress,
                                @NonNull LinearLayout offline, @NonNull Button retry,
                                @NonNull Button backup, @NonNull TextView offlineBody) {
        this.rootView = rootView;
        this.swipe = swipe;
        this.web = web;
        this.progress = progress;
        this.offline = offline;
        this.retry = retry;
        this.backup = backup;
        this.offlineBody = offlineBody;
    }

    @Override @NonNull
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and no attachment the root comes back detached, and the caller must
        // attach getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflation always passes false so the call returns the layout's own root rather than the
        // parent, and attaching is then done explicitly on the next line; a true attachToParent
        // therefore needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup so that, when a lookup returns null, the exception
        // names that view; for example, if backup, offline and offline_body are found but progress
        // is not, the message reports progress.
        int id = R.id.backup;
        Button backup = ViewBindings.findChildViewById(rootView, id);
        if (backup != null) {
            id = R.id.offline;
            LinearLayout offline = ViewBindings.findChildViewById(rootView, id);
            if (offline != null) {
                id = R.id.offline_body;
                TextView body = ViewBindings.findChildViewById(rootView, id);
                if (body != null) {
                    id = R.id.progress;
                    ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
                    if (progress != null) {
                        id = R.id.retry;
                        Button retry = ViewBindings.findChildViewById(rootView, id);
                        if (retry != null) {
                            id = R.id.swipe;
                            SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
                            if (swipe != null) {
                                id = R.id.web;
                                WebView web = ViewBindings.findChildViewById(rootView, id);
                                if (web != null) {
                                    return new ActivityMainBinding((FrameLayout) rootView, swipe, web,
                                            progress, offline, retry, backup, body);
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the full package:type/name form of the missing ID for the message.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
