package events;

/** The scooter's hardware revision was read. */
public class PairingStartEvent {
}
