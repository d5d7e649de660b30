package events;

/** The scooter's firmware revision was read. */
public class LockStateEvent {
}
