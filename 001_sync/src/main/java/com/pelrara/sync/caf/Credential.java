package com.pelrara.sync.caf;

import java.io.Serializable;

/**
 * The credential class contains methods to manage a user name, encoded
 * password, unique ID and device (these are all text "strings"). The passwords are stored
 * in an encoded form so if you need the raw password, you must call the getPassword() method.
 * 
 */
public final class Credential extends AuthToken implements Cloneable, Serializable {
	/**
	 * Prefix for all password encoded by this class
	 * 
	 */
	private static final String ENCODED_PREFIX = "{ENCODED}";

	/**
	 * Second version of the prefix for all password encoded by this class
	 * 
	 */
	private static final String ENCODED2_PREFIX = "{ENCODED2}";

	private String _Username;
	private String _Password;
	private String _UniqueId;
	private String _Device;
	private int _mode = 0;
	private static boolean _useOld = true;

	public static void setVersion(boolean useOld) {
		_useOld = useOld;
	}

	public Credential() {
		this(null, null, null, null);
	}

	public Credential(String Username, String Password) {
		this(Username, Password, null, null, TYPE_LEVEL_2);
	}

	public Credential(String Username, String Password, String UniqueId) {
		this(Username, Password, UniqueId, null, TYPE_LEVEL_1);
	}

	public Credential(String Username, String Password, String UniqueId, String Device) {
		this(Username, Password, UniqueId, Device, TYPE_LEVEL_1);
	}

	public Credential(String Username, String Password, String UniqueId, String Device, int type) {
		_mode = type;
		_Username = Username;
		_Password = encryptV2(Password, _mode);
		_UniqueId = UniqueId;
		_Device = Device;
	}

	public void copy(Credential cred) {
		super.copy(cred);
		// Copies from this into cred; the password goes over in encoded form so it is not encoded
		// a second time.
		cred.setRawCredentials(this.getUsername(), this.getEncodedPassword(), this.getUniqueId(), this.getDevice(), _mode);
	}

	public static final int TYPE_LEVEL_1 = 12;
	public static final int TYPE_LEVEL_2 = 39;
	public static final int TYPE_LEVEL_3 = 58;
	public static final int TYPE_LEVEL_4 = 37;
	private static final long serialVersionUID = 2365166088393778152L;

	// Key table, one row per mode (placeholder bytes)
	private static final byte[][] key = new byte[65][65];

	/**
	 * decryptV1() - Decodes (decrypts) a password. The password be in the form of "{ENCODED}21683924". This is just a
	 * basic encryption scheme that performs XOR operations on the password to and from the pattern that is stored in
	 * the key variable.
	 * 
	 * @param text
	 *            Encoded password passed in
	 * @return Returns the plain password
	 */

	private static String decryptV1(String text, int mode) {
		if (text == null) {
			return null;
		}
		if (!text.startsWith(ENCODED_PREFIX)) {
			return text;
		}

		// Each plain byte is two hex digits after the prefix, e.g. "{ENCODED}4a1f" gives 2 bytes;
		// an odd digit count makes substring throw, and a non-hex pair throws
		// NumberFormatException.
		byte[] dec = new byte[(text.length() - ENCODED_PREFIX.length()) / 2];
		for (int i = ENCODED_PREFIX.length(), j = 0; i < text.length(); i += 2, j++) {
			int part = Integer.parseInt(text.substring(i, i + 2), 16);
			// ~(a & b) & (a | b) equals a ^ b, so this undoes the XOR in encryptV1; V1 reads key
			// row mode itself, while V2 reads row mode - 1.
			dec[j] = (byte)(~(part & key[mode][j]) & (part | key[mode][j]) & 0xFF);

		}
		return new String(dec);
	}

