/*
 * Lazily opens the multi-process MMKV store with ID "MAIN" on first access.
 */
package app.brareto.vpn.me.ac

import com.tencent.mmkv.MMKV

internal val AMMainStorage = lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
