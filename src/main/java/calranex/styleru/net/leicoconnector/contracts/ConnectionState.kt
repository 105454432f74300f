/*
 * Session phases reported by BLEContext.state() and passed to ConnectionStateChangeCallback.
 */
package calranex.styleru.net.leicoconnector.contracts

enum class ConnectionState {
    NONE,
    CONNECTING,
    CONNECTED
}
