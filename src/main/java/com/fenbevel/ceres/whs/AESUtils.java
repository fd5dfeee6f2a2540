/*
 * Encrypts strings in 16-byte blocks with AESCodec under the shared mAesKey and decrypts them
 * again. Before encryption the input is padded to a whole number of blocks with a tail of one
 * repeated character whose count equals the padding length. Callers decrypt with decryptAES and
 * then strip that tail with delTailString. Each call wraps its block loop in AES_Init and
 * AES_Deinit.
 */
package com.fenbevel.ceres.whs;

import android.util.Log;

import com.syrevio.util.AESCodec;

import java.io.UnsupportedEncodingException;

public class AESUtils {
	/**
	 * Used in both directions; its default-charset bytes are passed with length AES_KEY_LENGTH
	 * (16).
	 */
	public static String  mAesKey = "0123456789ABCDEF";

	public static int   AES_BLOCK_SIZE = 16;
	
	public static String  AES_KEY_DEFAULT = "0123456789ABCDEF";

	public static int   AES_KEY_LENGTH = 16;

	/**
	 * Entry n-1 holds n copies of one character, for n = 1..15, so a tail's length can be read
	 * from its last character.
	 */
	public static String[] tailString = new String[]{
		"1", "22", "333", "4444", "55555",
		"666666", "7777777", "88888888", "999999999", "AAAAAAAAAA",
		"BBBBBBBBBBB", "CCCCCCCCCCCC", "DDDDDDDDDDDDD", "EEEEEEEEEEEEEE", "FFFFFFFFFFFFFFF",
	};

	public static void setAesKey(String key) {
		mAesKey = key;
	}

	//
	// AES加密
	//
	public static byte[] encryptAES(String planStr) {
		cjlog("encryptAES().");
		if ( planStr == null ||planStr.length()==0 ) return null;
        AESCodec.AES_Init();
        byte[] azKey = mAesKey.getBytes();

        int planStrLen = 0;
        try {
			// Measured in UTF-8 bytes so that padding fills whole byte blocks; the tail is ASCII,
			// so it adds exactly its character count in bytes.
			planStrLen = planStr.getBytes("utf-8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        // For example, 24 bytes give 1 full block with remainder 8, so 2 blocks and the tail
        // "88888888" (16 - 8 = 8); 32 bytes in all. An input that is already a multiple of 16 gets
        // no tail.
        int blockCount = planStrLen/AES_BLOCK_SIZE;
        int count = planStrLen%AES_BLOCK_SIZE;
        if( count != 0){
        	blockCount ++;
        	planStr += getTailStr(AES_BLOCK_SIZE - count);
        }
        
        int dataSize = blockCount*AES_BLOCK_SIZE;
    	byte[] enByte=new byte[dataSize];
    	byte[] plainBytes = null;
		try {
			plainBytes = planStr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        byte[] tmpSrc=new byte[AES_BLOCK_SIZE];
        byte[] tmpDst=new byte[AES_BLOCK_SIZE];
        for(int i = 0; i <blockCount;i++){
        	System.arraycopy(plainBytes, AES_BLOCK_SIZE*i, tmpSrc, 0, AES_BLOCK_SIZE);
        	AESCodec.AES_Encrypt(128, tmpSrc, AES_BLOCK_SIZE, azKey, AES_KEY_LENGTH,tmpDst);
        	System.arraycopy(tmpDst, 0, enByte, AES_BLOCK_SIZE*i, AES_BLOCK_SIZE);
        }
        AESCodec.AES_Deinit();

        cjlog("encrypt finish!");
		return enByte;
	}

	//
	// AES解密
	//
	public static String decryptAES(byte[] enByte) {
		if(enByte == null || enByte.length==0) return null;
		cjlog("decryptAES(). enByte.length = " + enByte.length);
		// Input must be a whole number of blocks; any other length returns null.
		int blockCount =enByte.length/AES_BLOCK_SIZE;
		if(enByte.length%AES_BLOCK_SIZE!=0) {
			cjlog("not valid data block!!");
			return null;
		}

        AESCodec.AES_Init();
        cjlog("blockSize = "+blockCount);

        byte[] azKey = mAesKey.getBytes();
        byte[] tmpSrc=new byte[AES_BLOCK_SIZE];
        byte[] tmpDst=new byte[AES_BLOCK_SIZE];
       
        byte[] outBuff=new byte[enByte.length];
        for(int i = 0; i <blockCount;i++){
        	System.arraycopy(enByte, AES_BLOCK_SIZE*i, tmpSrc, 0, AES_BLOCK_SIZE);
        	AESCodec.AES_Decrypt(128, tmpSrc, AES_BLOCK_SIZE, azKey, AES_KEY_LENGTH,tmpDst);
        	System.arraycopy(tmpDst, 0, outBuff, AES_BLOCK_SIZE*i, AES_BLOCK_SIZE);
        }
        AESCodec.AES_Deinit(); 
        cjlog("decrypt finish!");
        
        // The result still carries the padding tail and is decoded with the platform default
        // charset.
        return new String(outBuff);
	}

	public static String getTailStr(int count) {
		// count must be 1..15; 0 would index -1 and throw, which encryptAES avoids by calling only
		// on a non-zero remainder.
		return tailString[count - 1];
	}

	public static String delTailString(String str) {
		if ( str == null ||str.length()==0 ) return null;
		cjlog("delTailString().");
		int count = 0;
		int lens = str.length();
		// Tails are tried shortest first, and the first match is cut off. An unpadded string that
		// happens to end in "1" also loses that character.
		for (int i = 0; i < tailString.length; i++) {
			if(str.endsWith(tailString[i])){
				count = i+1;
				str = str.substring(0, lens-count);
				break;
			}
		}		
		
		return str;
	}
	
	
	//
	// 测试AES加密
	//
	public static void testAES() {
		cjlog("testAES()");

		// Runs the round trip on a new thread and only logs the results.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String planStr="0123456789abcDEFtestDATA";
				byte[] enByte = encryptAES(planStr);
				cjlog("encryptByte.length = " + enByte.length);
				String decryptStr = decryptAES(enByte);
				cjlog("decryptStr = " + decryptStr);
				decryptStr = delTailString(decryptStr);
				cjlog("planStr = " + decryptStr);
			}
		}).start();
	}
	
	/**
	 * Decrypts a fixed 32-byte buffer with the current key and logs the text with its tail still
	 * attached.
	 */
	public static void testDecryptFromC(){
		byte[]  mBuff = {(byte) 0xF5, (byte) 0xC4, (byte) 0x9D, 0x23, (byte) 0xAF, 0x08, 0x5D, (byte) 0xF9, 
				 (byte) 0x60, 0x5F, (byte) 0xB2, (byte) 0xF5, (byte) 0xCD, 0x75, (byte) 0xAD, 0x54,
				 0x5C, (byte) 0x81, (byte) 0xFD, (byte) 0xA3, (byte) 0x9B, (byte) 0xB0, 0x5D, (byte) 0xFA, 
				 0x45, 0x79, (byte) 0xFA, 0x56, 0x07, 0x67, 0x0C, (byte) 0xA5};

		String cStr = decryptAES(mBuff);
		cjlog("cStr = " + cStr);
	}


	public static void cjlog(String msg) {
		Log.v("devlog", "====>" + msg);
	}
}
