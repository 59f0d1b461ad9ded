package com.gartavia.rnd_and.commons.http

/**
 * Holds the network key that the server handed over at the first start (RndKeyStore keeps it);
 * secretKey reads "" until MainActivity has set it.
 */
object AES256 {
    private var key = ""

    val secretKey: String
        get() = key

    /**
     * Takes effect for every later aesEncrypt call, since the key is read again on each call.
     */
    fun setSecretKey(secretKey: String) {
        key = secretKey
    }
}
