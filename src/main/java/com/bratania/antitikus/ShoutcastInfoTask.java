/*
 * Fetches a stream server's status page in the background. doInBackground derives the page URL
 * from the stream URI, reads the whole body and parses it. onPostExecute runs on the main thread
 * and routes the result, or its absence, to the callback.
 */
package com.bratania.antitikus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a Shoutcast server's status page /7.html for a stream URI and hands the parsed
 * ShoutcastInfo to a ShoutcastInfoCallback.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	/** Shoutcast answers a non-browser agent with the stream instead of the page. */
	private static final String USER_AGENT = "Mozilla/5.0";
	private static final int TIMEOUT_MILLIS = 5000;
	
	private final ShoutcastInfoCallback callback;

	public ShoutcastInfoTask(ShoutcastInfoCallback callback) {
		this.callback = callback;
	}

	/** The parsed page, or null when it could not be fetched or parsed. */
	@Override
	protected ShoutcastInfo doInBackground(String... params) {
		HttpURLConnection connection = null;
		
		try {
			URL stream = new URL(params[0]);
			int port = (stream.getPort() < 0) ? 80 : stream.getPort();
			URL page = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");
			
			connection = (HttpURLConnection) page.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			
			// The body is decoded as UTF-8 and gathered in 1024-char reads until the stream ends.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			
			try {
				char[] buffer = new char[1024];
				int count;
				
				while((count = reader.read(buffer)) != -1) {
					body.append(buffer, 0, count);
				}
			}
			finally {
				reader.close();
			}
			
			// The whole body goes to parse, which strips the tags itself.
			return ShoutcastInfo.parse(body.toString());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (RuntimeException e) {
			// Bad page contents, or a URI that is not http.
			e.printStackTrace();
		}
		finally {
			// Runs on success and failure alike, so the connection is always released.
			if(connection != null) {
				connection.disconnect();
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if(info != null) {
			callback.onShoutcastInfo(info);
		}
		else {
			callback.onError();
		}
	}
}
