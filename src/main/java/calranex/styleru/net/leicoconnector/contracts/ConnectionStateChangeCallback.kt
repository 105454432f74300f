/*
 * Receives connection state changes, and the handler does nothing unless a subclass overrides it.
 */
package calranex.styleru.net.leicoconnector.contracts

abstract class ConnectionStateChangeCallback {
    open fun onStateChanged(state: ConnectionState) {}
}
