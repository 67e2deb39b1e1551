/**
 * One chat line: its kind (7 is an NPC's speech, sent by NpcActor), channel, sender and text.
 */
public final class ChatMessage {
	/**
	 * kind and sender have no setter and are set directly.
	 */
	public byte kind;
	public int channel;
	public String sender;
	public String text;

	public final void setChannel(int channel) {
		this.channel = channel;
	}

	public final void setText(String text) {
		this.text = text;
	}
}
