// Stands in for the native AES codec: AES-128 on one 16-byte block with javax.crypto (AES/ECB/NoPadding).
// The key is the first keyLen bytes of key, zero-padded or cut to 16 bytes. Stateless, so AES_Init and
// AES_Deinit have nothing to do.
package com.syrevio.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCodec {
	public static int AES_Init() {
		return 0;
	}

	public static int AES_Deinit() {
		return 0;
	}

	public static int AES_Encrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		return crypt(Cipher.ENCRYPT_MODE, in, inLen, key, keyLen, out);
	}

	public static int AES_Decrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		return crypt(Cipher.DECRYPT_MODE, in, inLen, key, keyLen, out);
	}

	// Returns 16 (bytes written to out) on success, -1 when the arguments cannot hold one block.
	private static int crypt(int mode, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		if (in == null || key == null || out == null || inLen < 16 || in.length < 16 || out.length < 16)
			return -1;
		byte[] k = new byte[16];
		System.arraycopy(key, 0, k, 0, Math.max(0, Math.min(Math.min(keyLen, key.length), 16)));
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(k, "AES"));
			c.doFinal(in, 0, 16, out, 0);
			return 16;
		} catch (Exception e) {
			return -1;
		}
	}
}
