package events;

/** The scooter accepted an unlock code. */
public class CodeAcceptedEvent {
}
