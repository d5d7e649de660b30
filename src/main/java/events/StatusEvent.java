package events;

/** The scooter's lock or ignition state changed. */
public class StatusEvent {
}
