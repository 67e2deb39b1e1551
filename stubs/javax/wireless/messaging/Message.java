package javax.wireless.messaging;

/** Stand-in for the phone's messaging API (not served by any registry): a message to an address. */
public interface Message {
    void setAddress(String address);

    String getAddress();
}
