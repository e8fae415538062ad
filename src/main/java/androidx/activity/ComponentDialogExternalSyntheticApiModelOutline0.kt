/*
 * Wraps single framework calls in static methods: all but one either build a platform object, read
 * or write one of its properties, or cast a value, and return at once. They hold no state and
 * share none, so they can be called in any order from Kotlin or, through @JvmStatic, as plain
 * static methods from Java.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newNotificationChannel(id: String?, name: CharSequence?, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun newJobWorkItem(intent: Intent?): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun getDialogBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        return componentDialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun doNothing() {
    }

    @JvmStatic
    fun newShortcutInfoBuilder(context: Context?, id: String?): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun toOnBackInvokedCallback(callback: Any?): OnBackInvokedCallback? {
        // The cast targets a nullable type, so null passes through as null, while a non-null value
        // that is not an OnBackInvokedCallback throws ClassCastException.
        return callback as OnBackInvokedCallback?
    }

    @JvmStatic
    fun newOutputConfiguration(surfaceSize: Size?, klass: Class<*>?): OutputConfiguration {
        return OutputConfiguration(surfaceSize, klass)
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Writes the field on the caller's Configuration itself and returns nothing.
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(layoutParams: WindowManager.LayoutParams, mode: Int) {
        layoutParams.layoutInDisplayCutoutMode = mode
    }

    @JvmStatic
    fun newUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }
}
