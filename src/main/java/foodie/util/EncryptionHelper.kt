/*
 * Encrypts a string under a key derived from a secret string. The IV is packed in front of the
 * cipher text, so a single Base64 value carries everything a decryptor needs besides the secret.
 */
package foodie.util

import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EncryptionHelper {

    /**
     * AES-256/CBC/PKCS5 with the SHA-256 of secret as key. The result is Base64 (no wrap) of the
     * random 16-byte IV followed by the cipher text.
     */
    @Throws(Exception::class)
    fun encrypt(plain: String, secret: String): String {
        val key = MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(Charsets.UTF_8))
        val iv = ByteArray(16)
        // A fresh random IV on each call makes the same text and secret encrypt to a different
        // result every time.
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val encrypted = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }
}
