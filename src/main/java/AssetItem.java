/**
 * Item asset with position, kind codes, title and raw bytes, from which setData derives payload.
 */
public final class AssetItem extends Asset {
	public short posX;

	public short posY;

	private byte[] data;

	public byte kind;

	public byte subKind;

	public String title;

	public byte[] payload;

	public AssetItem() {
		data = null;
		kind = 3;
		payload = null;
		subKind = 0;
		group = 12;
	}

	public final void setData(byte[] rawData) {
		data = rawData;
		payload = null;
		if (data != null)
			if (data[0] <= 4) {
				payload = new byte[1];
				payload[0] = data[0];
			} else
				payload = data;
	}

	public final void clearData() {
		payload = null;
		data = null;
	}
}
