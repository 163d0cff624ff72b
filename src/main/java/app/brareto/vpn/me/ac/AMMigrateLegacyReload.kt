/*
 * Reloads the server list after a migration only when the result is true.
 */
package app.brareto.vpn.me.ac

internal fun AMMigrateLegacyReload(result: Boolean, am: AM) {
    if (!result) return
    am.mainViewModel.reloadServerList()
}
