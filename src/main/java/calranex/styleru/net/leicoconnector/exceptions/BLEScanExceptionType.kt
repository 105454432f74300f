package calranex.styleru.net.leicoconnector.exceptions

import android.bluetooth.le.ScanCallback

/**
 * Enum class representing possible exceptions when scanning BLE devices
 */
enum class BLEScanExceptionType(val value: Int, val message: String) {

    /**
     * Fails to start scan as BLE scan with the same settings is already started by the app.
     */
    SCAN_FAILED_ALREADY_STARTED(ScanCallback.SCAN_FAILED_ALREADY_STARTED, "Fails to start scan as BLE scan with the same settings is already started by the app"),

    /**
     * Fails to start scan as app cannot be registered.
     */
    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED, "Fails to start scan as app cannot be registered"),

    /**
     * Fails to start scan due an internal error
     */
    SCAN_FAILED_INTERNAL_ERROR(ScanCallback.SCAN_FAILED_INTERNAL_ERROR, "Fails to start scan due an internal error"),

    /**
     * Fails to start power optimized scan as this feature is not supported.
     */
    SCAN_FAILED_FEATURE_UNSUPPORTED(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED, "Fails to start power optimized scan as this feature is not supported");

    companion object {
        /**
         * Reverse lookup from the ScanCallback error code to the enum member, built once when the
         * companion initializes.
         */
        private val enumMap = HashMap<Int, BLEScanExceptionType>()

        init {
            // If two members ever shared a code, the later member would overwrite the earlier in
            // the map.
            for (type in BLEScanExceptionType.values()) {
                enumMap[type.value] = type
            }
        }

        /**
         * Function returning [BLEScanExceptionType] enum member for passed value
         */
        @JvmStatic
        fun forValue(value: Int): BLEScanExceptionType = enumMap[value]
                ?: throw IllegalArgumentException("Could not find BLEScanExceptionType for value $value")
    }
}
