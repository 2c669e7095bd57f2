/*
 * Implements the SDK Base64Decoder with Android's Base64 class, decoding to bytes and reading them
 * as UTF-8 text. A null input returns null.
 */
package io.moj.mobile.android.motion.data.model;

import android.util.Base64;

import io.moj.java.sdk.model.interfaces.Base64Decoder;

import java.io.UnsupportedEncodingException;

public class AndroidBase64Decoder implements Base64Decoder {

    @Override
    public String decodeBase64(String s) {
        String toReturn = null;
        if(s != null){
            byte[] bytes = Base64.decode(s, Base64.DEFAULT);
            try {
                toReturn = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 exists on Android, ignore
            }
        }
        return toReturn;
    }
}
