/*
 * Provides page-callable storage helpers. Two of them store and fetch a string in the system
 * settings table under a key. The other two write and read a text file under external storage. The
 * constructor asks for storage read and write permission when write permission is missing. That
 * request is asynchronous, so file calls made before the user answers can still fail. Both file
 * methods resolve the page's file name through resolveInStorage, which rejects paths that leave
 * the storage root. IO failures are answered through answerFailure.
 */
package com.cyvivex.wr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Qahy_FileWR extends UZModule{

    /**
     * The request code that identifies this request in the permission result.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public Qahy_FileWR(UZWebView webView) {
		super(webView);
        // Only write permission is checked, but both permissions are requested together when it is
        // missing.
        int writePermission  = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission  != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mContext,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
        }
	}
	public void jsmethod_putString(UZModuleContext moduleContext){
		String content = moduleContext.optString("content", "");
		// The same default key is used by getString, so a put and a get that both omit keyName
		// refer to the same entry.
		String keyName = moduleContext.optString("keyName", "7ahy_app");
		Settings.System.putString(mContext.getContentResolver(),keyName,content);
		JSONObject retjson = new JSONObject();
		JSONObject errjson = new JSONObject();
		try {
			retjson.put("state", true);
			moduleContext.success(retjson, true);
		} catch (Exception e) {
			try {
				errjson.put("errmsg", "失败");
				moduleContext.error(retjson, errjson, true);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	public void jsmethod_getString(UZModuleContext moduleContext){
		JSONObject retjson = new JSONObject();
		JSONObject errjson = new JSONObject();
		String keyName = moduleContext.optString("keyName", "7ahy_app");
		// Returns null when nothing is stored under the key. JSONObject.put with a null value
		// removes the name, so the reply then has no backValue field.
		String backValue = Settings.System.getString(mContext.getContentResolver(), keyName);
		try {
			retjson.put("backValue", backValue);
			moduleContext.success(retjson, true);
		} catch (Exception e) {
			try {
				errjson.put("errmsg", "失败");
				moduleContext.error(retjson, errjson, true);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}
	public void jsmethod_savaFileToSD(UZModuleContext moduleContext){
		JSONObject retjson = new JSONObject();
		String filename = moduleContext.optString("filename", "");
    	String filecontent = moduleContext.optString("filecontent", "");
    	// Only a read-write mount counts; storage mounted read-only is treated as absent.
    	boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    	if(sdCardExist){
    		try {
    			// A name such as "../x" fails the check here with an IOException and is answered
    			// through answerFailure.
    			filename = resolveInStorage(filename).getPath();
    			// An existing file is truncated. A missing parent directory raises an IOException.
    			FileOutputStream outputStream = new FileOutputStream(filename);
    			try {
    				// Uses the platform default charset, which is the same charset the reader in
    				// readFromSD decodes with, so the text round-trips.
    				outputStream.write(filecontent.getBytes());
    			} finally {
    				outputStream.close();
    			}
    			try {
    				retjson.put("state", true);
    				moduleContext.success(retjson, true);
    			} catch (Exception e) {
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    			answerFailure(moduleContext, retjson);
    		}
    	}
    	else{
    		// In this case the short toast is the only response the method gives.
    		Toast.makeText(mContext, "SD卡不存在或者不可读写", Toast.LENGTH_SHORT).show();
    	}
	}
	public void jsmethod_readFromSD(UZModuleContext moduleContext){
		String filename = moduleContext.optString("filename", "");
    	StringBuilder sb = new StringBuilder("");
    	JSONObject retjson = new JSONObject();
    	boolean sdCardExist = Environment.getExternalStorageState()
    			.equals(Environment.MEDIA_MOUNTED);
    	if(sdCardExist){
    		try {
    			filename = resolveInStorage(filename).getPath();
    			FileInputStream inputStream = new FileInputStream(filename);
    			try {
    				// The reader decodes across chunk boundaries, so no character is split in two.
    				InputStreamReader reader = new InputStreamReader(inputStream);
    				char[] temp = new char[1024];
    				int len = 0;
    				// read returns -1 at end of stream, which ends the loop. A non-empty buffer
    				// never yields 0.
    				while((len = reader.read(temp)) > 0){
    					sb.append(temp,0,len);
    				}
    			} finally {
    				// Closing the underlying stream releases the file; the reader holds no other
    				// resource.
    				inputStream.close();
    			}
    			try {
    				retjson.put("backValue", sb.toString());
    				moduleContext.success(retjson, true);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    			answerFailure(moduleContext, retjson);
    		}
    	}
	}
	/** Answers a file call that failed, so that the page's callback is not left waiting. */
	private static void answerFailure(UZModuleContext moduleContext, JSONObject retjson) {
		JSONObject errjson = new JSONObject();
		try {
			errjson.put("errmsg", "失败");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.error(retjson, errjson, true);
	}
	/**
	 * Canonicalising both paths resolves ".." and symbolic links before the comparison. With base
	 * "/storage/emulated/0", "a/../b.txt" becomes "/storage/emulated/0/b.txt" and is accepted,
	 * while "../x" becomes "/storage/emulated/x" and throws.
	 */
	private static File resolveInStorage(String filename) throws IOException {
		File base = Environment.getExternalStorageDirectory().getCanonicalFile();
		File target = new File(base, filename).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator stops a sibling such as "/storage/emulated/01" from passing the
		// prefix test.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// An empty filename resolves to the base itself and is accepted here. Opening a directory
		// as a file then fails with an IOException in the caller.
		if (!target.getPath().equals(basePath) && !target.getPath().startsWith(prefix)) {
			throw new IOException("Path is outside the storage directory: " + filename);
		}
		return target;
	}
}
