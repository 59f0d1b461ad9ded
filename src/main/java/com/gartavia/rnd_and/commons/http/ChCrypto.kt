package com.gartavia.rnd_and.commons.http

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Request encryption: AES-256/CBC/PKCS5Padding under the network key, the IV being the key's first
 * 16 bytes, as Base64 text that the server decrypts the same way.
 */
object ChCrypto {
    fun aesEncrypt(plainText: String): String {
        // The key's UTF-8 bytes must be 16, 24 or 32 long or init throws; the IV takes the first
        // 16 of them.
        val keyBytes = AES256.secretKey.toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(keyBytes.copyOf(16)))
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
