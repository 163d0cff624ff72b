/*
 * Checks that MyCrypto's AES helpers give lowercase hex, decrypt back to the input with a
 * 32-character key, and throw for a key of another length.
 */
package app.brareto.vpn

import app.brareto.vpn.me.app.MyCrypto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MyCryptoTest {
    @Test
    fun aesRoundTripsAsHexWithA32CharacterKeyAndRefusesOtherKeys() {
        val key = "0123456789abcdef0123456789abcdef"
        val encrypted = MyCrypto.aesEncrypt("hello vpn", key)
        assertTrue(encrypted.matches(Regex("([0-9a-f]{2})+")))
        assertEquals("hello vpn", MyCrypto.aesDecrypt(encrypted, key))
        // The nine-character key makes encryption throw.
        assertThrows(RuntimeException::class.java) { MyCrypto.aesEncrypt("hello vpn", "short key") }
    }
}
