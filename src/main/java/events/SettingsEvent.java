package events;

/** A command reached the scooter. */
public class SettingsEvent {
}
