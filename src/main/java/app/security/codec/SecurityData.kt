package app.security.codec

import no.nordicsemi.android.ble.data.Data

/**
 * A BLE payload. readInt takes Nordic's Data formats (17 uint8, 18 uint16, 20 uint32, 34 sint16,
 * little-endian) and gives null when the payload is too short.
 */
class SecurityData(value: ByteArray?) : Data(value) {

    fun length(): Int = size()

    fun readInt(format: Int, offset: Int): Int? = getIntValue(format, offset)

    fun readString(offset: Int): String? = getStringValue(offset)

    companion object {
        fun from(text: String) = SecurityData(text.toByteArray())
    }
}