	private static String decryptV2(String text, int mode) {
		if (text == null) {
			return null;
		}
		if (text.startsWith(ENCODED_PREFIX)) {
			return decryptV1(text, mode);
		}
		if (!text.startsWith(ENCODED2_PREFIX)) {
			return text;
		}

		byte[] dec = new byte[(text.length() - ENCODED2_PREFIX.length()) / 2];
		byte KeyV2 = key[mode - 1][0];
		for (int i = ENCODED2_PREFIX.length(), j = 0; i < text.length(); i += 2, j++) {
			int part = Integer.parseInt(text.substring(i, i + 2), 16);
			dec[j] = (byte)((part ^ KeyV2) & 0xFF); // parts ^ KeyV2 should give decoded string
			// Chaining uses the decoded but still biased byte, matching encryptV2, so the bias
			// must come off only after this loop.
			KeyV2 = dec[j]; // KeyV2 is now the previous dec byte in buffer


		}
		// Both branches subtract the same amount and byte arithmetic wraps modulo 256, e.g.
		// position 90 removes (byte)270 = 14.
		for (int i = 0; i < dec.length; i++) {
			// Remove the position-dependent bias from each byte
			if ((byte)(dec[i] - i * 3) < 0) {
				dec[i] -= 0 + (byte)(i * 3); // Allow us to wrap around to FF

			} else {
				dec[i] -= (byte)(i * 3);

			}

		}
		return new String(dec);
	}

	/**
	 * encryptV1() - Encodes (encrypts) a password. This is just a basic encryption scheme that performs XOR operations
	 * on the password to and from the pattern that is stored in the key variable and returns the final encrypted
	 * password
	 * 
	 * @param text
	 *            Plain password passed in
	 * @return Returns the encoded password in the form of "{ENCODED}21683924"
	 */

