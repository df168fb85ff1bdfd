/*
 * Builds random strings with SecureRandom, picking each character independently and uniformly from
 * a fixed alphabet: letterCreator uses the 52 ASCII letters and numberCreator the ten digits.
 */
package com.norvora.utils;

import java.security.SecureRandom;

/**
 * 生成隨機字符串，用於遊客賬號和密碼
 */
public class GennerUtils {
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String NUMBERS = "0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String letterCreator(int length) {
        return create(LETTERS, length);
    }

    public static String numberCreator(int length) {
        return create(NUMBERS, length);
    }

    private static String create(String chars, int length) {
        StringBuilder sb = new StringBuilder(length);
        // A length of 0 skips the loop and returns an empty string.
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
