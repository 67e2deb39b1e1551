package javax.wireless.messaging;

/** Stand-in for the phone's messaging API: a text message. */
public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
