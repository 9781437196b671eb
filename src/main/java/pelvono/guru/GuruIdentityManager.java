/*
 * Holds this node's RSA key pair: initialize loads it from the identity file or creates and saves
 * a new 2048-bit one, and it must run before getGuruId or encrypt, which both read the pair.
 */
package pelvono.guru;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;

import pelvono.util.GuruUtilities;

/** This node's RSA key pair, kept in the identity file (setting "identity", default guru.identity). */
public class GuruIdentityManager
{
	private final File _file;
	private KeyPair _keys;

	public GuruIdentityManager(HashMap<String, String> settings, String folder)
	{
		// A null folder makes the name relative to the working directory, the way the tests call
		// it.
		_file = new File(folder, settings.getOrDefault("identity", "guru.identity"));
	}

	public void initialize()
	{
		try {
			if (_file.exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(_file))) {
					// The file holds the whole KeyPair in Java serialization, so a node keeps the
					// same guru id across runs.
					_keys = (KeyPair) in.readObject();
				}
			} else {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				_keys = generator.generateKeyPair();
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file))) {
					out.writeObject(_keys);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("guru identity " + _file + ": " + e, e);
		}
	}

	public String getGuruId()
	{
		byte[] hash = GuruUtilities.guruHash(_keys.getPublic().getEncoded());
		// The id is the first 8 bytes of the SHA-256 of the encoded public key, so always 16
		// upper-case hex digits.
		return GuruUtilities.hexIt(Arrays.copyOf(hash, 8)).toUpperCase(Locale.ROOT);
	}

	/** RSA with the private key, as hex. */
	public String encrypt(byte[] bytes)
	{
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, _keys.getPrivate());
			// With a 2048-bit key the result is one 256-byte block, so 512 hex characters; PKCS#1
			// padding limits the input to 245 bytes.
			return GuruUtilities.hexIt(cipher.doFinal(bytes));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
