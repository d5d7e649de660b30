/*
 * Shows a vehicle security screen whose toggle groups send LED and lock states over BLE through
 * the VehicleBleManager singleton, and whose checked states are redrawn from that manager's
 * vehicleState. A user toggle shows a loading indicator and sends the write. Events then arrive
 * from the activity's event bus, which is subscribed in onCreate and delivered on the main thread.
 * Charging, Alarm and Lock events rerun the enable logic and the sync, and the sync also hides the
 * loading indicator. onResume runs the same two steps, and SdkConfig remembers whether details
 * were hidden between hideDetails and onResume.
 */
package app.vehicle.security

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.SettingBinding
import app.security2.VehicleBleManager
import app.security2.VehicleSecuritySettings
import com.google.android.material.button.MaterialButtonToggleGroup
import app.disposable.CompositeDisposable
import config.SdkConfig
import events.AlarmEvent
import events.ChargingEvent
import events.ErrorEvent
import events.LockEvent
import events.StatusEvent
import fragments.BaseFragment
import it.hextech.stellantis.app.R
import it.belrolix.base.AppServices
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SecurityFragment : BaseFragment() {

    /**
     * Assigned in onCreateView; every method that reads or changes views depends on it having been
     * inflated.
     */
    lateinit var binding: SettingBinding

    /**
     * Holds the event bus subscription made in onCreate and is disposed only in onDestroy, so
     * events keep arriving for as long as the fragment exists.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Seventh and eighth start disabled and are enabled only when connected and the stored
     * security record has a seq. Ninth (firmware check) needs only an active BLE session.
     */
    private fun updateButtonsEnabled() {
        // Seventh and eighth are reset first so they stay disabled unless the seq check below
        // turns them back on.
        binding.buttonEighth.isEnabled = false
        binding.buttonSeventh.isEnabled = false
        binding.buttonNinth.isEnabled = activity.isScooterReady(true)

        // Without an active scooter, every control button except first and ninth is disabled.
        if (activity.hasActiveScooter()) {
            binding.buttonThird.isEnabled = true
            binding.buttonSecond.isEnabled = true
            binding.buttonFifth.isEnabled = true
            binding.buttonFourth.isEnabled = true
            binding.buttonTenth.isEnabled = true
            binding.buttonEleventh.isEnabled = true
            binding.buttonSixth.isEnabled = true

            val data = AppServices.getVehicleData()
            val security: VehicleSecurity? = data?.security
            if (security != null && security.seq != null) {
                binding.buttonEighth.isEnabled = true
                binding.buttonSeventh.isEnabled = true
            }

        } else {
            binding.buttonThird.isEnabled = false
            binding.buttonSecond.isEnabled = false
            binding.buttonFifth.isEnabled = false
            binding.buttonFourth.isEnabled = false
            binding.buttonTenth.isEnabled = false
            binding.buttonEleventh.isEnabled = false
            binding.buttonSixth.isEnabled = false
        }
    }

    private fun bindListeners() {
        // Both toggle groups also fire when isChecked is set in code; the handlers filter those
        // calls out with isPressed.
        binding.toggleGroupSecond.addOnButtonCheckedListener { group, checkedId, isChecked ->
            this.onIgnitionLockToggled(
                group,
                checkedId,
                isChecked
            )
        }
        binding.toggleGroupFirst.addOnButtonCheckedListener { group, checkedId, isChecked ->
            this.onPinModeToggled(
                group,
                checkedId,
                isChecked
            )
        }
        binding.buttonSixth.setOnClickListener { this.onRefreshClicked(it) }
        binding.buttonFirst.setOnClickListener { this.onBackClicked(it) }
        binding.buttonNinth.setOnClickListener { this.onFirmwareCheckClicked(it) }
    }

    private fun onIgnitionLockToggled(group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean) {
        // Returns unless the user is physically pressing fourth or fifth, so the resets in
        // syncCheckedStates don't send a BLE write.
        if (!binding.buttonFourth.isPressed && !binding.buttonFifth.isPressed) {
            return
        }

        val vehicleBleManager = VehicleBleManager.getInstance()

        // With no manager instance the toggle is ignored and no loading indicator is shown.
        vehicleBleManager ?: return

        // The indicator stays up until an event leads to syncCheckedStates, which hides it.
        showLoading()

        // Sends true when fifth was chosen and false when fourth was.
        vehicleBleManager.writeLedState(
            binding.buttonFifth.isChecked
        )
    }

    private fun onPinModeToggled(
        group: MaterialButtonToggleGroup,
        checkedId: Int,
        isChecked: Boolean
    ) {
        // Same isPressed guard as onIgnitionLockToggled; third checked maps to pinMode 1, second to 0.
        if (!binding.buttonSecond.isPressed && !binding.buttonThird.isPressed) {
            return
        }

        val vehicleBleManager = VehicleBleManager.getInstance()
        vehicleBleManager ?: return

        showLoading()
        vehicleBleManager.writeLockState(binding.buttonThird.isChecked)
    }

    private fun onRefreshClicked(view: View) {
        activity.loadProfileAndSubscriptions()
    }

    private fun onBackClicked(view: View) {
        hideDetails()
    }

    private fun onFirmwareCheckClicked(view: View) {
        activity.checkFirmwareList(true)
    }

    /**
     * Called after ignitionLock is synced; fourth checked shows imageFirst, while fifth or neither
     * shows imageSecond.
     */
    private fun updatePanelVisibility() {
        if (binding.buttonFourth.isChecked) {
            binding.imageFirst.visibility = View.VISIBLE
            binding.imageSecond.visibility = View.GONE
        } else {
            binding.imageFirst.visibility = View.GONE
            binding.imageSecond.visibility = View.VISIBLE
        }
    }

    private fun subscribeEvents() {
        // The subscription works on io and delivers on the main thread because onEvent changes
        // views.
        val observable = activity.appInstance.eventBus
            .observe()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        disposables.add(
            observable.subscribe { event ->
                onEvent(event)
            }
        )
    }

    /**
     * StatusEvent only resyncs checked states without recomputing which buttons are enabled;
     * ErrorEvent shows an error, and other event types are ignored.
     */
    private fun onEvent(vehicleEvent: Any) {
        if (vehicleEvent is ChargingEvent) {
            updateButtonsEnabled()
            syncCheckedStates()
        } else if (vehicleEvent is AlarmEvent) {
            updateButtonsEnabled()
            syncCheckedStates()
        } else if (vehicleEvent is LockEvent) {
            updateButtonsEnabled()
            syncCheckedStates()
        } else if (vehicleEvent is StatusEvent) {
            syncCheckedStates()
        } else if (vehicleEvent is ErrorEvent) {
            showError()
        }
    }

    private fun syncCheckedStates() {
        // Every update event handled in onEvent except ErrorEvent reaches this method, so a
        // loading indicator started by a toggle ends on the next such event.
        hideLoading()

        var bleManager: VehicleBleManager? = VehicleBleManager.getInstance()
        val securitySettings: VehicleSecuritySettings? = bleManager?.vehicleState

        // All eight checked states are cleared first, so a null field in vehicleState leaves both
        // of its options unchecked; tenth and eleventh are only ever cleared here.
        binding.buttonThird.isChecked = false
        binding.buttonSecond.isChecked = false
        binding.buttonFifth.isChecked = false
        binding.buttonFourth.isChecked = false
        binding.buttonTenth.isChecked = false
        binding.buttonEleventh.isChecked = false
        binding.buttonSeventh.isChecked = false
        binding.buttonEighth.isChecked = false

        if (securitySettings != null) {
            if (securitySettings.ignitionLock != null) {
                // ignitionLock 0 checks fourth, 1 checks fifth, and any other value checks
                // neither; for example, ignitionLock=1 checks fifth, and updatePanelVisibility
                // then shows imageSecond.
                if (securitySettings.ignitionLock == null || securitySettings.ignitionLock != 0) {
                    if (securitySettings.ignitionLock != null && securitySettings.ignitionLock == 1) {
                        binding.buttonFifth.isChecked = true
                    }
                } else {
                    binding.buttonFourth.isChecked = true
                }
                updatePanelVisibility()
            }
            if (securitySettings.pinMode != null) {
                // pinMode follows the same mapping: 0 checks second, 1 checks third, and other
                // values check neither.
                if (securitySettings.pinMode == null || securitySettings.pinMode != 0) {
                    if (securitySettings.pinMode != null && securitySettings.pinMode == 1) {
                        binding.buttonThird.isChecked = true
                    }
                } else {
                    binding.buttonSecond.isChecked = true
                }

            }
            val data = AppServices.getVehicleData()
            val security: VehicleSecurity? = data?.security
            // Armed state is shown only when the stored record has a seq, the same rule that
            // enables seventh and eighth; armed=true checks eighth and false checks seventh.
            if (security != null && security.seq != null && securitySettings.armed != null) {
                if (securitySettings.armed!!) {
                    binding.buttonEighth.isChecked = true
                } else {
                    binding.buttonSeventh.isChecked = true
                }
            }
        }
    }

    override fun onHide() {
        // The info subscription is requested before subscribeAll; each call fetches the singleton
        // again and does nothing if there is none.
        var bleManager: VehicleBleManager? = VehicleBleManager.getInstance()
        bleManager?.subscribeInfo()

        bleManager = VehicleBleManager.getInstance()
        bleManager?.subscribeAll()
    }

    override fun hideDetails() {
        super.hideDetails()
        activity.showMainUi()
        // help_back_topbar is found in the activity's layout, not in the binding.
        activity.findViewById<View>(R.id.help_back_topbar).visibility = View.GONE
        binding.rootRelativeLayout.visibility = View.GONE
        binding.viewSecond.visibility = View.GONE
        binding.viewThird.visibility = View.GONE
        binding.viewFirst.visibility = View.GONE
        // This flag is read by onResume, so the details stay hidden when the fragment resumes.
        SdkConfig.getInstance().setDetailsHidden(true)
    }

    override fun showDetails() {
        super.showDetails()
        // lockUi here pairs with showMainUi in hideDetails around the time the details panel is
        // visible.
        activity.lockUi()
        activity.findViewById<View>(R.id.help_back_topbar).visibility = View.VISIBLE
        binding.rootRelativeLayout.visibility = View.VISIBLE
        binding.viewSecond.visibility = View.VISIBLE
        binding.viewThird.visibility = View.VISIBLE
        binding.viewFirst.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscribeEvents()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with the fragment's own layoutInflater and not attached to container; the
        // returned root becomes the fragment's view.
        binding = SettingBinding.inflate(layoutInflater)

        rootView = binding.root
        // Listeners are attached once per inflation, after binding has been assigned.
        bindListeners()

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onResume() {
        super.onResume()
        if (!SdkConfig.getInstance().isDetailsHidden()) {
            showDetails()
        }
        // Enabled states are computed before checked states, the same order onEvent uses.
        updateButtonsEnabled()
        syncCheckedStates()
    }

    companion object Factory {
        /**
         * Plain factory; the fragment takes no arguments.
         */
        fun create(): SecurityFragment {
            return SecurityFragment()
        }
    }
}
