package com.veltazo.xmlparser;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches and reads the device's XML descriptions (device_info.xml).
 */
public class XMLParser {
	/**
	 * Log tag shared by every message from this class.
	 */
	public final static String TAG = "VS/XMLParser";

	/** Returns the body fetched over HTTP, or null when it can't be fetched. */
	public String getXmlFromUrl(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Both limits are in milliseconds. An unreachable or silent host ends in null after
			// about 3 s instead of blocking the caller.
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "getXmlFromUrl: " + e);
			return null;
		}
	}

	/** Returns the parsed document, or null for null or malformed text. */
	public Document getDomElement(String xml) {
		if (xml == null)
			return null;
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e(TAG, "getDomElement: " + e);
			return null;
		}
	}

	/** Text of the first element under e with this tag name, or null when there is none. */
	public String getValue(Element e, String tag) {
		return getValue(e, tag, 1);
	}

	/** Text of the n-th element (counted from 1) under e with this tag name, or null. */
	public String getValue(Element e, String tag, int n) {
		if (e == null)
			return null;
		// Searches all descendants of e in document order, not only its direct children.
		NodeList nl = e.getElementsByTagName(tag);
		// A count below n gives null. For example, two matching elements and n = 3 return null.
		return nl.getLength() < n ? null : nl.item(n - 1).getTextContent();
	}
}
