/*
 * Displays the vehicle state held by VehicleBleManager on a dashboard and sends speed mode and LED
 * commands back to it. An event bus subscription made in onCreate and cleared in onDestroy drives
 * refreshes through updateReady and updateUi, and onResume refreshes again. Each command calls
 * showLoading before its write, and the spinner is removed only by the next updateUi, which
 * follows a later event or resume. A tap on the mode button opens a blurred picker overlay that
 * hideOverlay closes, and a help overlay is shown on resume until SdkConfig records it as seen.
 */
package app.driving

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import app.binding.FragmentDashboardBinding
import events.AlarmEvent
import events.BatteryEvent
import events.ChargingEvent
import events.ErrorEvent
import events.LockEvent
import imaging.BlurUtils
import it.hextech.stellantis.app.R
import kotlin.math.abs
import app.mainthread.MainScheduler
import app.background.IoScheduler
import config.SdkConfig
import app.disposable.CompositeDisposable
import fragments.BaseFragment
import app.security2.VehicleBleManager

class DrivingModeFragment : BaseFragment() {

    /**
     * Assigned in onCreateView, so reading it before the view exists fails; onEvent checks view
     * first for this reason.
     */
    lateinit var binding: FragmentDashboardBinding

    /**
     * Looked up on the activity, not in this fragment's layout, and used as the backdrop of the
     * mode picker overlay.
     */
    lateinit var blurView: View

    /**
     * True from opening the picker in onModeButtonClick until hideOverlay runs.
     */
    var overlayShown = false

    /**
     * Set only from the speedMode the vehicle reports, in updateUi and switchToPedestrian; the
     * button handlers request a mode but never assign it.
     */
    var mode = DriveMode.ECO
        private set

    /**
     * Tracks whether the fab is blinking, so the blink starts once on entering pedestrian mode and
     * stops once on leaving it.
     */
    private var animating = false
    private var vehicleReady = false
    /**
     * Reflects the last updateReady call; every command handler returns early while it is false.
     */
    val isVehicleReady: Boolean get() = vehicleReady

    /**
     * One instance lives as long as the fragment and is configured again by bindViews for each new
     * view.
     */
    private val blinkAnimation = AlphaAnimation(1f, 0f)

    /**
     * Holds the event bus subscription from onCreate until onDestroy clears it.
     */
    private val disposables = CompositeDisposable()

    /**
     * Copies the activity's hasActiveScooter result; called on resume and on charging, alarm and
     * lock events.
     */
    private fun updateReady() {
        vehicleReady = activity.hasActiveScooter()
    }

    /**
     * Subscribes on the IO scheduler and delivers on the main scheduler, so onEvent can touch
     * views directly.
     */
    private fun subscribeEvents() {
        disposables.add(
            activity.appInstance.eventBus
                .observe().subscribeOn(IoScheduler.get()).observeOn(MainScheduler.get())
                .subscribe { event -> onEvent(event) }
        )
    }

    /**
     * LockEvent refreshes readiness only, BatteryEvent refreshes the UI only, and other event
     * types are ignored. So is every event while there is no view; onResume catches up.
     */
    private fun onEvent(event: Any) {
        // Events can arrive after onCreate but before onCreateView, or after the view is gone,
        // when binding is missing or stale.
        if (view == null) return
        // ChargingEvent and AlarmEvent refresh both readiness and the UI, and ErrorEvent shows an
        // error.
        when (event) {
            is ChargingEvent -> {
                updateReady()
                updateUi()
            }

            is AlarmEvent -> {
                updateReady()
                updateUi()
            }

            is LockEvent -> {
                updateReady()
            }

            is BatteryEvent -> {
                updateUi()
            }

            is ErrorEvent -> {
                showError()
            }
        }
    }

