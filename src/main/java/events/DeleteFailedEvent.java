package events;

/** The scooter could not be readied for the account deletion. */
public class DeleteFailedEvent {
}
