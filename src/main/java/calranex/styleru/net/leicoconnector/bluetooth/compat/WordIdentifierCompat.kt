/*
 * Holds a terminator written as the literal eight characters shown.
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

const val WI_TERMINATOR = "<cr><lf>"
