/*
 * Names the two connection requests: connect and disconnect.
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

enum class ConnectionCommand {
    CONNECT,
    DISCONNECT
}
