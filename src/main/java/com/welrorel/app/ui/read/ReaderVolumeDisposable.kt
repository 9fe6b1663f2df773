package com.welrorel.app.ui.read

import androidx.compose.runtime.DisposableEffectResult

import com.welrorel.app.MainActivity

// Clears the activity's reader volume handler when the effect is disposed.
internal fun readerVolumeDisposable(activity: MainActivity?): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            // A null activity makes disposal a no-op rather than a failure.
            activity?.readerVolume = null
        }
    }
