/*
 * Static helpers for reaching devices over HTTP, tidying IP text, saving snapshots and building
 * error dialogs. isNVRAvaiable needs a 200 reply for device_info.xml within 3-second timeouts,
 * then fetches the file again through XMLParser and checks five identification fields.
 * isMessoaAvaiable counts a 401 from a parameter CGI as proof the camera is there. createImageFile
 * scales a bitmap to 640x400, writes it as a uniquely named JPEG in the app folder on external
 * storage, and then asks the media scanner to index it.
 */
package com.veltazo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.URLUtil;

import com.veltazo.gui.VSListActivity;
import com.veltazo.xmlparser.XMLParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Widget {

	public final static String TAG = "VS/Widget";

	/**
	 * Static, so it keeps the folder from the most recent createImageFile call.
	 */
	private static File mPhotoFile = null;

	private static boolean isZoomable = false;

	public static boolean isNVRAvaiable(String ip_address, String http_port) {

		String device_URL = "http://" + ip_address + ":" + http_port + "/device_info.xml";
		boolean isUrlAvaiable = URLUtil.isHttpUrl(device_URL);

		try {
			HttpURLConnection urlc = (HttpURLConnection) new URL(device_URL).openConnection();
			urlc.setConnectTimeout(3000); // 3 sec
			urlc.setReadTimeout(3000); // 3 sec
			urlc.connect();

			System.out.println(urlc.toString());
			// A 200 goes on to the XML check; any other code is logged, and a few known codes are
			// printed by name before the method returns false.
			if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK)
				;
			else {
				Log.e(TAG, "ResponseCode: " + urlc.getResponseCode());
				switch (urlc.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					System.out.println("OK!");
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					System.out.println("HTTP_FORBIDDEN");
					break;
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					System.out.println("HTTP_GATEWAY_TIMEOUT");
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					System.out.println("HTTP_INTERNAL_ERROR");
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					System.out.println("HTTP_NOT_FOUND");
					break;
				}
				urlc.disconnect();
				return false;
			}
			urlc.disconnect();

		} catch (Exception e) {
			// Timeouts, refused connections and bad host or port text all land here and report the
			// device as unavailable.
			e.printStackTrace();
			return false;
		}

		if (!isXmlHeaderCorrect(device_URL))
			isUrlAvaiable = false;

		return isUrlAvaiable;
	}

	private static boolean isXmlHeaderCorrect(String Device_URL) {

		boolean isCorrect = false;
		XMLParser parser = new XMLParser();
		String XML_Content = parser.getXmlFromUrl(Device_URL);
		Document doc = parser.getDomElement(XML_Content);
		if (doc != null) {
			// Only the first AS_DEVICE_IDENTIFICATION element is read, and getValue must give
			// non-null for all five names.
			NodeList nl = doc.getElementsByTagName("AS_DEVICE_IDENTIFICATION");
			Element e = (Element) nl.item(0);

			if (parser.getValue(e, "MODEL_NAME") != null && parser.getValue(e, "FW_VERSION") != null
					&& parser.getValue(e, "PRODUCT_CODE") != null && parser.getValue(e, "MODEL_CODE") != null
					&& parser.getValue(e, "TOTAL_CHANNEL") != null)
				isCorrect = true;
		}

		return isCorrect;
	}

	public static String getIPFormat(String ip) {
		String[] temp_ip_addr = ip.replace('.', ',').split(",");

		if (temp_ip_addr.length == 4) {
			for (int i = 0; i < 4; i++) {
				String t = temp_ip_addr[i];
				if (t.length() > 3)
					return ip;

				// A lone "0" part is kept as it is; the later parts are still stripped.
				if (t.length() == 1 && Integer.parseInt("" + t.charAt(0)) == 0)
					continue;

				// strip leading zeros
				for (int j = 0; j < t.length(); j++) {
					// The loop bound is checked again after each cut, so "001" becomes "01" and
					// then "1", while "000" stops at "0" because j reaches the shortened length.
					if (Integer.parseInt("" + t.charAt(0)) == 0) {
						t = t.substring(1);
					}
				}
				temp_ip_addr[i] = t;
			}
			ip = temp_ip_addr[0] + "." + temp_ip_addr[1] + "." + temp_ip_addr[2] + "." + temp_ip_addr[3];
		} else
			return ip;

		return ip;
	}

	public static boolean isMessoaAvaiable(String host, String port) {
		URL url;
		int response=0;

		// A 2-second connect timeout and a 3-second read timeout apply.
		String file = "http://" + host + ":" + port + "/cgi-bin/admin/param.cgi?";
 
		try {
			HttpURLConnection connection;
			url = new URL(file);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(3000);
			response = connection.getResponseCode();
			Log.i(TAG, "" +response);
			connection.disconnect();
		}

		catch (Exception e) {
			e.printStackTrace();
			return false;			
		}

		// Only 401 counts as available; a 200 or any other code gives false.
		return response == HttpURLConnection.HTTP_UNAUTHORIZED;
	}

	private static Bitmap resizeBitmap(Bitmap m) {
		int width = m.getWidth();
		int height = m.getHeight();

		// Both axes are scaled separately to a fixed 640x400, so the aspect ratio is not kept. A
		// 1280x800 image scales by 0.5 on both axes, while 320x400 stretches by 2.0 across and 1.0
		// down.
		float scaleWidth = 640f / width;
		float scaleHeight = 400f / height;

		// create matrix for matrix manipulation
		Matrix matrix = new Matrix();

		// resize the bitmap
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(m, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	public static void createImageFile(Context context, String ch, Bitmap image_bitmap, boolean isBigSizeImage) {
		// mkdir creates only the last folder level under the external storage root.
		String fileDir = Environment.getExternalStorageDirectory().getPath() + "/" + VSListActivity.appPrefix + "/";

		mPhotoFile = new File(fileDir);
		mPhotoFile.mkdir();

		String date = DateFormat.format("yy.MM.dd.kk.mm.ss", System.currentTimeMillis()).toString();
		// Names look like date_ch.jpg; on a clash the counter gives date_ch_1.jpg, then
		// date_ch_2.jpg, and so on.
		String fileName = date + "_" + ch + "" + ".jpg";

		File file = new File(mPhotoFile, fileName);

		// append a counter until the file name is unused
		int count = 1;
		while (file.exists()) {
			fileName = date + "_" + ch + "_" + count + ".jpg";
			file = new File(mPhotoFile, fileName);
			count++;
		}

		BufferedOutputStream mSavePhotoOutputStream = null;
		try {
			mSavePhotoOutputStream = new BufferedOutputStream(new FileOutputStream(file));
			Bitmap resized = resizeBitmap(image_bitmap);
			// Both sizes are scaled to 640x400; the flag only sets the JPEG quality to 100 instead
			// of 80.
			resized.compress(Bitmap.CompressFormat.JPEG, isBigSizeImage ? 100 : 80, mSavePhotoOutputStream);
			mSavePhotoOutputStream.flush();
			mSavePhotoOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed write closes the stream and asks for no scan.
			try {
				if (mSavePhotoOutputStream != null)
					mSavePhotoOutputStream.close();
			} catch (Exception closeError) {
			}
			return;
		}

		// The scan runs only after a successful write, using the same folder and name that were
		// written.
		MediaScannerConnection.scanFile(context, new String[] { fileDir + fileName }, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});
	}

	public static String getTime() {
		// "kk" gives the hour as 01 to 24.
		return DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()).toString();
	}

	public static String getFormatedTimeString(Calendar time) {
		String currentDateTimeString = DateFormat.format("yyyy-MM-dd kk:mm:ss", time.getTimeInMillis()).toString();
		return currentDateTimeString;
	}

	public static void setZoomable(boolean isZoomable) {
		Widget.isZoomable = isZoomable;
	}

	public static boolean isZoomable() {
		return isZoomable;
	}

	public static AlertDialog.Builder createErrorDialog(Context context, String message) {

		AlertDialog.Builder mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(VSListActivity.appPrefix);
		mDialog.setMessage(message);
		// The listener does nothing, so OK just closes the dialog; the caller must still create
		// and show the builder.
		mDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return mDialog;
	}

	public static String getResponse(int response) {
		String msg = "";

		// 400 and 401 share "Unauthorized"; any code not listed gives an empty string.
		switch (response) {
		case -997:				msg = "Bad port number.";	break;
		case 408:				msg = "Request Time-Out.";	break;
		case 400:
		case 401:				msg = "Unauthorized";		break;
		case 403:				msg = "Forbidden.";			break;
		case 404:				msg = "Not Found.";			break;
		case 406:				msg = "Not Acceptable.";	break;
		case 503:				msg = "Service Unavailable.";	break;
		case 409:				msg = "Conflict.";			break;
		case 502:				msg = "Bad Gateway.";		break;
		case 504:				msg = "Gateway Timeout.";	break;
		case -999:				msg = "Failed to read response.";		break;
		case -998:				msg = "Connection refused.";			break;
		default: {} break;	
		
		}
		return msg;
	}

	public static AlertDialog.Builder createErrorDialog(Context context, String message, int response) {
		AlertDialog.Builder dialog = createErrorDialog(context, message);
		// With an unknown code, the message ends with a bare line break.
		String new_message = message + "\n" + getResponse(response);
		dialog.setMessage(new_message);
		return dialog;
	}
	
	/**
	 * Posting this Runnable only asks the VM to collect garbage; it frees nothing on its own.
	 */
	public static Runnable GarbageCollector = new Runnable() {

		@Override
		public void run() {
			System.gc();
		}
	};
}
