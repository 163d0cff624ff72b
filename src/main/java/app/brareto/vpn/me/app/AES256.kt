/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. Each call builds a fresh
 * cipher from a 32-character key, and the key's first 16 characters also serve as the IV.
 */
package app.brareto.vpn.me.app

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AES256 {
    private fun cipher(opmode: Int, secretKey: String): Cipher {
        // A key of any other length throws here, before any cipher work starts.
        if(secretKey.length != 32) throw RuntimeException("SecretKey length is not 32 chars")
        val tmp = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val keySpec = SecretKeySpec(secretKey.toByteArray(), "AES")
        val ivSpec = IvParameterSpec(secretKey.substring(0, 16).toByteArray())
        tmp.init(opmode, keySpec, ivSpec)
        return tmp
    }

    fun encrypt(str: String, secretKey: String): String {
        val enc = cipher(Cipher.ENCRYPT_MODE, secretKey).doFinal(str.toByteArray())
        return Uti.byteToHex(enc)
    }

    fun decrypt(str: String, secretKey: String): String {
        val dec = Uti.hexToByte(str)
        return String(cipher(Cipher.DECRYPT_MODE, secretKey).doFinal(dec))
    }
}
