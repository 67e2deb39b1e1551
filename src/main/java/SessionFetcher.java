/*
 * Requests a path over HTTP on a thread that the constructor starts, then looks for userId and key
 * values in a redirect's Location header and stores them in GameData. Both values start at "1"; if
 * either is still "1" or null after a redirect, or the request throws, a second attempt is made,
 * and a usable pair sets the session's disposed flag.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SessionFetcher implements Runnable {
	private GameSession session;
	private String path = "";
	private String host = "";
	private Thread worker = null;
	private byte retryCount = 1;

	public SessionFetcher(GameSession session, String host, String path) {
		this.session = session;
		this.host = host;
		this.path = path;
		this.retryCount = 1;
		if (this.worker == null) {
			this.worker = new Thread(this);
		}

		GameData.clientTypeA = "1";
		GameData.clientTypeB = "1";
		this.worker.start();
	}

	public final void run() {
		// retryCount is read on each pass, so raising it to 2 inside the loop adds exactly one
		// more attempt; a response that is not a redirect ends the run after one pass.
		for (byte attempt = 0; attempt < this.retryCount; ++attempt) {
			HttpConnection connection = null;

			try {
				// In mode 0 the request goes to a fixed host and port with the real host in
				// X-Online-Host; otherwise the host is part of the URL itself.
				if (GameData.mode == 0) {
					connection = (HttpConnection) Connector.open((new StringBuffer()).append(GameData.urlPrefix).append("10.0.0.172:80").append(this.path).toString(), 3);
					connection.setRequestProperty("X-Online-Host", this.host);
					connection.setRequestProperty("Accept", "*/*");
				} else {
					connection = (HttpConnection) Connector.open((new StringBuffer()).append(GameData.urlPrefix).append(this.host).append(this.path).toString(), 3);
				}

				connection.setRequestMethod("GET");
				int responseCode;
				String headerField;
				if ((responseCode = connection.getResponseCode()) == 302 || responseCode == 301 || responseCode == 300) {
					if ((headerField = connection.getHeaderField("location")) == null) {
						headerField = connection.getHeaderField("Location");
					}

					// A header ending in userId=42&key=ab&cpId=9 yields "42" and "ab"; all three
					// markers must be present.
					if (headerField != null && headerField.indexOf("userId=") != -1) {
						int userIdIdx = headerField.indexOf("userId=");
						int keyIdx = headerField.indexOf("&key=");
						int cpIdIdx = headerField.indexOf("&cpId=");
						if (userIdIdx != -1 && keyIdx != -1 && cpIdIdx != -1) {
							GameData.clientTypeA = headerField.substring(userIdIdx + 7, keyIdx);
							GameData.clientTypeB = headerField.substring(keyIdx + 5, cpIdIdx);
						}
					}

					if (!(GameData.clientTypeA != null && !GameData.clientTypeA.equals("1")) || !(GameData.clientTypeB != null && !GameData.clientTypeB.equals("1"))) {
						this.retryCount = 2;
					} else {
						this.session.disposed = true;
					}
				}
			} catch (Exception e) {
				this.retryCount = 2;
			} finally {

				try {
					if (connection != null) {
						connection.close();
					}
				} catch (IOException e) {
				}

			}
		}
	}
}