    /**
     * Subscribing here rather than in onCreateView keeps a single subscription across view
     * recreations.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscribeEvents()
    }

    override fun onResume() {
        super.onResume()
        // The help overlay is shown first, then the dashboard is refreshed underneath it.
        if (!SdkConfig.getInstance().isHelpSeen()) {
            showHelpOverlay()
        }
        // Readiness is refreshed before updateUi so the button handlers see the current vehicle.
        updateReady()
        updateUi()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Uses the fragment's own layoutInflater and does not attach the layout to container.
        binding = FragmentDashboardBinding.inflate(layoutInflater)
        rootView = binding.root
        bindViews()
        return rootView
    }

    private fun bindViews() {
        blurView = activity.findViewById(R.id.blurView)
        blurView.setOnClickListener { onBlurClick(it) }

        // The gauges are display only; updateUi alone drives their progress.
        binding.speedGauge.setIsTouchEnabled(false)
        binding.fuelGauge.setIsTouchEnabled(false)

        // Fades the fab from opaque to transparent and back every 300 ms until the animation is
        // cleared.
        blinkAnimation.duration = 300
        blinkAnimation.interpolator = LinearInterpolator()
        blinkAnimation.repeatCount = Animation.INFINITE
        blinkAnimation.repeatMode = Animation.REVERSE
        binding.fab.clearAnimation()
        // A new view starts without blinking; updateUi starts it again in pedestrian mode.
        animating = false

        binding.fab.setOnClickListener { view -> onModeButtonClick(view) }
        // A long press is the only control that requests pedestrian mode.
        binding.fab.setOnLongClickListener { view -> onModeButtonLongClick(view) }

        val spacer = binding.spacer
        spacer.findViewById<MaterialButton>(R.id.normal_button)
            .setOnClickListener { view -> onNormalClick(view) }
        spacer.findViewById<MaterialButton>(R.id.eco_button)
            .setOnClickListener { view -> onEcoModeClick(view) }
        spacer.findViewById<MaterialButton>(R.id.sport_button)
            .setOnClickListener { view -> onSportClick(view) }

        // statusRow doubles as the LED toggle, handled by onIgnitionToggle.
        binding.actionButton.setOnClickListener { view -> onHelpClick(view) }
        binding.statusRow.setOnClickListener { view -> onIgnitionToggle(view) }
    }

    /**
     * A tap anywhere on the blurred backdrop closes the picker without sending a mode.
     */
    private fun onBlurClick(view: View?) {
        hideOverlay()
    }

    private fun onModeButtonClick(view: View?) {
        if (!isVehicleReady) return
        val manager: VehicleBleManager? = VehicleBleManager.getInstance()
        // In pedestrian mode a tap leaves it for ECO instead of opening the mode picker
        if (mode == DriveMode.PEDESTRIAN) {
            if (manager != null) {
                // Every speed mode or LED write is preceded by showLoading.
                showLoading()
                // mode is left as it is; it changes only when a later update reports speedMode.
                manager.writeSpeedMode(DriveMode.ECO)
            }
            return
        }
        // Snapshots the activity's main container, blurs it and sets it as the blurView
        // background, so the picker buttons in spacer appear over a frozen blurred copy while
        // scrollView is hidden.
        val snapshot = BlurUtils.capture(activity.getMainContainer())
        val blurred = BlurUtils.blur(activity, snapshot)
        val background = BitmapDrawable(resources, blurred)
        blurView.setBackground(background)
        blurView.visibility = View.VISIBLE
        binding.spacer.visibility = View.VISIBLE
        blurView.visibility = View.VISIBLE
        binding.scrollView.visibility = View.INVISIBLE
        activity.hideMainUi()
        overlayShown = true
    }

    /**
     * Returns true even when nothing is sent, so the long press is consumed and no tap follows it.
     */
    private fun onModeButtonLongClick(view: View?): Boolean {
        if (!isVehicleReady) return true
        val manager: VehicleBleManager? = VehicleBleManager.getInstance()
        if (manager != null) {
            showLoading()
            manager.writeSpeedMode(DriveMode.PEDESTRIAN)
        }
        return true
    }

