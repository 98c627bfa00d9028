/*
 * Queries a camera over HTTP with Basic authentication to learn each stream's codec and its RTSP
 * ports, then builds RTSP URLs for up to three streams. The input array uses the same layout as
 * the device records: name at 0, host at 3, HTTP port at 4, user at 6, stream name at 8 and
 * password at 9. init must succeed before getPath, getCodecType or isRtspPathWell give meaningful
 * results. It runs the codec query, then the port query, and builds paths only when both return a
 * response.
 */
package com.veltazo.model;

import selvetix.android.R;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MessoaTable {
	public final static String TAG = "VS/MessoaTable"; 
	/**
	 * In these templates, port[n] is the index into rtspPorts that initRTSPPATH uses for each
	 * codec and stream combination.
	 */
	public final static String RTSP_URL_H264_1 =    "rtsp://host:port[5]/h264";
	public final static String RTSP_URL_H264_2 =    "rtsp://host:port[4]/h264";
	public final static String RTSP_URL_MPEG4_1 =   "rtsp://host:port[1]/mpeg4";
	public final static String RTSP_URL_MPEG4_2 =   "rtsp://host:port[2]/mpeg4";
	public final static String RTSP_URL_MJPEG_1 =   "rtsp://host:port[0]/mjpeg";
	public final static String RTSP_URL_MJPEG_3 =   "rtsp://host:port[3]/mjpeg";
	private final int H264_ID = 0;
	private final int MPEG4_ID = 1;
	private final int MJPEG_ID = 2;
	private String name;
	private String brand;
	private String model;
	private String host;
	private int httpPort;
	/**
	 * The six RTSP ports stay -1 until initRTSPPort fills them from the camera's response.
	 */
	private int[] rtspPorts = {-1,-1,-1,-1,-1,-1};
	private String user;
	private String stream;
	private String password;
	private String[] codecTypes;
	/**
	 * Index 0 is the primary stream, 1 the secondary and 2 the third; an entry stays null when its
	 * codec matches no branch.
	 */
	private String[] rtspPaths = new String[3];
	private Context context;
	
	public MessoaTable(Context ctx, String[] infos){
		this.context = ctx;
		this.name = infos[0];
		this.brand = infos[1];
		this.model = infos[2];//it will not be used
		this.host = infos[3];
		// A non-numeric port string throws NumberFormatException out of the constructor.
		this.httpPort = Integer.parseInt(infos[4]);
		this.user = infos[6];
		this.stream = infos[8];
		this.password = infos[9];
	}
	
	public boolean init(){
		// Because && short-circuits, the port query is skipped entirely when the codec query
		// fails.
		if(initCodec() && initRTSPPort()){
			initRTSPPATH();
			return true;
		}else
			return false;
	}
	
	/**
	 * Stream names other than the three listed return true. A null path, including any path before
	 * init has run, counts as not usable.
	 */
	public boolean isRtspPathWell(){
		if(this.stream.equals("Primary"))
			return rtspPaths[0] != null && !rtspPaths[0].equals("");
		else if(this.stream.equals("Secondary"))
			return rtspPaths[1] != null && !rtspPaths[1].equals("");
		else if(this.stream.equals("Third"))
			return rtspPaths[2] != null && !rtspPaths[2].equals("");
		else
			return true;
	}
	
	private boolean initCodec(){
		String url = getURL(context.getString(R.string.url_codec)); 
		String response = getResponse(url, user, password);
		
		if(response != null){
			// Strips the resource-defined prefix, splits on '@', then cuts off any parenthesized
			// suffix; for example, a value like "H264(x)" becomes "H264".
			codecTypes = response.substring(context.getString(R.string.codecPrefix).length()).split("@"); 
			for(int i = 0 ; i < codecTypes.length ; i++){
				if(codecTypes[i].contains("(") && codecTypes[i].contains(")"))
					codecTypes[i] = codecTypes[i].substring(0,codecTypes[i].indexOf('('));
			}
				return true;
		}else
			return false;
	}
	
	private boolean initRTSPPort(){
		String url = getURL(context.getString(R.string.url_rtsp_port));
		String response = getResponse(url, user, password);
	  
		if(response != null){
			// Each piece after the first split must start with the port digits followed by "RTSP";
			// for example, "554RTSP..." yields 554. Fewer than seven pieces throws an exception.
			String[] portString = response.split("=");
			for(int i = 0 ; i < 6 ; i++){
				rtspPorts[i] = Integer.parseInt((portString[i+1].substring(0,portString[i+1].indexOf("RTSP"))));
			}
			return true;
		}else
			return false;
	}
	
	private void initRTSPPATH(){
		// Needs at least three codec entries. The primary stream accepts H264, MPEG4 or MJPEG.
		if(codecTypes[0].equals("OFF")){
			rtspPaths[0] = "";
		}else if(codecTypes[0].equals("H264")){
			rtspPaths[0] = "rtsp://" + this.host + ":" + this.rtspPorts[5] + "/h264";
		}else if(codecTypes[0].equals("MPEG4")){
			rtspPaths[0] = "rtsp://" + this.host + ":" + this.rtspPorts[1] + "/mpeg4";
		}else if(codecTypes[0].equals("MJPEG")){
			rtspPaths[0] = "rtsp://" + this.host + ":" + this.rtspPorts[0] + "/mjpeg";
		}
		// The secondary stream accepts only H264 or MPEG4, and the third accepts only MJPEG; any
		// other value leaves that path null.
		if(codecTypes[1].equals("OFF")){
			rtspPaths[1] = "";
		}else if(codecTypes[1].equals("H264")){
			rtspPaths[1] = "rtsp://" + this.host + ":" + this.rtspPorts[4] + "/h264";
		}else if(codecTypes[1].equals("MPEG4")){
			rtspPaths[1] = "rtsp://" + this.host + ":" + this.rtspPorts[2] + "/mpeg4";
		}
		if(codecTypes[2].equals("OFF")){
			rtspPaths[2] = "";
		}else if(codecTypes[2].equals("MJPEG")){
			rtspPaths[2] = "rtsp://" + this.host + ":" + this.rtspPorts[3] + "/mjpeg";
		}
	}
	
	// 0 = primary stream; 1 = second stream; 2 = third stream
	public String getPath(int index){
		return rtspPaths[index];
	}
	
	private String getResponse(String url, String user, String password){
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		String line = null;
		
		final String usrPw = user + ":" + password;
	    
		try {
			URL mURL = new URL(url);
			HttpURLConnection con = (HttpURLConnection) mURL.openConnection();
			// The HTTP method name comes from a string resource rather than a literal.
			con.setRequestMethod(context.getString(R.string.get));
			
			// The header carries the Base64 of "user:password" encoded as UTF-8. NO_WRAP keeps
			// line breaks out of the header value.
			String basicAuth = "Basic " + Base64.encodeToString(usrPw.getBytes("UTF-8"), Base64.NO_WRAP);
			
			con.setRequestProperty("Authorization", basicAuth);
			// Only the connect timeout is set, at 2 seconds, so reads fall back to the
			// connection's default timeout.
			con.setConnectTimeout(2000);
			
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
		    // Lines are joined without separators, so the response parsers see a single line.
		    while ((line = in.readLine()) != null) {
		    	sb.append(line);
		    }
		    in.close();
		    con.disconnect();
		    
		    return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, whether a bad URL, an I/O error or an HTTP error status, returns null,
			// which the init steps treat as failure.
			return null;
		}
			
    }
    private String getURL(String url){
    	StringBuilder sb = new StringBuilder();
    	// The scheme comes from a resource, followed by host:httpPort and the resource path.
    	sb.append(context.getString(R.string.http)).append(host)
    	.append(":").append(httpPort).append(url);
    	return sb.toString();
    }

    // 0 = H264; 1 = MPEG4; 2 = MJPEG
	public int getCodecType(int codecIndex) {
		// Any other value, including "OFF", maps to -1.
		return  (codecTypes[codecIndex].equals("H264"))? H264_ID:
				(codecTypes[codecIndex].equals("MPEG4"))? MPEG4_ID:
				(codecTypes[codecIndex].equals("MJPEG"))? MJPEG_ID:
				-1;
	}
	
}
