/*
 * Keeps an RSA key pair and a network key in encrypted shared preferences named rnd_and.
 * initSharedPreferences has to run first, because every other call reads or writes the preferences
 * it returns. createPairKey stores the Base64 PKCS#8 private key and X.509 public key once.
 * getEncryptKey then uses that private key to RSA-decrypt a Base64 payload, saves the plaintext as
 * network_key and returns it. The getters return "-" when nothing is stored yet.
 */
package com.gartavia.rnd_and.keystore

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec

import javax.crypto.Cipher

object RndKeyStore {

    fun initSharedPreferences(context:Context):SharedPreferences {
        // Gets the alias of an AES-256-GCM master key in the Android Keystore, creating the key on
        // first use; the preference names and values are encrypted under it.
        var masterKeyAlias:String = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
            "rnd_and",
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun createPairKey(preferences:SharedPreferences){

        // "-" marks a missing key, so a pair is made only on the first call and any stored pair is
        // kept.
        if(preferences.getString("private_key","-") == "-"){

            val keygen =   KeyPairGenerator.getInstance("RSA")
            val keyPair = keygen.genKeyPair()

            preferences.edit().putString("private_key", Base64.encodeToString(keyPair.private.encoded,Base64.NO_WRAP)).apply()
            preferences.edit().putString("public_key", Base64.encodeToString(keyPair.public.encoded,Base64.NO_WRAP)).apply()

            Log.d("RndKeyStore", "public key : ["+Base64.encodeToString(keyPair.public.encoded,Base64.NO_WRAP)+"]")
        }

    }

    fun getPublicKey(preferences:SharedPreferences):String?{
        return preferences.getString("public_key","-")
    }

    fun getNetworkKey(preferences:SharedPreferences):String?{
        return preferences.getString("network_key","-")
    }

    fun getEncryptKey(preferences:SharedPreferences,data:String):String{

        // Reverses the Base64 written by createPairKey, so that method must have stored a key
        // before this runs.
        val privateKeyByte = Base64.decode(preferences.getString("private_key","-"), Base64.NO_WRAP)
        var decryptCipher : Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        val keyFactory : KeyFactory = KeyFactory.getInstance("RSA")
        val privateKey = keyFactory.generatePrivate(PKCS8EncodedKeySpec(privateKeyByte))

        decryptCipher.init(Cipher.DECRYPT_MODE, privateKey)

        // The incoming payload is decoded with DEFAULT, which also accepts line-wrapped Base64.
        var networkKeyByte:ByteArray = decryptCipher.doFinal(Base64.decode(data,Base64.DEFAULT))!!

        // The decrypted bytes become text in the platform charset, which is UTF-8 on Android, and
        // this replaces any earlier network_key.
        preferences.edit().putString("network_key", String(networkKeyByte)).apply()

        return String(networkKeyByte)
    }
}