    /**
     * Each picker button sends its mode and closes the overlay even when no manager exists; while
     * the vehicle is not ready it returns at once and the overlay stays open.
     */
    private fun onNormalClick(view: View?) {
        if (!isVehicleReady) return
        val manager: VehicleBleManager? = VehicleBleManager.getInstance()
        if (manager != null) {
            showLoading()
            manager.writeSpeedMode(DriveMode.NORMAL)
        }
        hideOverlay()
    }

    private fun onEcoModeClick(view: View?) {
        if (!isVehicleReady) return
        val manager: VehicleBleManager? = VehicleBleManager.getInstance()
        if (manager != null) {
            showLoading()
            manager.writeSpeedMode(DriveMode.ECO)
        }
        hideOverlay()
    }

    private fun onSportClick(view: View?) {
        if (!isVehicleReady) return
        val manager: VehicleBleManager? = VehicleBleManager.getInstance()
        if (manager != null) {
            showLoading()
            manager.writeSpeedMode(DriveMode.SPORT)
        }
        hideOverlay()
    }

    private fun onHelpClick(view: View?) {
        hideHelpOverlay()
    }

    /**
     * Does nothing without a manager; which LED state is written depends on the current
     * ignitionLock.
     */
    private fun onIgnitionToggle(view: View?) {
        if (!isVehicleReady) return
        val manager: VehicleBleManager? = VehicleBleManager.getInstance()
        if (manager != null) {
            val state = manager.vehicleState
            val lock = state.ignitionLock
            // Only an ignitionLock of 0, shown as off, sends true; 1 or a null value sends false.
            // For example lock 0 leads to writeLedState(true).
            val enable = lock != null && lock == 0
            showLoading()
            manager.writeLedState(enable)
        }
    }

