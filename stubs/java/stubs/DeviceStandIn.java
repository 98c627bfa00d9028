package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the network video recorder and the IP camera that the app talks to, on loopback:
 * the recorder's /device_info.xml and /ptz.cgi, the camera's /cgi-bin/admin/param.cgi with Basic
 * auth, and RTSP ports that accept and close connections (the base port and the five after it,
 * one for each of the camera's stream ports). It streams no video.
 *
 * Run: java stubs/java/stubs/DeviceStandIn.java HTTP_PORT RTSP_PORT CHANNELS USER PASSWORD CODEC1 CODEC2 CODEC3
 */
public class DeviceStandIn {
	// These agree with the string resources codecPrefix, url_codec and url_rtsp_port.
	static final String CODEC_PREFIX = "codec=";
	static final String CODEC_GROUP = "group=codec";
	static final String RTSP_GROUP = "group=rtsp";
	/** Keys of the camera's RTSP ports, in the index order of MessoaTable's RTSP_URL_* constants. */
	static final String[] RTSP_KEYS = { "RTSP_MJPEG_1", "RTSP_MPEG4_1", "RTSP_MPEG4_2", "RTSP_MJPEG_3",
			"RTSP_H264_2", "RTSP_H264_1" };

	private final int channels;
	private final String user, password;
	private final String[] codecs;
	private final int rtspPort;
	private final HttpServer http;
	private final List<ServerSocket> rtsp = new ArrayList<>();
	/** The queries of the PTZ commands received with the right key, in order. */
	public final List<String> ptzCommands = Collections.synchronizedList(new ArrayList<String>());

	public DeviceStandIn(int httpPort, int rtspPort, int channels, String user, String password, String... codecs)
			throws IOException {
		this.channels = channels;
		this.user = user;
		this.password = password;
		this.codecs = codecs;
		this.rtspPort = rtspPort;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		for (int i = 0; i < RTSP_KEYS.length; i++) {
			final ServerSocket server = new ServerSocket(rtspPort + i, 50, loopback);
			rtsp.add(server);
			Thread accept = new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
					} catch (IOException e) {
					}
				}
			});
			accept.setDaemon(true);
			accept.start();
		}
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
		// A context matches every path that begins with its own; only the file itself is served.
		http.createContext("/device_info.xml", ex -> reply(ex, ex.getRequestURI().getPath().equals("/device_info.xml") ? 200 : 404,
				deviceInfo()));
		http.createContext("/ptz.cgi", this::ptz);
		http.createContext("/cgi-bin/admin/param.cgi", this::param);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getRtspPort() {
		return rtspPort;
	}

	public void stop() throws IOException {
		http.stop(0);
		for (ServerSocket s : rtsp)
			s.close();
	}

	private String deviceInfo() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DEVICE_INFO>\n")
				.append("<AS_DEVICE_IDENTIFICATION><MODEL_NAME>NVR").append(channels).append("</MODEL_NAME>")
				.append("<FW_VERSION>1.0</FW_VERSION><PRODUCT_CODE>1</PRODUCT_CODE><MODEL_CODE>1</MODEL_CODE>")
				.append("<TOTAL_CHANNEL>").append(channels).append("</TOTAL_CHANNEL></AS_DEVICE_IDENTIFICATION>\n");
		for (int ch = 0; ch < channels; ch++) {
			String nn = String.format("%02d", ch);
			xml.append("<CH_INFO><ID>").append(ch).append("</ID><TYPE>CAMERA</TYPE><STREAM_NUM>2</STREAM_NUM>")
					.append("<URI>ch").append(nn).append("/0</URI><URI>ch").append(nn).append("/1</URI>")
					.append("<PTZ>1</PTZ></CH_INFO>\n");
		}
		return xml.append("</DEVICE_INFO>\n").toString();
	}

	private void ptz(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if (query == null || !query.contains("key=" + md5(user + ":" + password + ":ptz.cgi") + "&")) {
			reply(ex, 401, "Unauthorized\n");
			return;
		}
		ptzCommands.add(query);
		reply(ex, 200, "OK\n");
	}

	private void param(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		String query = String.valueOf(ex.getRequestURI().getRawQuery());
		if (!expected.equals(auth)) {
			reply(ex, 401, "Unauthorized\n");
		} else if (query.contains(CODEC_GROUP)) {
			reply(ex, 200, CODEC_PREFIX + String.join("@", codecs) + "\n");
		} else if (query.contains(RTSP_GROUP)) {
			StringBuilder lines = new StringBuilder();
			for (int i = 0; i < RTSP_KEYS.length; i++)
				lines.append(RTSP_KEYS[i]).append('=').append(rtspPort + i).append('\n');
			reply(ex, 200, lines.append("RTSP_PORTS=").append(RTSP_KEYS.length).append('\n').toString());
		} else {
			reply(ex, 404, "Not Found\n");
		}
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String md5(String s) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 8) {
			System.err.println("usage: DeviceStandIn HTTP_PORT RTSP_PORT CHANNELS USER PASSWORD CODEC1 CODEC2 CODEC3");
			System.exit(2);
		}
		new DeviceStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3],
				args[4], args[5], args[6], args[7]);
		System.out.println("device stand-in: http on " + args[0] + ", rtsp on " + args[1] + " to "
				+ (Integer.parseInt(args[1]) + RTSP_KEYS.length - 1));
	}
}
