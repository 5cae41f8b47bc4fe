/*
 * Returns the standard padded Base64 encoding as bytes; callers turn it into a String themselves.
 */
package com.unionpay.mpi;

import java.io.IOException;
import java.util.Base64;

/**
 * 编码工具
 */
public class SecureUtil {

	/**
	 * base64编码
	 * @param inputByte
	 * @return base64 bytes
	 * @throws IOException
	 */
	public static byte[] base64Encode(byte[] inputByte) throws IOException {
		return Base64.getEncoder().encode(inputByte);
	}
}
