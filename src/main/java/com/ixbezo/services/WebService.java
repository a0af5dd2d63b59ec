/*
 * Sends HTTP POST requests to the app's server: image uploads, purchase reports and push
 * registration ids. Every request goes through open, which builds the URL from server() plus a
 * path and adds the WebView's cookies. Errors are printed and swallowed, so callers learn of
 * success only through the upload callback.
 */
package com.ixbezo.services;

import android.webkit.CookieManager;

import com.ixbezo.interfaces.PostProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's client of its server. Requests carry the cookies that the WebView holds for the
 * server, so they act for the user whom the pages signed in.
 */
public class WebService {

	/**
	 * Created lazily by the synchronized getInstance and shared by the whole process.
	 */
	private static WebService instance;

	public static synchronized WebService getInstance() {
		if (instance == null) {
			instance = new WebService();
		}
		return instance;
	}

	/** The server's address: the system property ixbezo.server, else the server on this machine. */
	public static String server() {
		// Read on every call, so a test can point requests elsewhere by setting the property. The
		// path is appended with no separator, so the address must end in a slash.
		return System.getProperty("ixbezo.server", "http://localhost:8080/");
	}

	/** Posts the image on the caller's thread, then runs done once the server has it. */
	public void uploadImage(File image, PostProcessor done) {
		try {
			HttpURLConnection con = open("upload", "application/octet-stream");
			InputStream in = new FileInputStream(image);
			OutputStream out = con.getOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			// Any other status, or an IOException, ends without calling done.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				done.process();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Posts a purchase's signature and data to the server, off the caller's thread. */
	public void sendPaymentResult(final String signature, final String purchaseData) {
		// A fresh thread per call; its outcome is only printed, never reported back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				post("payment", "signature=" + encode(signature) + "&data=" + encode(purchaseData));
			}
		}).start();
	}

	/** Hands the device's push registration id to the server, on the caller's thread. */
	public void sendRegistrationId(String registrationId) {
		post("device", "regId=" + encode(registrationId));
	}

	private void post(String path, String form) {
		try {
			HttpURLConnection con = open(path, "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// Turning a non-200 status into an exception sends it to the same catch, so it is
			// printed like a network failure.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(path + ": HTTP " + con.getResponseCode());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private HttpURLConnection open(String path, String contentType) throws IOException {
		String server = server();
		HttpURLConnection con = (HttpURLConnection) new URL(server + path).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", contentType);
		// Looked up for the base address; with no cookie stored the request goes without a Cookie
		// header.
		String cookies = CookieManager.getInstance().getCookie(server);
		if (cookies != null) {
			con.setRequestProperty("Cookie", cookies);
		}
		return con;
	}

	private static String encode(String value) {
		try {
			// Null is sent as an empty value. UTF-8 is a charset every Java platform must support,
			// so the catch is not expected to run.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
