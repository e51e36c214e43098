package LorroBex;

/**
 * 
 * Keyed block transform class.
 * 
 */
class KeyedBlockCipher
	extends BlockCipherBase
{
	/**
	 * Filled by CipherEngine.expandKey in the constructor; the key is not kept.
	 */
	private int[] roundKeys = new int[4];
	/**
	 * The constructor always overwrites this with its rounds argument.
	 */
	private int rounds = 32;
	private int mode = 0;

	/**
	 * Creates a new cipher with specified parameters.
	 * @param key The key the round keys are derived from.
	 * @param iv The initialization vector.
	 * @param rounds The number of rounds the cipher uses.
	 */
	KeyedBlockCipher
	(
		byte[] key,
		byte[] iv,
		int cipherMode,
		int paddingMode,
		int rounds,
		int mode,
		int feedbackBits
	)
	{
		super(iv, 8, 8, cipherMode, paddingMode, feedbackBits);
		CipherEngine.expandKey(key, roundKeys);
		this.rounds = rounds;
		this.mode = mode;
		// Starts in the forward direction, so transform encrypts until forward is changed.
		this.forward = true;
		this.ready = true;
	}

	/**
	 * Performs the block transformation.
	 */
	@Override
	protected void transform()
		throws Exception
	{
		// Variants 3 and 4 always use the encrypt routine, whatever the direction.
		if (forward || variant == 4 || variant == 3)
		{
			CipherEngine.encryptBlock(block, roundKeys, rounds, mode);
		}
		else
		{
			CipherEngine.decryptBlock(block, roundKeys, rounds, mode);
		}
	}
}
