/*
 * Reads a channel tag that is stored as the name of an entry inside the app's own APK and returns
 * it to the page as agent. The APK is opened as a zip archive and its entries are scanned until
 * the first one that matches. The archive is closed in finally, and only then is the entry name
 * parsed and returned through the success callback.
 */
package com.cyvivex.modelDemo;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class QahyTest extends UZModule{

	public QahyTest(UZWebView webView) {
		super(webView);
	}

	/**
	 * Scans the installed APK's entries and takes the first whose name starts with
	 * META-INF/gamechannel. The part between its first and second underscore is returned as agent.
	 */
	public void jsmethod_qahyGetChannel(UZModuleContext moduleContext){
		// sourceDir is the filesystem path of this app's installed base APK.
		String sourceDir = mContext.getApplicationInfo().sourceDir;
        ZipFile zipfile = null; 
        // Stays empty when no entry matches or reading fails. "".split("_") then gives one
        // element, so agent stays empty too.
        String ret = "";
        try {  
            zipfile = new ZipFile(sourceDir);  
            Enumeration<? extends ZipEntry> entries = zipfile.entries(); 
            while (entries.hasMoreElements()) {  
                ZipEntry entry = entries.nextElement();  
                String entryName = entry.getName();  
                if (entryName.startsWith("META-INF/gamechannel")) {  
                    ret = entryName;  
                    break;  
                }  
            }  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {  
            // Runs on both the success and the IOException paths, so the archive's file handle is
            // released either way.
            if (zipfile != null) {  
                try {  
                    zipfile.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
        }  
        String agent = "";
        // Example: "META-INF/gamechannel_abc_1" splits into ["META-INF/gamechannel", "abc", "1"],
        // giving agent "abc". "META-INF/gamechannel_abc" also gives "abc".
        String[] split = ret.split("_");
        if(split != null && split.length >= 2){
        	agent = split[1];
        }
        
        JSONObject retjson = new JSONObject();
		JSONObject errjson = new JSONObject();
		try {
			retjson.put("agent", agent);
			moduleContext.success(retjson, true);
		} catch (JSONException e) {
			try {
				errjson.put("errmsg", "失败");
				moduleContext.error(retjson, errjson, true);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}
}
