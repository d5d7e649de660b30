/*
 * Builds the SecurityData payloads the app writes to the vehicle, and parses payloads read back
 * from it. The password and PIN builders need the signed-in Firebase user and the account
 * presenter's vehicle security block. They pick the first filled slot, checking pwd1 on its own
 * and then each later slot's email and password together. They concatenate the chosen value, a
 * fixed per-slot string and the uid, then pass the result to SecurityData.from. The flag, boolean
 * and drive-mode builders produce one-byte payloads. applyVehicleSecurity works in the other
 * direction, turning a reply into a boolean result or a saved VehicleSecurity.
 */
package app.security2

import android.content.Context
import app.driving.DriveMode
import app.security.codec.SecurityData
import app.vehicle.VehicleStore
import com.google.firebase.auth.FirebaseAuth
import it.belrolix.base.AppServices
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity
import no.nordicsemi.android.ble.data.Data

class SecurityCodes {
    /**
     * Named companion, so callers can write SecurityCodes.instance.x or SecurityCodes.x.
     */
    companion object instance {

        fun buildSpeedLimitData(): SecurityData? {
            val country = AppServices.accountPresenter.getCountry()
            val vehicle = AppServices.accountPresenter.getVehicleData()
            // Returns data only when the vehicle has no security block and a country is known. A
            // maxSpeed of "25", compared ignoring case, gives byte 1, and any other value gives 0.
            // All other cases return null.
            if (vehicle?.security == null && country != null) {
                if (country.maxSpeed.equals("25", true)) {
                    return buildBooleanData(true)
                }
                return buildBooleanData(false)
            }
            return null
        }

        fun buildPasswordData(): SecurityData? {
            val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return null
            val vehicle = AppServices.accountPresenter.getVehicleData()
            val vehicleSecurity = vehicle?.security ?: return null
            // pwd1 is used whenever it is set, even if no email accompanies it. Slots 2 to 8 need
            // both email and password. For example, with pwd1 null, slot 2 empty and email3 and
            // pwd3 set, the result is pwd3 + "9203" + uid.
            val pwd = when {
                vehicleSecurity.pwd1 != null -> vehicleSecurity.pwd1 + "9201" + firebaseUser.uid
                vehicleSecurity.email2 != null && vehicleSecurity.pwd2 != null ->
                    vehicleSecurity.pwd2 + "9202" + firebaseUser.uid
                vehicleSecurity.email3 != null && vehicleSecurity.pwd3 != null ->
                    vehicleSecurity.pwd3 + "9203" + firebaseUser.uid
                vehicleSecurity.email4 != null && vehicleSecurity.pwd4 != null ->
                    vehicleSecurity.pwd4 + "9204" + firebaseUser.uid
                vehicleSecurity.email5 != null && vehicleSecurity.pwd5 != null ->
                    vehicleSecurity.pwd5 + "9205" + firebaseUser.uid
                vehicleSecurity.email6 != null && vehicleSecurity.pwd6 != null ->
                    vehicleSecurity.pwd6 + "9206" + firebaseUser.uid
                vehicleSecurity.email7 != null && vehicleSecurity.pwd7 != null ->
                    vehicleSecurity.pwd7 + "9207" + firebaseUser.uid
                vehicleSecurity.email8 != null && vehicleSecurity.pwd8 != null ->
                    vehicleSecurity.pwd8 + "9208" + firebaseUser.uid
                else -> return null
            }
            return SecurityData.from(pwd)
        }

        /**
         * Always uses pwd1, and only the middle string depends on index. An index of 1 or outside
         * 2..8 matches no branch, so the method returns null.
         */
        fun buildPasswordDataForIndex(index: Int): SecurityData? {
            val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return null
            val vehicle = AppServices.accountPresenter.getVehicleData()
            val vehicleSecurity = vehicle?.security ?: return null
            if (vehicleSecurity.pwd1 == null) return null
            var pwd = ""
            if (index == 2) pwd = vehicleSecurity.pwd1 + "9202" + firebaseUser.uid
            if (index == 3) pwd = vehicleSecurity.pwd1 + "9203" + firebaseUser.uid
            if (index == 4) pwd = vehicleSecurity.pwd1 + "9204" + firebaseUser.uid
            if (index == 5) pwd = vehicleSecurity.pwd1 + "9205" + firebaseUser.uid
            if (index == 6) pwd = vehicleSecurity.pwd1 + "9206" + firebaseUser.uid
            if (index == 7) pwd = vehicleSecurity.pwd1 + "9207" + firebaseUser.uid
            if (index == 8) pwd = vehicleSecurity.pwd1 + "9208" + firebaseUser.uid

            if (pwd == "") return null
            return SecurityData.from(pwd)
        }

        fun buildUserIdData(userId: String): SecurityData {
            return SecurityData.from("36529000" + userId)
        }

        fun buildFlagsData(armed: Boolean, code: String): SecurityData {
            // Bit 7 is set when armed. A "1" at the nth character of code (1-based) sets bit
            // n-1. Only the first six characters count, and any other character sets nothing. An
            // empty code leaves only the armed bit.
            var flags = if (armed) 0b10000000 else 0b00000000
            var index = 1
            val chars = code.chunked(1)
            for (s in chars) {
                if (s == "1") {
                    when (index) {
                        1 -> flags = flags or 0b00000001
                        2 -> flags = flags or 0b00000010
                        3 -> flags = flags or 0b00000100
                        4 -> flags = flags or 0b00001000
                        5 -> flags = flags or 0b00010000
                        6 -> flags = flags or 0b00100000
                    }
                }
                index++
            }
            // For example, armed with "101" gives 0b10000101 (0x85). toByte keeps the low 8
            // bits, so this byte reads as -123.
            return SecurityData(byteArrayOf(flags.toByte()))
        }

        fun buildBooleanData(value: Boolean): SecurityData {
            return if (value) SecurityData(byteArrayOf(1)) else SecurityData(byteArrayOf(0))
        }

        /**
         * Uses the same slot order as buildPasswordData, but falls back to buildUserIdData instead
         * of null when the vehicle has no security block. Each slot passes its number as a string
         * to buildPinData.
         */
        fun buildSecurityData(): SecurityData? {
            val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return null
            val vehicle = AppServices.accountPresenter.getVehicleData()
            val vehicleSecurity = vehicle?.security ?: return buildUserIdData(firebaseUser.uid)
            when {
                vehicleSecurity.pwd1 != null -> return buildPinData(vehicleSecurity.pwd1, "1", firebaseUser.uid)
                vehicleSecurity.email2 != null && vehicleSecurity.pwd2 != null ->
                    return buildPinData(vehicleSecurity.pwd2, "2", firebaseUser.uid)
                vehicleSecurity.email3 != null && vehicleSecurity.pwd3 != null ->
                    return buildPinData(vehicleSecurity.pwd3, "3", firebaseUser.uid)
                vehicleSecurity.email4 != null && vehicleSecurity.pwd4 != null ->
                    return buildPinData(vehicleSecurity.pwd4, "4", firebaseUser.uid)
                vehicleSecurity.email5 != null && vehicleSecurity.pwd5 != null ->
                    return buildPinData(vehicleSecurity.pwd5, "5", firebaseUser.uid)
                vehicleSecurity.email6 != null && vehicleSecurity.pwd6 != null ->
                    return buildPinData(vehicleSecurity.pwd6, "6", firebaseUser.uid)
                vehicleSecurity.email7 != null && vehicleSecurity.pwd7 != null ->
                    return buildPinData(vehicleSecurity.pwd7, "7", firebaseUser.uid)
                vehicleSecurity.email8 != null && vehicleSecurity.pwd8 != null ->
                    return buildPinData(vehicleSecurity.pwd8, "8", firebaseUser.uid)
                else -> return null
            }
        }

        /**
         * Concatenates pin, "910", index and userId in that order. For example, pin "1234", index
         * "3" and uid "abc" give "12349103abc".
         */
        fun buildPinData(pin: String, index: String, userId: String): SecurityData {
            return SecurityData.from("${pin}910" + index + userId)
        }

        /**
         * This when must cover every DriveMode because its value is returned, so adding a mode
         * without a branch does not compile. The four modes map to bytes 0 to 3.
         */
        fun buildSpeedModeData(speedMode: DriveMode): SecurityData {
            return when (speedMode) {
                DriveMode.PEDESTRIAN -> SecurityData(byteArrayOf(0))
                DriveMode.ECO -> SecurityData(byteArrayOf(1))
                DriveMode.NORMAL -> SecurityData(byteArrayOf(2))
                DriveMode.SPORT -> SecurityData(byteArrayOf(3))
            }
        }

        /**
         * For a one-byte payload with isReplyAwaited, the result is true unless the value is 1, and
         * null also counts as true. Without it, it is true for any non-null, nonzero value.
         * Payloads of 16 or more bytes are parsed and saved, and the method returns false. Lengths
         * 0 and 2 to 15 do nothing and return false.
         */
        fun applyVehicleSecurity(data: SecurityData, context: Context, isReplyAwaited: Boolean): Boolean {
            if (data.length() == 1) {
                val value = data.readInt(Data.FORMAT_UINT8, 0)
                if (isReplyAwaited) {
                    return value == null || value != 1
                }
                if (value != null && value != 0 && !isReplyAwaited) {
                    return true
                }
            } else if (data.length() >= 16) {
                // Reads eight unsigned little-endian 16-bit fields at offsets 0, 2 and so on up to
                // 14, using bytes 0 to 15; any bytes after that are ignored. For example, bytes
                // 0x01 0x00 at the start give pinMode 1. The arguments passed to VehicleSecurity
                // follow the offset order, which puts hornLock before engineBlock.
                val pinMode = data.readInt(Data.FORMAT_UINT16_LE, 0)
                val ignitionLock = data.readInt(Data.FORMAT_UINT16_LE, 2)
                val hornLock = data.readInt(Data.FORMAT_UINT16_LE, 4)
                val engineBlock = data.readInt(Data.FORMAT_UINT16_LE, 6)
                val doorLock = data.readInt(Data.FORMAT_UINT16_LE, 8)
                val trunkLock = data.readInt(Data.FORMAT_UINT16_LE, 10)
                val lightMode = data.readInt(Data.FORMAT_UINT16_LE, 12)
                val speedLimit = data.readInt(Data.FORMAT_UINT16_LE, 14)

                val security = VehicleSecurity(
                    pinMode,
                    ignitionLock,
                    hornLock,
                    engineBlock,
                    doorLock,
                    trunkLock,
                    lightMode,
                    speedLimit
                )

                // The parsed values are saved, yet the method still returns false.
                VehicleStore.save(security, context)
            }
            return false
        }

        /**
         * Reads one unsigned byte at the given offset, using the same readInt call as above.
         */
        fun readSecurityValue(data: SecurityData, index: Int): Int? {
            return data.readInt(Data.FORMAT_UINT8, index)
        }
    }
}
