/*
 * Fetches a URL's content in the caller's coroutine scope and passes it, or an empty string on any
 * exception, to the custom config import on the main thread.
 */
package app.brareto.vpn.me.ac

import app.brareto.vpn.ang.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun CoroutineScope.amImportConfigCustomUrl(url: String?, am: AM) = launch {
    val result: String = try {
        Utils.getUrlContentWithCustomUserAgent(url)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
    launch(Dispatchers.Main) {
        am.importCustomizeConfig(result)
    }
}
