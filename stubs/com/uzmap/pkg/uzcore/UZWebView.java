// A stand-in for the hybrid-app engine's page view, which the engine hands to each module it creates;
// the engine itself can't be had. It carries only the Activity that the page runs in.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {

    private final Activity activity;

    public UZWebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
