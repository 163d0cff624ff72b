/*
 * Stateless helpers. decode never throws and returns "" on bad input, while
 * getUrlContentWithCustomUserAgent lets network errors reach its caller.
 */
package app.brareto.vpn.ang.util

import android.content.Context
import android.content.res.Configuration
import android.util.Base64
import app.brareto.vpn.ang.service.V2RayServiceManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object Utils {
    /** Tells the running VPN service to stop. */
    fun stopVService(context: Context) {
        // V2RayVpnService's receiver handles this by calling stopV2Ray; with no service registered
        // the broadcast goes unheard.
        V2RayServiceManager.sendMessage(context, V2RayServiceManager.ACTION_SERVICE, V2RayServiceManager.MSG_STOP)
    }

    fun getDarkModeStatus(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** Folder for the geo files. */
    fun userAssetPath(context: Context): String = File(context.filesDir, "assets").apply { mkdirs() }.absolutePath

    /** Base64, URL-safe or not, padding optional; "" when the text isn't base64. */
    fun decode(text: String): String {
        // Maps the URL-safe alphabet to the standard one and drops padding, so both forms are
        // checked and padded the same way.
        val plain = text.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/').trimEnd('=')
        if (plain.isEmpty() || !plain.all { it.isLetterOrDigit() && it.code < 128 || it == '+' || it == '/' }) return ""
        return try {
            // Pads to a multiple of four, e.g. 6 chars get "==" to make 8. A length of 4k+1 can't
            // be valid base64, so Base64.decode throws and "" is returned.
            String(Base64.decode(plain.padEnd((plain.length + 3) / 4 * 4, '='), Base64.DEFAULT))
        } catch (e: IllegalArgumentException) {
            ""
        }
    }

    fun isValidUrl(value: String?): Boolean = try {
        val url = URL(value)
        (url.protocol == "http" || url.protocol == "https") && url.host.isNotEmpty()
    } catch (e: Exception) {
        false
    }

    /** GET with the app's User-Agent; the body as text. Throws on failure. */
    fun getUrlContentWithCustomUserAgent(url: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.setRequestProperty("User-Agent", "app.brareto.vpn")
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        try {
            // An HTTP error status makes inputStream throw IOException; disconnect still runs and
            // the exception goes to the caller.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
