package events;

/** The scooter's status flags changed. */
public class VehicleInfoEvent {
}
