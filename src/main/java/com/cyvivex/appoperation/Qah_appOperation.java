/*
 * Provides two page-callable methods that deal with other installed apps. One checks whether a
 * package name is installed and replies with a flag and a message. The other starts that package's
 * launch activity or replies with an error. Both read their arguments from the module context and
 * answer through its success or error callbacks.
 */
package com.cyvivex.appoperation;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Qah_appOperation extends UZModule{

	public Qah_appOperation(UZWebView webView) {
		super(webView);
	}
	
	public void jsmethod_queryAppinformation(UZModuleContext moduleContext){
		boolean queryResult = false;
		// Kept as the reply message when no installed package matches.
		String msg = "未查询到该包名";
		String packageName = moduleContext.optString("packageName","");
		JSONObject retjson = new JSONObject();
		JSONObject errjson = new JSONObject();
		if(packageName != ""){
			// Flags of 0 request no extra package details; only packageName is read from each
			// entry.
			List<PackageInfo> pinfo = mContext.getPackageManager().getInstalledPackages(0);
			if(pinfo != null){
				for(int i = 0; i < pinfo.size(); i++){
					String pn = pinfo.get(i).packageName;
					// The match ignores case, so "Com.Example.App" matches "com.example.app". The
					// loop does not stop at a match, but later matches only set the same two
					// values again.
					if(pn.equalsIgnoreCase(packageName)){
						queryResult = true;
						msg = "查询成功";
					}
				}
			}
		}
		try {
			retjson.put("queryResult", queryResult);
			retjson.put("msg", msg);
			moduleContext.success(retjson, true);
		} catch (JSONException e) {
			try {
				errjson.put("errmsg", "失败");
				// The error reply reuses retjson, which may already hold fields put before the
				// failure.
				moduleContext.error(retjson, errjson, true);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}
	/**
	 * Opens the launch activity of the named package. An absent or empty packageName sends an
	 * error callback and returns before the package manager is queried. A package that is not
	 * installed or has no launch activity also sends an error callback, and nothing is started.
	 */
	public void jsmethod_startApp(UZModuleContext moduleContext){
		String packageName = moduleContext.optString("packageName","");
		if(packageName == null || packageName.length() == 0){
			JSONObject retjson = new JSONObject();
			JSONObject errjson = new JSONObject();
			try {
				errjson.put("errmsg", "包名为null");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(retjson, errjson, true);
			return;
		}
        Intent LaunchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
		if(LaunchIntent == null){
			JSONObject errjson = new JSONObject();
			try {
				errjson.put("errmsg", "未找到该应用的启动页");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(new JSONObject(), errjson, true);
			return;
		}
		startActivity(LaunchIntent);
	}
}
