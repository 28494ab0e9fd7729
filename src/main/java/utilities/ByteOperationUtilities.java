package utilities;

/**
 * Byte helpers for the serial links.
 */
public class ByteOperationUtilities {

	/**
	 * Two hex digits a byte, e.g. "hi" gives "6869".
	 */
	public String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

}
