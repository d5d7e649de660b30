/*
 * Screen actions for registration: continue with a serial, or show in-use or lookup-error
 * messages.
 */
package app.registration;

import it.belrolix.base.network.services.vehicle.model.VehicleSerial;

public interface RegistrationView {

    void submitSerial(VehicleSerial serial);

    void showSerialInUse();

    void showSerialLookupError();
}