    /**
     * Resets every field to a placeholder and then fills those the vehicle state supplies, so a
     * field whose value is null shows "----" or zero rather than an older reading.
     */
    private fun updateUi() {
        // Clears the spinner left by any command's showLoading, since an update is taken as the
        // reply.
        hideLoading()
        val manager: VehicleBleManager? = VehicleBleManager.getInstance()
        val state = if (manager == null) {
            null
        } else {
            manager.vehicleState
        }
        binding.speedGauge.setProgress(0)
        binding.fuelGauge.setProgress(0)
        binding.logo.visibility = View.INVISIBLE
        binding.icon.visibility = View.GONE
        binding.label.text = "----"
        binding.footer.text = "----"
        binding.subtitle.text = "----"
        binding.value.text = "----"
        binding.headline.text = "0"
        binding.divider.getBackground().setLevel(0)
        binding.title.text = "0%"
        if (state != null) {
            val lock = state.ignitionLock
            // Values other than 0 and 1 leave the logo and icon hidden and the label at "----".
            if (lock != null) {
                if (lock == 0) {
                    binding.logo.visibility = View.GONE
                    binding.icon.visibility = View.VISIBLE
                    binding.label.text = getString(R.string.off)
                } else if (lock == 1) {
                    binding.logo.visibility = View.VISIBLE
                    binding.icon.visibility = View.GONE
                    binding.label.text = getString(R.string.on)
                }
            }

            // Value is a duration in seconds, shown as mm:ss
            val rideTime = state.rideTime
            if (rideTime != null) {
                // For example 125 gives 2 and 5, shown as "02:05"; 6000 gives "100:00", since only
                // values under 10 are padded.
                val minutes = rideTime / 60
                val seconds = rideTime % 60
                val minutePart =
                    if (minutes < 10) "0" + minutes.toString() else "" + minutes.toString()
                val secondPart =
                    if (seconds < 10) "0" + seconds.toString() else "" + seconds.toString()
                val text = minutePart + ":" + secondPart
                binding.footer.text = text
            }

            val speed = state.speed
            if (speed != null) {
                binding.headline.text = speed.toString()
            }

            val battery = state.battery
            if (battery != null) {
                // Drawable levels run from 0 to 10000, so a percentage is scaled by 100: 42
                // becomes level 4200 and "42%".
                binding.divider.getBackground().setLevel(battery * 100)
                binding.title.text = battery.toString() + "%"
            }

            val distance = state.distance
            if (distance != null) {
                val value = distance.toDouble()
                val text: String
                // Below 1000 the value is shown as whole metres, otherwise as kilometres rounded
                // to a whole number: 850 gives "850 m" and 12400 gives "12 km".
                if (value < 1000.0) {
                    text = String.format(
                        "%.0f m",
                        value
                    )
                } else {
                    text = String.format(
                        "%.0f km",
                        value / 1000.0
                    )
                }
                binding.subtitle.text = text
            }

            val consumption = state.consumption
            if (consumption != null) {
                // The raw value is divided by 100 and rounded to a whole number: 2340 gives "23
                // Wh/km".
                val text = String.format(
                    "%.0f Wh/km",
                    consumption / 100.0
                )
                binding.value.text = text
            }

            // Positive values fill the first gauge, negative ones the second, capped at 100
            val power = state.power
            var level: Int
            if (power != null) {
                level = power
                val intLevel: Int
                // Zero leaves both gauges at their reset value of 0. For example 150 sets
                // speedGauge to 100 and fuelGauge to 0, while -40 sets fuelGauge to 40 and
                // speedGauge to 0.
                if (0 != level) {
                    if (level > 0) {
                        intLevel = level
                        if (intLevel <= 100) {
                            binding.speedGauge.setProgress(intLevel)
                        } else {
                            binding.speedGauge.setProgress(100)
                        }
                        binding.fuelGauge.setProgress(0)
                    } else {
                        intLevel = abs(level)
                        if (intLevel <= 100) {
                            binding.fuelGauge.setProgress(intLevel)
                        } else {
                            binding.fuelGauge.setProgress(100)
                        }
                        binding.speedGauge.setProgress(0)
                    }
                }
            }

            // 0..3 map to PEDESTRIAN, ECO, NORMAL and SPORT
            val modeCode = state.speedMode
            if (modeCode != null) {
                level = modeCode
                // A code outside 0..3 leaves mode unchanged, but the pedestrian check below still
                // runs on the previous mode.
                if (level != 0) {
                    if (level != 1) {
                        if (level != 2) {
                            if (level == 3) {
                                mode = DriveMode.SPORT
                            }
                        } else {
                            mode = DriveMode.NORMAL
                        }
                    } else {
                        mode = DriveMode.ECO
                    }
                } else {
                    mode = DriveMode.PEDESTRIAN
                }
                // Leaving pedestrian mode stops the blink here; entering it starts the blink in
                // switchToPedestrian.
                if (mode == DriveMode.PEDESTRIAN) {
                    switchToPedestrian()
                } else if (animating) {
                    animating = false
                    binding.fab.clearAnimation()
                }
            }
        }
        // Runs even when state or speedMode is null, so the icon matches whatever mode is
        // current.
        updateModeIcon()
    }

    /**
     * Guarded by animating so repeated updates in pedestrian mode do not restart the blink.
     */
    private fun switchToPedestrian() {
        mode = DriveMode.PEDESTRIAN
        updateModeIcon()
        if (!animating) {
            animating = true
            binding.fab.startAnimation(blinkAnimation)
        }
    }

