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
    var ledMode: Int? = null
    var remoteMode: Int? = null
    var armed: Boolean ?= false
    var windowLock: Int? =null
    var tiltSensor: Int? =null
    var shockSensor: Int? =null
    var backupMode: Int? = null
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
        this.remoteMode = null
        this.armed = null
        this.sirenMode = null
        this.ledMode = null
        this.windowLock = null
        this.tiltSensor = null
        this.shockSensor = null
        this.backupMode = null
    }
}
