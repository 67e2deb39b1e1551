package javax.wireless.messaging;

/** Stand-in for the phone's messaging API (README): a message to an address. */
public interface Message {
    /**
     * Unlike the messaging API's Message, there is no getTimestamp.
     */
    void setAddress(String address);

    String getAddress();
}
