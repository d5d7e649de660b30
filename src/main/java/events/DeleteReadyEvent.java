package events;

/** The scooter is ready for the account deletion. */
public class DeleteReadyEvent {
}
