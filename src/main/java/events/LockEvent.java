package events;

/** Bluetooth is on, or a scan started. */
public class LockEvent {
}
