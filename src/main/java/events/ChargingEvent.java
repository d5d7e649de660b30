package events;

/** The scooter's info value changed. */
public class ChargingEvent {
}
