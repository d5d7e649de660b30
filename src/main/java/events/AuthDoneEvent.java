package events;

/** The scooter accepted the password of an authentication, or none was needed. */
public class AuthDoneEvent {
}
