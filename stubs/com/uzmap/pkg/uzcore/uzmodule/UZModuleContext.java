// A stand-in for the hybrid-app engine's context of one call from the page's JavaScript; the engine
// itself can't be had. It holds the call's JSON parameters and keeps what the module answers, as the
// page's callback would get it.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject params;
    private JSONObject ret;
    private JSONObject err;

    public UZModuleContext(JSONObject params) {
        this.params = params;
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public void success(JSONObject ret, boolean delete) {
        this.ret = ret;
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        this.ret = ret;
        this.err = err;
    }

    /** What success or error handed back; null while the module has not answered. */
    public JSONObject getRet() {
        return ret;
    }

    /** The err that error handed back; null unless the module answered with error. */
    public JSONObject getErr() {
        return err;
    }
}
