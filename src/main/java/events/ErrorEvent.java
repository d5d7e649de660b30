package events;

/** A write to the scooter failed. */
public class ErrorEvent {
}
