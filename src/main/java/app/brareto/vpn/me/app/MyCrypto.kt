/*
 * Static-callable wrappers that pass the value and key straight to AES256.
 */
package app.brareto.vpn.me.app

import kotlin.jvm.JvmStatic

object MyCrypto {

    @JvmStatic
    fun aesEncrypt(v: String, secretKey: String) = AES256.encrypt(v, secretKey)

    @JvmStatic
    fun aesDecrypt(v: String, secretKey: String) = AES256.decrypt(v, secretKey)

}
