package it.belrolix.base.feature.ota

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuServiceInitiator

/**
 * Nordic DFU service that OtaActivity starts; its notification opens the update screen.
 */
class DfuService : DfuBaseService() {

    override fun onCreate() {
        super.onCreate()
        // The foreground notification needs its channel on Android 8+.
        DfuServiceInitiator.createDfuNotificationChannel(this)
    }

    override fun getNotificationTarget(): Class<out Activity> = OtaActivity::class.java
}