    /**
     * PEDESTRIAN and ECO share ic_eco; only the blink tells them apart.
     */
    private fun updateModeIcon() {
        when (mode) {
            DriveMode.PEDESTRIAN -> {
                val icon = ContextCompat.getDrawable(activity, R.drawable.ic_eco)
                binding.fab.setImageDrawable(icon)
            }

            DriveMode.ECO -> {
                val icon = ContextCompat.getDrawable(activity, R.drawable.ic_eco)
                binding.fab.setImageDrawable(icon)
            }

            DriveMode.NORMAL -> {
                val icon = ContextCompat.getDrawable(activity, R.drawable.ic_normal)
                binding.fab.setImageDrawable(icon)
            }

            DriveMode.SPORT -> {
                val icon = ContextCompat.getDrawable(activity, R.drawable.ic_sport)
                binding.fab.setImageDrawable(icon)
            }
        }
    }

    /**
     * Undoes what onModeButtonClick shows, restores the activity chrome and refreshes the fab
     * icon.
     */
    fun hideOverlay() {
        blurView.visibility = View.GONE
        binding.scrollView.visibility = View.VISIBLE
        binding.spacer.visibility = View.GONE
        activity.showAllChrome()
        overlayShown = false
        updateModeIcon()
    }

    /**
     * Clears the composite holding the event subscription made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }

    /**
     * Asks the manager for info and ignition lock subscriptions; each call fetches the manager
     * anew and is skipped when it is null.
     */
    override fun onHide() {
        val vehicleManagerSub: VehicleBleManager? = VehicleBleManager.getInstance()
        if (vehicleManagerSub != null) {
            vehicleManagerSub.subscribeInfo()
        }
        val vehicleManagerVer: VehicleBleManager? = VehicleBleManager.getInstance()
        if (vehicleManagerVer != null) {
            vehicleManagerVer.subscribeIgnitionLock()
        }
    }

    /**
     * Reached from actionButton; hides every help view in the activity and layout and stores the
     * seen flag so onResume does not show the overlay again.
     */
    override fun hideHelpOverlay() {
        super.hideHelpOverlay()
        activity.showMainUi()
        activity.findViewById<View>(R.id.help_menu).setVisibility(View.GONE)
        activity.findViewById<View>(R.id.help_profile).setVisibility(View.GONE)
        activity.findViewById<View>(R.id.help_back_topbar).setVisibility(View.GONE)
        activity.findViewById<View>(R.id.help_fab_tab).setVisibility(View.GONE)
        binding.container.setVisibility(View.GONE)
        binding.divider7.setVisibility(View.GONE)
        binding.divider6.setVisibility(View.GONE)
        binding.divider1.setVisibility(View.GONE)
        binding.divider2.setVisibility(View.GONE)
        binding.divider5.setVisibility(View.GONE)
        binding.divider3.setVisibility(View.GONE)
        binding.divider4.setVisibility(View.GONE)
        SdkConfig.getInstance().setHelpSeen(true)
    }

    /**
     * Shows the help views and locks the activity UI; the seen flag is set only when
     * hideHelpOverlay runs.
     */
    override fun showHelpOverlay() {
        super.showHelpOverlay()
        activity.lockUi()
        activity.findViewById<View>(R.id.help_menu).setVisibility(View.VISIBLE)
        activity.findViewById<View>(R.id.help_profile).setVisibility(View.VISIBLE)
        activity.findViewById<View>(R.id.help_back_topbar).setVisibility(View.VISIBLE)
        activity.findViewById<View>(R.id.help_fab_tab).setVisibility(View.VISIBLE)
        binding.container.setVisibility(View.VISIBLE)
        binding.divider7.setVisibility(View.VISIBLE)
        binding.divider6.setVisibility(View.VISIBLE)
        binding.divider1.setVisibility(View.VISIBLE)
        binding.divider2.setVisibility(View.VISIBLE)
        binding.divider5.setVisibility(View.VISIBLE)
        binding.divider3.setVisibility(View.VISIBLE)
        binding.divider4.setVisibility(View.VISIBLE)
    }

    /**
     * createFragment returns a new instance with no arguments.
     */
    companion object Factory {
        fun createFragment(): DrivingModeFragment {
            return DrivingModeFragment()
        }
    }
}
