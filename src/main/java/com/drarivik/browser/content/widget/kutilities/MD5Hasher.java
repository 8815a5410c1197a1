package com.drarivik.browser.content.widget.kutilities;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hasher {
    private static final String TAG = "MD5Hasher";
    private static final char[] HEX_CHARS =
            new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
                        'f'};

    /**
     * Lowercase hex, two chars per byte, high nibble first: byte 0xAB (-85) gives "ab". The & 0x0F
     * after the shift drops the sign-extension bits.
     */
    private static String encodeHex(byte[] bytes) {
        final int nBytes = bytes.length;
        char[] result = new char[2 * nBytes];

        int j = 0;
        for (int i = 0; i < nBytes; i++) {

            int byteHex = (bytes[i] >> 4) & 0x0F;
            result[j++] = HEX_CHARS[byteHex];

            byteHex = bytes[i] & 0x0F;
            result[j++] = HEX_CHARS[byteHex];
        }
        return new String(result);
    }

    /**
     * Convenience method to filter the ANDROID_ID through MD5.
     * @return A MD5 hash of the ANDROID_ID, or null if it could not be generated.
     */
    public static String generateHashedAndroidId(Context context) {
        // Hashes the ANDROID_ID with no salt.
        return generateHashedAndroidId(context, "");
    }

    /**
     * @param salt     Additional information appended to the ANDROID_ID before hashing.
     * @return         A MD5 hash of the ANDROID_ID.
     */
    public static String generateHashedAndroidId(Context context, String salt) {
        String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Salted only when an ID was found, so a missing ID is not hashed as "null" + salt.
        if (androidId != null) androidId += salt;

        String md5Hash = null;
        // When there is no ID or the salted ID is empty, nothing is hashed and null is returned.
        if (androidId == null || "".equals(androidId)) {
            Log.e(TAG, "Unable to find secure Android ID");
        } else {
            md5Hash = getMd5Hash(androidId);
            if (md5Hash == null) {
                Log.e(TAG, "Unable to generate MD5 hash of secure Android ID");
            }
        }
        return md5Hash;
    }

    /**
     * Hash a string using the MD5 hash algorithm.
     * @param input A string to hash.
     * @return A hashed version of the input.
     */
    public static String getMd5Hash(String input) {
        String md5Hash;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            md5Hash = encodeHex(digest.digest(input.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Unable to find MD5");
            md5Hash = null;
        }
        return md5Hash;
    }
}
