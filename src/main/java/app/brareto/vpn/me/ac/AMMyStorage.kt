/*
 * Lazily opens the multi-process MMKV store "STORAGE", the same one AP reads.
 */
package app.brareto.vpn.me.ac

import com.tencent.mmkv.MMKV

internal val AMMyStorage = lazy { MMKV.mmkvWithID("STORAGE", MMKV.MULTI_PROCESS_MODE) }
