/*
 * Decodes characteristic values and routes them to a CharacteristicsCallback. parse asks the spec
 * which CharacteristicType the UUID belongs to and then picks a decoder: little-endian 32-bit
 * floats for readings, unsigned 16-bit integers for display units, and US-ASCII text for the model
 * name. Without a spec nothing is decoded.
 */
package calranex.styleru.net.leicoconnector.bluetooth.v18

import android.bluetooth.BluetoothGattCharacteristic

import calranex.styleru.net.leicoconnector.contracts.CharacteristicType
import calranex.styleru.net.leicoconnector.contracts.CharacteristicsCallback
import calranex.styleru.net.leicoconnector.devices.AbstractBLEDeviceSpec
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotFoundException
import calranex.styleru.net.leicoconnector.exceptions.BLESpecNotSpecifiedException

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

class BLEDataParserV18(var spec: AbstractBLEDeviceSpec?) {

    @Throws(BLECharacteristicNotFoundException::class, BLESpecNotSpecifiedException::class)
    fun getType(characteristic: BluetoothGattCharacteristic): CharacteristicType {
        // The type comes entirely from the spec's UUID mapping, and a null spec throws before the
        // characteristic is examined.
        return spec?.getCharacteristicType(characteristic.uuid) ?: throw BLESpecNotSpecifiedException()
    }

    @Throws(BLECharacteristicNotFoundException::class, BLESpecNotSpecifiedException::class)
    fun parse(characteristic: BluetoothGattCharacteristic,
              callback: CharacteristicsCallback) {
        // Each handled type calls one callback method with its decoded value. Types without a
        // branch, COMMAND among them, throw BLECharacteristicNotFoundException carrying the
        // characteristic's UUID.
        when (getType(characteristic)) {
            CharacteristicType.DISTANCE ->
                callback.onDistance(parseDistance(characteristic))

            CharacteristicType.DISTANCE_DISPLAY_UNIT ->
                callback.onDistanceUnit(parseDistanceUnit(characteristic))

            CharacteristicType.INCLINATION ->
                callback.onInclination(parseInclination(characteristic))

            CharacteristicType.INCLINATION_DISPLAY_UNIT ->
                callback.onInclinationUnit(parseInclinationUnit(characteristic))

            CharacteristicType.MAGNETIC_DIRECTION ->
                callback.onMagneticDirection(parseMagneticDirection(characteristic))

            CharacteristicType.MAGNETIC_DIRECTION_DISPLAY_UNIT ->
                callback.onMagneticDirectionUnit(parseMagneticDirectionUnit(characteristic))

            CharacteristicType.INCLINE_HORIZONTAL ->
                callback.onHorizontalIncline(parseInclineHorizontal(characteristic))

            CharacteristicType.INCLINE_VERTICAL ->
                callback.onVerticalIncline(parseInclineVertical(characteristic))

            CharacteristicType.MODEL_NAME ->
                callback.onModelNameReceived(parseModelName(characteristic))

            else ->
                throw BLECharacteristicNotFoundException(characteristic.uuid)
        }
    }

    /**
     * Reads the first four bytes as a little-endian IEEE float, so bytes 00 00 80 3F give 1.0.
     * Fewer than four bytes throws BufferUnderflowException, and any extra bytes are ignored. Here
     * .float is ByteBuffer.getFloat, not the private float() helper.
     */
    fun parseDistance(characteristic: BluetoothGattCharacteristic): Float {
        return characteristic.buffer().float
    }

    fun parseDistanceUnit(characteristic: BluetoothGattCharacteristic): Int {
        // Reads bytes 0 and 1 as an unsigned little-endian value, so 02 00 gives 2. A value
        // shorter than two bytes makes getIntValue return null, which throws NullPointerException
        // on conversion to Int.
        return characteristic.uint16()
    }

    fun parseInclination(characteristic: BluetoothGattCharacteristic): Float {
        return characteristic.buffer().float
    }

    fun parseInclinationUnit(characteristic: BluetoothGattCharacteristic): Int {
        return characteristic.uint16()
    }

    fun parseMagneticDirection(characteristic: BluetoothGattCharacteristic): Float {
        return characteristic.buffer().float
    }

    fun parseMagneticDirectionUnit(characteristic: BluetoothGattCharacteristic): Int {
        return characteristic.uint16()
    }

    fun parseInclineHorizontal(characteristic: BluetoothGattCharacteristic): Float {
        return characteristic.buffer().float
    }

    fun parseInclineVertical(characteristic: BluetoothGattCharacteristic): Float {
        return characteristic.buffer().float
    }

    /**
     * Decodes every byte of the value as US-ASCII with no trimming, so trailing padding bytes stay
     * in the string. Bytes above 0x7F become replacement characters.
     */
    fun parseModelName(characteristic: BluetoothGattCharacteristic): String {
        return String(characteristic.value, Charset.forName("US-ASCII"))
    }

    /**
     * Reads four bytes from offset 0 as an unsigned little-endian integer held in an Int, so
     * values of 2^31 or more come back negative; for example, FF FF FF FF gives -1.
     */
    fun parseStateResponse(characteristic: BluetoothGattCharacteristic): Int {
        return characteristic.uint32()
    }

    private fun BluetoothGattCharacteristic.buffer(): ByteBuffer {
        // Reading starts at position 0, and the buffer is switched to little-endian because a
        // wrapped ByteBuffer defaults to big-endian.
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
    }

    /**
     * The integer helpers read at offset 0 in the named format. Android decodes multi-byte formats
     * as little-endian and sign-extends the SINT ones.
     */
    private fun BluetoothGattCharacteristic.sint8(): Int {
        return getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0)
    }

    private fun BluetoothGattCharacteristic.sint16(): Int {
        return getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0)
    }

    private fun BluetoothGattCharacteristic.sint32(): Int {
        return getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0)
    }

    private fun BluetoothGattCharacteristic.uint8(): Int {
        return getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
    }

    private fun BluetoothGattCharacteristic.uint16(): Int {
        return getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
    }

    private fun BluetoothGattCharacteristic.uint32(): Int {
        return getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)
    }

    private fun BluetoothGattCharacteristic.sfloat(): Int {
        return getIntValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 0)
    }

    private fun BluetoothGattCharacteristic.float(): Int {
        return getIntValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 0)
    }

}
