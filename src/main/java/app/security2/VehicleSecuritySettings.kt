/*
 * Mutable holder for vehicle state, settings and revision values, all of them nullable, which
 * reset clears back to null.
 */
package app.security2

class VehicleSecuritySettings {

    var pinMode: Int? = null
    var ignitionLock: Int? = null
    var doorLock: Int? = null
    var engineBlock: Int? = null
    var hornLock: Int? = null
    var trunkLock: Int?=null
    var lightMode: Int? =null
    var speed: Int?= null
    var power: Int? = null
    var battery: Int? =null
    var distance: Int? = null
    var consumption: Int? = null
    var rideTime: Int? = null
    /** 1 while the scooter is ready to ride. */
    var status: Int? = null
    var speedMode: Int? = null
    /**
     * Starts as false, but reset sets it to null, so readers must handle both values.
     */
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
     * Sets every field to null, including armed, which starts as false rather than null.
     */
    fun reset() {
        this.pinMode = null
        this.ignitionLock =null
        this.hornLock = null
        this.engineBlock = null
        this.doorLock = null
        this.trunkLock = null
        this.lightMode =null
        this.speed = null
        this.power = null
        this.battery = null
        this.consumption = null
        this.distance = null
        this.speedMode = null
        this.armed = null
        this.rideTime = null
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
