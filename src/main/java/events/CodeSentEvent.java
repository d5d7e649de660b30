package events;

/** An unlock code was written to the scooter. */
public class CodeSentEvent {
}
