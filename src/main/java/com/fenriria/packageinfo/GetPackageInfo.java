/*
 * Looks up an installed app by package name through Android's PackageManager and sends its label,
 * version and install and update times back through the module context's success callback. An
 * empty or absent package name sends no callback at all, while exceptions raised during the lookup
 * go to the error callback.
 */
package com.fenriria.packageinfo;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPackageInfo extends UZModule {
    public GetPackageInfo(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_getPackageInfo(final UZModuleContext moduleContext) {
        // An absent parameter defaults to the empty string, which the check below treats as
        // "nothing to look up".
        String packageName = moduleContext.optString("packageName", "");
        PackageManager pManager = mContext.getPackageManager();
        JSONObject retjson = new JSONObject();
        try {
            if (!"".equals(packageName)) {
                // Flags 0 asks for basic package data only; an uninstalled name throws
                // NameNotFoundException, handled in the catch below.
                PackageInfo packageInfo = pManager.getPackageInfo(packageName, 0);
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                long firstInstallTime = packageInfo.firstInstallTime;//首次安装时间
                long lastUpdateTime = packageInfo.lastUpdateTime;//最后一次更新时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                retjson.put("appName", pManager.getApplicationLabel(appInfo).toString());
                retjson.put("versionName", packageInfo.versionName);
                retjson.put("versionCode", packageInfo.versionCode);
                // Raw values are milliseconds since the epoch; the formatted copies use the
                // device's default time zone.
                retjson.put("firstInstallTime", firstInstallTime);
                retjson.put("lastUpdateTime", lastUpdateTime);
                retjson.put("firstInstallTime_format", sdf.format(new Date(firstInstallTime)));
                retjson.put("lastUpdateTime_format", sdf.format(new Date(lastUpdateTime)));

                Log.i("getProgramNameByPackageName", "firstInstallTime=" + sdf.format(new Date(firstInstallTime)));
                Log.i("getProgramNameByPackageName", "lastUpdateTime=" + sdf.format(new Date(lastUpdateTime)));

                moduleContext.success(retjson, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject err = new JSONObject();
                err.put("errmsg", "msg" + e.getMessage().toString());
                // retjson may already hold some fields if an exception came partway through
                // filling it.
                moduleContext.error(retjson, err, true);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
}
