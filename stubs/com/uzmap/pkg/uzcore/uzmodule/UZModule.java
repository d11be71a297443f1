// A stand-in for the hybrid-app engine's base class of a module; the engine itself can't be had.
// It holds the Activity of the page that the module was created for.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    protected Activity mContext;

    public UZModule(UZWebView webView) {
        mContext = webView.getActivity();
    }

    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }
}