	private static String encryptV1(String text, int mode) {
		if (text == null) {
			return null;
		}
		if (text.startsWith(ENCODED_PREFIX)) {
			return text;
		}

		// getBytes and new String use the platform default charset, so decoding must run under the
		// same charset as encoding.
		byte[] src = text.getBytes();
		// Key rows hold 65 bytes, so V1 encodes at most 64; longer input yields this text, which
		// the caller then stores as the password.
		if (src.length > 64) {
			return "error: password too long!";
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append(ENCODED_PREFIX);
		for (int i = 0; i < src.length; i++) {
			int temp = (~(src[i] & key[mode][i]) & (src[i] | key[mode][i])) & 0xFF;
			if (temp <= 0xF) {
				// In Java, "3" is not "03", so we need to add padding
				buffer.append('0');
				buffer.append(Integer.toHexString(temp));

			} else {
				buffer.append(Integer.toHexString(temp));

			}

		}
		return buffer.toString();
	}

	private static String encryptV2(String text, int mode) {
		String plainText = text;
		if (text == null) {
			return null;
		}
		// _useOld is static, so setVersion switches the format for every instance; decryptV2 still
		// reads V1 output.
		if (_useOld) {
			return encryptV1(text, mode);
		}

		// V1 text is decoded and re-encoded as V2, while V2 text is returned unchanged.
		if (text.startsWith(ENCODED_PREFIX)) {
			plainText = decryptV1(text, mode);
		}
		if (text.startsWith(ENCODED2_PREFIX)) {
			return text;
		}

		byte[] src = plainText.getBytes();
		StringBuilder buffer = new StringBuilder();
		buffer.append(ENCODED2_PREFIX);
		// Valid modes here are 1 to key.length, since row mode - 1 is read; UnknownError is an
		// Error, not an Exception.
		if (mode < 1) {
			throw new UnknownError("Invalid mode for encryption.");
		} else if (mode > key.length) {
			throw new UnknownError("Invalid mode for encryption.");

		} else {
			byte KeyV2 = key[mode - 1][0];
			for (int i = 0; i < src.length; i++) {
				// Add a position-dependent bias to each byte
				if (src[i] + i * 3 > 0xFF) {
					src[i] += (byte)(i * 3) - 0; // Allow us to wrap around to beginning of number space

				} else {
					src[i] += (byte)(i * 3);

				}

			}
			// Each output byte is XORed with the previous biased byte, starting from the first
			// byte of row mode - 1, so changing one input byte also changes the next output byte.
			for (int i = 0; i < src.length; i++) {
				int temp = (src[i] ^ KeyV2) & 0xFF; // src[i] ^ KeyV2 = encoded string
				KeyV2 = src[i]; // KeyV2 is now the previous src byte
				if (temp <= 0xF) {
					// In Java, "3" is not "03", so we need to add padding
					buffer.append('0');
					buffer.append(Integer.toHexString(temp));

				} else {
					buffer.append(Integer.toHexString(temp));

				}

			}
			return buffer.toString();

		}

	}

	public String getDevice() {
		return _Device;
	}

	/**
	 * getEncodedPassword() - Returns the encoded password, encoding the stored password if needed.
	 * 
	 * @return The encoded password is being returned
	 */

	public String getEncodedPassword() {
		// Encodes on each call without storing the result, so a V1 password stays V1 in _Password.
		return encryptV2(_Password, _mode);
	}

	/**
	 * getPassword() - Returns the plain password. This will decode the encoded password and return it.
	 * 
	 * @return The plain password is being returned
	 */

	public String getPassword() {
		return decryptV2(_Password, _mode);
	}

	/**
	 * getUniqueId() - Returns the unique ID. This is just a get method for the private variable.
	 * 
	 * @return The unique ID is being returned.
	 */

	public String getUniqueId() {
		return _UniqueId;
	}

	/**
	 * getUsername() - Returns the username. This is just a get method for the private variable.
	 * 
	 * @return The username is being returned.
	 */

	public String getUsername() {
		return _Username;
	}

	/**
	 * setUsername() - sets the username only.
	 * 
	 * @param username
	 *            The username to be saved
	 */
	public void setUsername(String username) {
		_Username = username;
	}

	/**
	 * setCredentials() - Basic accessor method for the private variables. This sets the private _Username and encoded
	 * version is saved for the _Password variable.
	 * 
	 * @param Username
	 *            The username is passed in to be saved
	 * @param Password
	 *            Password to be encoded using the encode method
	 */

	public void setCredentials(String Username, String Password) {
		_mode = TYPE_LEVEL_2;
		_Username = Username;
		_Password = encryptV2(Password, _mode);

	}

	/**
	 * setCredentials() - Basic accessor method for the private variables. This sets the private _Password to the
	 * encoded version of the password passed in. The plain password can be accessed in the getPassword() function.
	 * 
	 * @param Username
	 *            The username is passed in to be saved
	 * @param Password
	 *            Password to be encoded using the encode method
	 * @param UniqueId
	 *            Unique ID to be passed in
	 * @param Device
	 *            Device to be passed in
	 */

	public void setCredentials(String Username, String Password, String UniqueId, String Device) {
		_mode = TYPE_LEVEL_1;
		_Username = Username;
		_Password = encryptV2(Password, _mode);
		_UniqueId = UniqueId;
		_Device = Device;

	}

	public void setDevice(String Device) {
		_Device = Device;
	}

	/**
	 * toString() - Override the toString() method so when you perform a print statement it will be formated correctly
	 * 
	 * 
	 * @return A formatted string of all of the private variables
	 */
	@Override
	public String toString() {

		// The password is masked and never printed.
		return "Credential-> " + "User: " + this.getUsername() + " " + "Password: ---- " + "UniqueId: " + this.getUniqueId()
				+ " " + "Device: " + this.getDevice();

	}

	/**
	 * The password is stored as given; it must already be encoded for mode, or be plain text
	 * without either prefix.
	 */
	public void setRawCredentials(String Username, String Password, String UniqueId, String Device, int mode){
		_mode = mode;
		_Username = Username;
		_Password = Password;
		_UniqueId = UniqueId;
		_Device = Device;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Credential) {
			Credential cred = (Credential) obj;
			// Passwords are compared decoded, so the same password in V1 and V2 form is equal.
			return ((_Username == null && cred.getUsername() == null) || (_Username != null && _Username
					.equals(cred.getUsername())))
					&& ((_Password == null && cred.getPassword() == null) || (_Password != null && getPassword()
							.equals(cred.getPassword())))
					&& ((_UniqueId == null && cred.getUniqueId() == null) || (_UniqueId != null && _UniqueId.equals(cred
							.getUniqueId())))
					&& ((_Device == null && cred.getDevice() == null) || (_Device != null && _Device.equals(cred
							.getDevice())));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Only the username is hashed; equal credentials always share a username, so this agrees
		// with equals.
		String uid = getUsername();
		return uid == null ? 0 : uid.hashCode();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
