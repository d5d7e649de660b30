package app.security2

/**
 * Every value starts as null except armed, which starts as false.
 */
class VehicleSecuritySettings {

    var pinMode: Int? = null
    var ignitionLock: Int? = null
    var doorLock: Int? = null
    var engineBlock: Int? = null
    var hornLock: Int? = null
    var trunkLock: Int?=null
    var lightMode: Int? =null
    var speedLimit: Int?= null
    var alarmState: Int? = null
    var immobilizer: Int? =null
    var gpsMode: Int? = null
    var valetMode: Int? = null
    var sirenMode: Int? = null
    /** 1 while the scooter is ready to ride. */
    var status: Int? = null
    var remoteMode: Int? = null
    var armed: Boolean ?= false
    var windowLock: Int? =null
    var tiltSensor: Int? =null
    var shockSensor: Int? =null
    var backupMode: Int? = null
    // From the revision strings: the version the firmware query sends, and its build
    var hardwareVersion: Int? = null
    var hardwareBuild: Int? = null
    var firmwareVersion: Int? = null
    var firmwareBuild: Int? = null
    /**
     * reset sets armed to null rather than back to false. Readers of armed must treat null and
     * false separately.
     */
    fun reset() {
        this.pinMode = null
        this.ignitionLock =null
        this.hornLock = null
        this.engineBlock = null
        this.doorLock = null
        this.trunkLock = null
        this.lightMode =null
        this.speedLimit = null
        this.alarmState = null
        this.immobilizer = null
        this.valetMode = null
        this.gpsMode = null
        this.remoteMode = null
        this.armed = null
        this.sirenMode = null
        this.status = null
        this.windowLock = null
        this.tiltSensor = null
        this.shockSensor = null
        this.backupMode = null
        this.hardwareVersion = null
        this.hardwareBuild = null
        this.firmwareVersion = null
        this.firmwareBuild = null
    }
}
