package events;

/** The scooter refused the password of an authentication. */
public class AuthCancelledEvent {
}
