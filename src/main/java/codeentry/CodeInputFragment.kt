/*
 * Lets the user enter a six-position code made only of "0" and "1" with two buttons, then sends it
 * to the vehicle through VehicleBleManager. Each press fills the box at currentBox, marks it and
 * moves on, and confirm becomes enabled after the sixth press. Events from the app event bus are
 * subscribed in onCreateView and do one of three things: refresh button state, show a success
 * dialog when the code is accepted, or show an error. A help panel appears on resume until it has
 * been dismissed once.
 */
package codeentry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import fragments.BaseFragment
import app.security2.VehicleBleManager
import app.disposable.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import config.SdkConfig
import app.binding.FragmentBlockCodeBinding
import app.dialog.UnlockDialogs
import events.AlarmEvent
import events.ChargingEvent
import events.CodeAcceptedEvent
import events.ErrorEvent
import events.LockEvent
import it.hextech.stellantis.app.R

class CodeInputFragment :
	BaseFragment() {
	/**
	 * Assigned in onCreateView, so every method that touches a view must run after that call.
	 */
	lateinit var binding: FragmentBlockCodeBinding

	/**
	 * Each digit holds "" until its box is pressed, then "0" or "1"; confirm joins them in box
	 * order.
	 */
	private var digit1 = ""
	private var digit2 = ""
	private var digit3 = ""
	private var digit4 = ""
	private var digit5 = ""
	private var digit6 = ""

	/**
	 * Index, from 1 to 6, of the box the next press will fill; advanceBox wraps 7 back to 1.
	 */
	private var currentBox = 1
	/**
	 * Becomes true once all six boxes have been filled and stays true after the wrap, so further
	 * presses overwrite boxes from the first while confirm stays enabled; only resetCodeBoxes sets
	 * it back to false.
	 */
	private var canSubmit = false

	private val disposables = CompositeDisposable()

	/**
	 * Returns to the empty state, with no digits, plain borders, the first box selected and
	 * confirm disabled; cancel, initial setup and code acceptance all use it.
	 */
	private fun resetCodeBoxes() {
		digit1 = ""
		digit2 = ""
		digit3 = ""
		digit4 = ""
		digit5 = ""
		digit6 = ""

		resetBox(binding.codeBox1, binding.codeBoxImage1)
		resetBox(binding.codeBox2, binding.codeBoxImage2)
		resetBox(binding.codeBox3, binding.codeBoxImage3)
		resetBox(binding.codeBox4, binding.codeBoxImage4)
		resetBox(binding.codeBox5, binding.codeBoxImage5)
		resetBox(binding.codeBox6, binding.codeBoxImage6)

		currentBox = 1
		canSubmit = false
		binding.confirmButton.isEnabled = canSubmit
	}

	private fun resetBox(layout: RelativeLayout, image: ImageView) {
		image.visibility = View.GONE
		layout.setBackgroundResource(R.drawable.border_rounded_all)
	}

	private fun updateButtonsEnabled() {
		// Every button follows the connection state, so input is blocked while disconnected;
		// confirm also waits for all six boxes.
		if (activity.hasActiveScooter()) {
			binding.codeButton1.isEnabled = true
			binding.codeButton2.isEnabled = true
			binding.confirmButton.isEnabled = canSubmit
			binding.cancelButton.isEnabled = true
		} else {
			binding.codeButton1.isEnabled = false
			binding.codeButton2.isEnabled = false
			binding.confirmButton.isEnabled = false
			binding.cancelButton.isEnabled = false
		}
	}

	private fun setupListeners() {
		resetCodeBoxes()
		binding.confirmButton.isEnabled = false

		binding.codeButton1.setOnClickListener {
			changeDigit(true)
		}
		binding.codeButton2.setOnClickListener {
			changeDigit(false)
		}
		binding.cancelButton.setOnClickListener {
			resetCodeBoxes()
		}
		binding.confirmButton.setOnClickListener {
			// For example, pressing codeButton2, codeButton1, codeButton1, codeButton2,
			// codeButton2, codeButton1 yields "100110".
			val code = digit1 + digit2 + digit3 + digit4 + digit5 + digit6
			// With no manager instance the press does nothing and no loading is shown; once shown,
			// loading is hidden by showExitDialog when CodeAcceptedEvent arrives.
			VehicleBleManager.getInstance()?.also {
				showLoading()
				it.writePassword(true, code)
			}
		}

		binding.closeHelpButton.setOnClickListener {
			hideHelp()
		}
	}

	/**
	 * codeButton1 passes down = true and writes "0", and codeButton2 writes "1"; the when reads
	 * currentBox before highlightBox advances it, so the box and the digit that change always
	 * match.
	 */
	private fun changeDigit(down: Boolean) {
		when (currentBox) {
			1 -> {
				highlightBox(binding.codeBox1, binding.codeBoxImage1, down)
				digit1 = if (down) "0" else "1"
			}
			2 -> {
				highlightBox(binding.codeBox2, binding.codeBoxImage2, down)
				digit2 = if (down) "0" else "1"
			}
			3 -> {
				highlightBox(binding.codeBox3, binding.codeBoxImage3, down)
				digit3 = if (down) "0" else "1"
			}
			4 -> {
				highlightBox(binding.codeBox4, binding.codeBoxImage4, down)
				digit4 = if (down) "0" else "1"
			}
			5 -> {
				highlightBox(binding.codeBox5, binding.codeBoxImage5, down)
				digit5 = if (down) "0" else "1"
			}
			6 -> {
				highlightBox(binding.codeBox6, binding.codeBoxImage6, down)
				digit6 = if (down) "0" else "1"
			}
		}
	}

	private fun highlightBox(layout: RelativeLayout, image: ImageView, down: Boolean) {
		image.visibility = View.VISIBLE
		if (down) {
			image.setImageResource(R.drawable.ic_freccia_giu_larga)
		} else {
			image.setImageResource(R.drawable.ic_freccia_su_larga)
		}
		layout.setBackgroundResource(R.drawable.border_rounded_all_blue)
		// Advancing here means every digit press, whichever button, moves selection to the next
		// box.
		advanceBox()
	}

	// After the sixth box wrap back to the first and allow confirming
	private fun advanceBox() {
		currentBox += 1
		if (currentBox > 6) {
			currentBox = 1
			canSubmit = true
		}
		binding.confirmButton.isEnabled = canSubmit
	}

	private fun subscribeEvents() {
		// Work is subscribed on the io scheduler but observed on the main thread, because every
		// handler below changes views.
		disposables.add(
			activity.appInstance.eventBus.observe()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { event ->
					when (event) {
						is ChargingEvent -> {
							updateButtonsEnabled()
						}
						is AlarmEvent -> {
							updateButtonsEnabled()
						}
						is LockEvent -> {
							updateButtonsEnabled()
						}
						is CodeAcceptedEvent -> {
							// Acceptance path: loading is hidden, the boxes are cleared and the
							// success dialog is shown.
							showExitDialog()
						}
						is ErrorEvent -> {
							showError()
						}
					}
				})
	}

	private fun showExitDialog() {
		hideLoading()
		resetCodeBoxes()
		// The dialog's button handler leaves the screen through a back press.
		UnlockDialogs.showUnlockSuccess(activity) { _, _ ->
			activity.onBackPressed()
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		binding = FragmentBlockCodeBinding.inflate(layoutInflater)
		rootView = binding.root
		setupListeners()
		subscribeEvents()
		return rootView
	}

	override fun onResume() {
		super.onResume()
		// Shown on every resume until hideHelp records the flag as seen.
		if (!SdkConfig.getInstance().isHelpSeen()) {
			showHelp()
		}
		// Brings the buttons in line with the current connection each time the screen returns to
		// the foreground.
		updateButtonsEnabled()
	}

	override fun hideHelp() {
		super.hideHelp()
		binding.helpBack.visibility = View.GONE
		binding.helpManualCodeLong.visibility = View.GONE
		binding.helpCodeConfirm.visibility = View.GONE
		binding.helpCodeUndo.visibility = View.GONE
		SdkConfig.getInstance().setHelpSeen(true)
	}

	/** Metodo per mostrare il pannello help */
	override fun showHelp() {
		super.showHelp()
		binding.helpBack.visibility = View.VISIBLE
		binding.helpManualCodeLong.visibility = View.VISIBLE
		binding.helpCodeConfirm.visibility = View.VISIBLE
		binding.helpCodeUndo.visibility = View.VISIBLE
	}

	override fun isHelpEnabled(): Boolean {
		return true
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Pairs with the subscription added in onCreateView, so each new view starts its own
		// subscription.
		disposables.clear()
	}

	companion object {
		fun newInstance(): CodeInputFragment {
			return CodeInputFragment()
		}
	}
}
