/*
 * Inflates a gzip file into another file for the "gzipInflate" action; any other action gives
 * INVALID_ACTION. The paths filepath and filepath_out and the flag drop_input come from the first
 * argument's object. The output is written in 4096-byte chunks. The input is deleted only when
 * drop_input is true and inflation finished without an exception.
 */
package com.norrelin.pgplugins;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GzipInflate is an phonegap core extension
 * to inflate compressed gzip data to file
 * 
 */

public class GzipInflate extends Plugin {

	private static final int 	buffer_len = 4096;
	
	public GzipInflate() {
		
	}

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult					result;
		
		if (action.equals("gzipInflate")) {
			try {
				JSONObject		params = args.getJSONObject(0);
				String filepath = params.getString("filepath");
				String filepath_out = params.getString("filepath_out");
				boolean drop_input = params.getBoolean("drop_input");

				File file = new File(filepath);
				InputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);
				GZIPInputStream gis;
				try {
					// The constructor reads the gzip header at once, so a file that is not gzip
					// fails here.
					gis = new GZIPInputStream(bis);
				}
				catch (IOException e) {
					bis.close(); // not gzip: close the file before reporting it
					throw e;
				}
				try {
					OutputStream fos; 
					int lenght;
					
					byte[] buffer = new byte[buffer_len];
					lenght = 0;
					// An existing output file at this path is overwritten.
					fos = new FileOutputStream(filepath_out);
					try {
						// The first pass writes zero bytes because lenght starts at 0. Each later
						// pass writes what the previous read returned. The read returns -1 at the
						// end of the data, which ends the loop.
						do
						{
							fos.write(buffer, 0, lenght);
							lenght = gis.read(buffer, 0, buffer_len);
						}
						while (lenght > 0);
					}
					finally {
						fos.close();
					}
					
					result = new PluginResult(PluginResult.Status.OK);
				}
				finally {
					gis.close();
				}
				// only an input that inflated fully is dropped
				if (drop_input)
				{
					file.delete();
				}
			} catch (JSONException e) {
				System.out.println("GzipInflate: JSONException: " + e);
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			} catch (IOException e) {
				System.out.println("GzipInflate: IOException: " + e);
				result = new PluginResult(PluginResult.Status.IO_EXCEPTION);
			}
		}
		else {
			System.out.println("GzipInflate: Invalid action");
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		}
		
		return result;
	}
}
