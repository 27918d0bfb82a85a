package com.brilelio.audioic;

class ArraysUtil {

	/**
	 * @return a copy of length bytes of src starting at offset
	 */
	static byte[] subset(byte[] src, int offset, int length) {
		byte[] result = new byte[length];
		System.arraycopy(src, offset, result, 0, length);
		return result;
	}
}
