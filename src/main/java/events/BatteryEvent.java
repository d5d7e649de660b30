package events;

/** The scooter's riding values (battery, speed, mode) changed. */
public class BatteryEvent {
}
