/*
 * Models a network recorder. It builds an HTTP URL for device_info.xml and an RTSP base URL from
 * the address, parses the XML into one map per channel (ID, type, stream count, two URIs, PTZ),
 * and composes live and playback RTSP URLs from those maps. parseXML must run before the
 * getRtspURL methods, because they index the parsed channel list by position. Playback URLs cover
 * a fixed window starting at the picked time. isAddressAvailable checks that the XML URL answers
 * with HTTP 200.
 */
package com.veltazo.model;

import android.util.Log;
import android.webkit.URLUtil;

import com.veltazo.xmlparser.XMLParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NVRTable {
	public final static String TAG = "VS/NVRTable"; 
	/**
	 * Minutes added to the picked start time to form the end of a playback request.
	 */
	final static int RECORD_BUFFER_LENGTH = 4;
    static final String KEY_ID = "ID";
    static final String KEY_TYPE = "TYPE";
    static final String STREAM_NUM = "STREAM_NUM";
    static final String KEY_URI1 = "URI1";
    static final String KEY_URI2 = "URI2";
    static final String KEY_PTZ = "PTZ";
    static final String KEY_URI = "URI";
    static final String KEY_CH_INFO = "CH_INFO";
    /**
     * Holds the most recently parsed channel map; each map is also kept in menuItems.
     */
    private HashMap<String, String> map;
	private String IP_Address = null;
	private String Http_Port = null;
	private String Rtsp_Port = null;
	private String Account = null;
	private String Password = null;
	private String Device_URL = null;
	private String Connection_URL_With_Account = null;
	private String Connection_URL = null;
	private String XML_Content = null;
	private XMLParser parser = new XMLParser();
	private Document doc = null;
	private ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
    private int chanCount = 0;

	
	/**
	 * Leaves every address and URL field null.
	 */
	public NVRTable() {
		
	}
	
	/**
	 * The argument is not stored, so the result matches the no-argument constructor.
	 */
	public NVRTable(final String ip_addr) {
		
	}
	
	public NVRTable(final String ip_addr, final String http_port, final String account, final String password) {

		this.IP_Address = ip_addr;
		this.Http_Port = http_port;
		this.Account = account;
		this.Password = password;
		// Rtsp_Port stays null with this constructor; getRtspURL(int) is the only URL builder here
		// that does not use it.
		this.Device_URL = "http://" + ip_addr + ":" + http_port + "/device_info.xml";
		this.Connection_URL = "rtsp://" + this.IP_Address;
		this.Connection_URL_With_Account = "rtsp://" + this.Account + ":" + this.Password + "@" + this.IP_Address + "/";
	}
	
	public NVRTable(final String ip_addr, final String http_port, final String rtsp_port, final String account, final String password) {
		
		this.IP_Address = ip_addr;
		this.Account = account;
		this.Password = password;
		this.Http_Port = http_port;
		this.Rtsp_Port = rtsp_port;		
		this.Device_URL = "http://" + ip_addr + ":" + http_port + "/device_info.xml";
		this.Connection_URL = "rtsp://" + this.IP_Address;
		this.Connection_URL_With_Account = "rtsp://" + this.Account + ":" + this.Password + "@" + this.IP_Address + "/";

	}
	
	public String getDvrIP(){
		return IP_Address;
	}

	public String getAccount(){
		return Account;
	}
	
	public String getPassword(){
		return Password;
	}
	
	public int getChanCount(){
		return chanCount;
	}
	
	public String getRtspURL(int id){
		return this.Connection_URL + menuItems.get(id).get(KEY_URI2);
	}
	
	public String getRtspURL(int id, boolean bigSize){
		String rtspURL;
		// bigSize selects URI1, otherwise URI2. Both forms insert ":port/" between the base and
		// the URI.
		if(bigSize){
			rtspURL = this.Connection_URL + ":" + this.Rtsp_Port + "/" + menuItems.get(id).get(KEY_URI1);
		}else{
			rtspURL = this.Connection_URL + ":" + this.Rtsp_Port + "/" + menuItems.get(id).get(KEY_URI2);
		}
		Log.d(TAG,"RtspURL: "+rtspURL);
		return rtspURL;
	}
	
	public String getRtspPlaybackUrl(int channelId, boolean isBigSize, Calendar pickedTime){
		Calendar endTime = getRecordEndTime(pickedTime);
		
		String playbackUrl;
		// The path is chNN/0/ for big and chNN/1/ for small, followed by start-end timestamps in
		// yyyyMMddHHmmss form; channel 3 becomes "ch03".
		if(isBigSize){
			playbackUrl = this.Connection_URL + ":" + this.Rtsp_Port + "/" + 
					"ch" +getTwoDigitDecimal(channelId )+"/0/"+
					dateToString(pickedTime)+"-"+dateToString(endTime)+
					".3gp";
		}else{
			playbackUrl = this.Connection_URL + ":" + this.Rtsp_Port + "/" + 
					"ch" +getTwoDigitDecimal(channelId)+"/1/"+
					dateToString(pickedTime)+"-"+dateToString(endTime)+
					".3gp";
		}
		
		Log.d(TAG,"playbackUrl: " + playbackUrl);
		
		return playbackUrl;
	}

	private Calendar getRecordEndTime(Calendar pickedTime) {
		Calendar endTime = Calendar.getInstance();		
		// Copying the time keeps the caller's Calendar unchanged by the add that follows.
		endTime.setTimeInMillis(pickedTime.getTimeInMillis());
		// For example, a start of 10:58:30 gives an end of 11:02:30, and Calendar carries the
		// overflow into the hour and day.
		endTime.add(Calendar.MINUTE, RECORD_BUFFER_LENGTH);
		return endTime;
	}
	
	private String dateToString(Calendar pickedTime) {
		String formedDateString = "";
		// The year is appended unpadded, while every later field is padded to two digits.
		formedDateString += pickedTime.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January (0) becomes "01".
		formedDateString += getTwoDigitDecimal((pickedTime.get(Calendar.MONTH) + 1));
		formedDateString += getTwoDigitDecimal(pickedTime.get(Calendar.DAY_OF_MONTH));
		formedDateString += getTwoDigitDecimal(pickedTime.get(Calendar.HOUR_OF_DAY));
		formedDateString += getTwoDigitDecimal(pickedTime.get(Calendar.MINUTE));
		formedDateString += getTwoDigitDecimal(pickedTime.get(Calendar.SECOND));
		
		return formedDateString;
	}
	
	private String getTwoDigitDecimal(int decimalValue) {
		// Pads to at least two digits: 7 becomes "07", while 123 stays "123".
		DecimalFormat twoDigitFormat = new DecimalFormat("00");
		
		return twoDigitFormat.format(decimalValue);
	}
	
	public boolean parseXML(){
		boolean result = true;
		XML_Content = parser.getXmlFromUrl(Device_URL);
		doc = parser.getDomElement(XML_Content);
		// check for null data
		if(doc != null)
		{			
			NodeList nl = doc.getElementsByTagName(KEY_CH_INFO);
			// chanCount reflects only the latest parse, but menuItems is appended to and never
			// cleared, so a second call adds entries after the first set.
			chanCount = nl.getLength();
		    // looping through all channel info nodes
		    for (int i = 0; i < nl.getLength(); i++) {
		    	// creating new HashMap
		        map = new HashMap<String, String>();
		        Element e = (Element) nl.item(i);
		        // adding each child node to HashMap key => value
		        map.put(KEY_ID, parser.getValue(e, KEY_ID) );
		        map.put(KEY_TYPE, parser.getValue(e, KEY_TYPE));
		        map.put(STREAM_NUM, parser.getValue(e, STREAM_NUM));
		        // The two URI entries come from the indexed getValue overload with 1 and 2, and
		        // getRtspURL(id, bigSize) picks between them.
		        map.put(KEY_URI1, parser.getValue(e, KEY_URI,1));
		        map.put(KEY_URI2, parser.getValue(e, KEY_URI,2));
		        map.put(KEY_PTZ, parser.getValue(e, KEY_PTZ));
		        		       
		        // adding HashList to ArrayList
		        menuItems.add(map);
		    }
		}else{
			// A null document returns false and leaves chanCount and menuItems as they were.
			result = false;
		}
		return result;
	}
	
	//check this ip address is available or not
	public boolean isAddressAvailable(){
		boolean result = false;
		
		try {
			URL url = new URL(this.Device_URL);
			// URLs that are not plain http are never probed, and the result stays false.
			if(URLUtil.isHttpUrl(this.Device_URL)){
				
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestProperty("User-agent", "IE/6.0");
				// Connect gives up after 1 second, and reads wait up to 30 seconds for the
				// response code.
				urlc.setConnectTimeout(1000);
				urlc.setReadTimeout(30000);
				urlc.connect();
				
				// Only exactly 200 counts as available; redirects and other statuses do not.
				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					
					result = true;
				} else { 
					result = false;
				}
				
			}
		} catch (MalformedURLException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			// Exceptions are logged and fall through with result still false.
			e.printStackTrace();
		}
		return result;
	}
}
