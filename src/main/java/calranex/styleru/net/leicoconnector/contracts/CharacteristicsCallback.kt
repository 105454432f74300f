/*
 * Receives decoded characteristic values: Float handlers carry measurements, Int handlers carry
 * unit or state codes, and onModelNameReceived carries the name. Every handler does nothing by
 * default, so subclasses override only what they need.
 */
package calranex.styleru.net.leicoconnector.contracts

abstract class CharacteristicsCallback {
    open fun onDistance(value: Float) {}

    open fun onDistanceUnit(value: Int) {}

    open fun onInclination(value: Float) {}

    open fun onInclinationUnit(value: Int) {}

    open fun onMagneticDirection(value: Float) {}

    open fun onMagneticDirectionUnit(value: Int) {}

    open fun onHorizontalIncline(value: Float) {}

    open fun onVerticalIncline(value: Float) {}

    open fun onStateResponse(value: Int) {}

    open fun onModelNameReceived(value: String) {}
}
