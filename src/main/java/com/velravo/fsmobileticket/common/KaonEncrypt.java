/*
 * Obscures strings by XOR-ing their bytes with a repeating seed and wrapping the result in Base64,
 * and reverses those steps. Because XOR is its own inverse, encKey and decKey with the same seed
 * round-trip the text.
 */
package com.velravo.fsmobileticket.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class KaonEncrypt {
	/**
	 * Seed used by enc and dec when no seed is given.
	 */
	private static final String SEED = "VelravoMealTicket";
	
	public static String dec(String data) {
		return decKey(data, null);
	}

	/**
	 * Returns null for empty data or for a seed shorter than 3 characters, and null data throws.
	 * Byte i is XOR-ed with seed byte i % seed length, so with a 5-byte seed, byte 7 uses seed
	 * byte 2.
	 */
	public static String decKey(String data, String seed) {
		
		if (seed == null)
			seed = SEED;
		
		int data_len = data.length();
		int seed_len = seed.length();
		
		if (data_len == 0 || seed_len == 0 || seed_len < 3)
			return null;
		
		try {
			data = URLDecoder.decode(data, "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		byte[] deData = Base64.decode(data.getBytes(), Base64.NO_WRAP);
		byte[] seedData = seed.getBytes();

		int i = 0;
		int deDataLen = deData.length;
		int seedDataLen = seedData.length;

		for (i = 0; i < deDataLen; i++) {
			deData[i] ^= seedData[i % seedDataLen];
		}
		
		return new String(deData);
	}

	public static String enc(String data) {
		return encKey(data, null);
	}

	public static String encKey(String data, String seed) {
		
		if (seed == null)
			seed = SEED;
		
		int data_len = data.length();
		int seed_len = seed.length();
		
		if (data_len == 0 || seed_len == 0 || seed_len < 3)
			return null;
		
		// Uses the platform default charset, as does the String built in decKey, so both sides
		// must run with the same one.
		byte[] encData = data.getBytes();
		byte[] seedData = seed.getBytes();

		int i = 0;
		int encDataLen = encData.length;
		int seedDataLen = seedData.length;

		for (i = 0; i < encDataLen; i++) {
			encData[i] ^= seedData[i % seedDataLen];
		}

		return Base64.encodeToString(encData, Base64.NO_WRAP);
	}
}
