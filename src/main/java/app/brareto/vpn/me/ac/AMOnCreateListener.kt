/*
 * A no-op callback that takes a nullable Boolean and ignores it.
 */
package app.brareto.vpn.me.ac

internal val AMOnCreateListener = { _: Boolean? -> }
