/*
 * Sends a text message by SMS through the Wireless Messaging API and reports the outcome as a
 * byte. The codes are 0 for sent, 1 for a security refusal, 2 for an I/O error and -1 for any
 * other exception.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
	private byte resultOk;

	private byte resultSecurityError;

	private byte resultIoError;

	private byte resultUnknownError;

	public SmsSender() {
		resultOk = 0;
		resultSecurityError = 1;
		resultIoError = 2;
		resultUnknownError = -1;
	}

	public final byte sendSms(String address, String message, int count) {
		MessageConnection connection = null;
		try {
			String url;
			connection = (MessageConnection)Connector.open(url = (new StringBuffer("sms://")).append(address).toString());
			int retryCount = 0;
			// Sends count separate messages over one connection. A count of 0 or less sends none
			// but still returns success, and a failure partway stops the loop after the earlier
			// messages have gone.
			for (; retryCount < count; retryCount++) {
				TextMessage textMessage;
				((Message)(textMessage = (TextMessage)connection
						.newMessage("text")))
						.setAddress(url);
				textMessage.setPayloadText(message);
				connection.send(textMessage);
			}
			return resultOk;
		} catch (SecurityException securityException) {
			return resultSecurityError;
		} catch (InterruptedIOException interruptedIOException) {
			return resultIoError;
		} catch (IOException ioException) {
			return resultIoError;
		} catch (Exception exception) {
			return resultUnknownError;
		} finally {
			// The connection is closed on every path, including the returns inside the catch
			// blocks.
			try {
				if (connection != null)
					((Connection)connection).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
