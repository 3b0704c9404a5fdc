/*
 * Opens a mail app with a subject, a recipient, an HTML body and optional attachments, all taken
 * from the "extras" object of the first argument. Each attachment URL is first downloaded into a
 * temp folder under the app storage path and attached as a file URI. The activity is started for a
 * result so that onActivityResult can empty that folder when the mail app returns. A JSON or
 * download failure is reported as JSON_EXCEPTION or IO_EXCEPTION, and no mail app is started.
 */
package com.norrelin.pgplugins;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;
import com.norrelin.utils.AppStoragePath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EMailSend is an phonegap core extension
 * for sending email with attachments through email app
 * 
 * 
sample:


    function sendEmail() {
        cordova.exec(function () {}, function () {}, 'EMailSend', 'sendMail', [
            {
                "action": "Intent.ACTION_SEND",
                "type": "image/jpeg",
                "extras": {
                    "android.content.Intent.EXTRA_SUBJECT": "pishet?",
                    "android.content.Intent.EXTRA_EMAIL": "user@mail.example",
                    "android.content.Intent.EXTRA_TEXT": "traaa<a href='http:\/\/www.google.com'>google<\/a>",
                    "Intent.EXTRA_STREAM": [ "http://images.example/Portal/images/Logo.png" ]
                }
            }, ]);
    }
 * 
 * 
 */

public class EMailSend extends Plugin {
	
	public EMailSend() {
		
	}

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult					result;
		
		try {
			System.out.println("EMailSend " + action);
			
			// Only the "extras" member of this object is read; other members, such as action or
			// type, have no effect.
			JSONObject extrasJSON = args.getJSONObject(0);
			JSONObject extras = null;
			if (extrasJSON.has("extras")) {
				extras = extrasJSON.getJSONObject("extras");
			}
			
			Map<String, String> 	extrasMap = new HashMap<String, String>();
			Vector<String>			attachmentsArray = new Vector<String>();
			
			if (extras != null && extras.length() > 0) { // names() is null for an empty object
				System.out.println("EMailSend extras");
				final JSONArray 	names = extras.names();
				for (int i = 0; i < names.length(); i++) {
					final String	key = names.getString(i);
					// Intent.EXTRA_STREAM must hold a JSON array of URL strings. Every other key
					// is read as a string and stored under its own name, so only the three keys
					// read below reach the intent.
					if (key.equals("Intent.EXTRA_STREAM")) {
						final JSONArray	attachments = extras.getJSONArray(key);
						System.out.println("EMailSend attachments " + attachments.length());
						for (int j = 0; j < attachments.length(); j++) {
							attachmentsArray.add(attachments.getString(j));
						}
						System.out.println("EMailSend attachmentsArray " + attachmentsArray.size());
						for (int j = 0; j < attachmentsArray.size(); j++) {
							System.out.println("EMailSend attachmentsArray: " + attachmentsArray.get(j));
						}
					}
					else {
						final String	value = extras.getString(key);
						System.out.println("EMailSend key " + key + " value " + value);
						extrasMap.put(key, value);						
					}
				}
			}
			else {
				System.out.println("EMailSend no extras");
			}
			
			System.out.println("EMailSend EXTRA_SUBJECT " + extrasMap.get("android.content.Intent.EXTRA_SUBJECT"));
			System.out.println("EMailSend EXTRA_EMAIL " + extrasMap.get("android.content.Intent.EXTRA_EMAIL"));
			System.out.println("EMailSend EXTRA_TEXT " + extrasMap.get("android.content.Intent.EXTRA_TEXT"));
			if (attachmentsArray.size() > 0)
				System.out.println("EMailSend attachment " + attachmentsArray.get(0));
			
			// A missing subject or recipient puts null values into the intent; the body alone
			// falls back to an empty string before HTML parsing.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, extrasMap.get("android.content.Intent.EXTRA_SUBJECT"));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { extrasMap.get("android.content.Intent.EXTRA_EMAIL") });
			// The type starts as text/html and becomes image/jpeg as soon as there is one
			// attachment, whatever the file holds.
			emailIntent.setType("text/html");
			final String text = extrasMap.get("android.content.Intent.EXTRA_TEXT");
			emailIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(text != null ? text : ""));
			ArrayList<Uri> uris = new ArrayList<Uri>();
			// Attachments are downloaded one after another on the calling thread, so execute
			// returns only after every download ends, and the first failure aborts the whole send.
			for (int j = 0; j < attachmentsArray.size(); j++) {
				final String localUrl = dnloadImage(attachmentsArray.get(j));
				File file = new File(localUrl);
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				emailIntent.setType("image/jpeg");
				// With a single attachment this EXTRA_STREAM stays. With two or more, it is
				// replaced below by the full URI list and the action becomes ACTION_SEND_MULTIPLE.
				emailIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
				uris.add(Uri.fromFile(file));
			}
			if (uris.size() > 1) {
				emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			
			System.out.println("EMailSend starting activity");
			// Request code 1 is not checked in onActivityResult, so any result triggers the
			// cleanup.
			ctx.startActivityForResult(this, emailIntent, 1);
			
			result = new PluginResult(PluginResult.Status.OK);
			
		} catch (JSONException e) {
			System.out.println("EMailSend: JSONException: " + e);
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		} catch (IOException e) {
			System.out.println("EMailSend: IOException: " + e);
			result = new PluginResult(PluginResult.Status.IO_EXCEPTION);
		}
		
