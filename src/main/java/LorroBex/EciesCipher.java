/*
 * Wraps an engine, set up with fixed defaults, behind a string-in, string-out call. The wrapper is
 * itself the engine's listener and passes the engine's messages and progress on to an optional
 * caller listener. The engine's owner is the given object, or this wrapper when none is given.
 */
package LorroBex;

public class EciesCipher implements CipherListener {

	private EciesEngine cipher = null;
	private CipherListener listener = null;

	public EciesCipher() {
		this(null);
	}

	public EciesCipher(CipherListener listener) {
		this(listener, null);
	}

	public EciesCipher(CipherListener listener, Object owner) {
		this.listener = listener;

		try {
			cipher = new EciesEngine(this,
					owner == null ? this : owner);

			// The flag stays raised while the default setters run. It is cleared after the try
			// block, so the reset happens even when a setter throws.
			cipher.initializing = true;

			cipher.setUseHex(false);
			cipher.setEncoding(1);

			cipher.setKeyType(0);
			cipher.setHashAlgorithm(2);
			cipher.setOverwrite(false);

			cipher.setInputData(new byte[0]);
			cipher.setOutputData(new byte[0]);

			cipher.setEncryptionAlgorithm(2);
			cipher.setInputFile("");

			cipher.setKeyBytes(new byte[0]);
			cipher.setIv(new byte[0]);

			cipher.setKdf("KDF2");

			cipher.setKdfHashAlgorithm(2);
			cipher.setOutputFile("");

			cipher.setStrictValidation(false);
			cipher.setUsePadding(false);

		} catch (CryptoException e) {
			// ignore
		}

		cipher.initializing = false;
	}

	public String process(String input) {
		try {
			// Checked engine failures are rethrown unchecked, wrapped in RuntimeCryptoException,
			// so callers need not declare them.
			return cipher.execute(input);
		} catch (CryptoException e) {
			throw new RuntimeCryptoException(e);
		}
	}

	public void setKey(byte[] key) {
		cipher.setKeyBytes(key);
	}

	@Override
	public void onMessage(int code, String message) {
		if (listener != null) {
			listener.onMessage(code, message);
		}
	}

	@Override
	public void onProgress(long processed, int total) {
		if (listener != null) {
			listener.onProgress(processed, total);
		}
	}
}