		return result;
	}
	/**
	 * Deletes the entries directly inside temp/ under the app storage path; it does not descend
	 * into subfolders.
	 */
	protected void cleanTempDir() {
		File cacheDir = new File(AppStoragePath.appStoragePath + "temp/");
		if (cacheDir.exists()) {
			File[] listOfFiles = cacheDir.listFiles();
			for (int i = 0; i < listOfFiles.length; i++) {
				listOfFiles[i].delete();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("EMailSend: result...");
		cleanTempDir();
	}
	
	protected String dnloadImage(String fileUrl) throws IOException {
		File cacheDir = new File(AppStoragePath.appStoragePath + "temp/");

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		  
		String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
		// do i have to handle 'dynamic' file names of the sort: abc.jpg?def=ghj....
		// i think just clip off the '?...."
		int uselessCrap = fileName.lastIndexOf("?");
		if (uselessCrap != -1) {
		  fileName = fileName.substring(0, uselessCrap);
		}
	
		System.out.println("EMailSend: cache dir = " + cacheDir.getAbsolutePath() + " filename " + fileName);
		  
		File file = new File(cacheDir, fileName);
		// The file is also removed when the VM exits, besides the cleanup in cleanTempDir.
		file.deleteOnExit();
	
		try {
			URL url = new URL(fileUrl);
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			ucon.setRequestMethod("GET");
			ucon.connect();
			Map<String, List<String>> aMap = ucon.getHeaderFields();
			Log.d("EMailSend", "EMailSend status is: " + aMap);
			
			Log.d("EMailSend", "Download start");
			// For error responses such as 404, this throws FileNotFoundException, which is logged
			// and rethrown, so execute reports IO_EXCEPTION.
			InputStream is = ucon.getInputStream();
		    final byte[] buffer = new byte[1024];
		    final FileOutputStream fos = new FileOutputStream(file);
		    try {
		        while (true) {
		            int readed = is.read(buffer);
		            // A read of -1 marks the end of the response body.
		            if (readed <= 0)
		                break;
		            System.out.println("EMailSend: readed " + readed);
		            fos.write(buffer, 0, readed);
		        }
		    } finally {
		        fos.close();
		        is.close();
		    }
		} catch (FileNotFoundException e) {
			Log.d("EMailSend", "File Not Found: " + e);
			throw e;
		} catch (IOException e) {
			Log.d("EMailSend", "Error: " + e);
			throw e;
		}

		return file.getAbsolutePath();
	}
}
