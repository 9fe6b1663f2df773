/*
 * Creates the single AppState when the process starts and supplies Coil's image loader. The loader
 * uses RGB_565 bitmaps, which take half the memory of ARGB_8888, has no crossfade, and caps its
 * memory cache at 18% of available memory.
 */
package com.welrorel.app

import android.app.Application
import android.graphics.Bitmap
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache
import com.welrorel.app.data.AppState

class WelrorelApp : Application(), ImageLoaderFactory {
    lateinit var state: AppState
        private set

    override fun onCreate() {
        super.onCreate()
        state = AppState(this)
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .allowHardware(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .crossfade(false)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.18).build() }
        .apply {
            // If the loader is built before onCreate assigns state, Coil keeps its default HTTP
            // client instead of the API's client.
            if (this@WelrorelApp::state.isInitialized) okHttpClient(state.api.httpClient())
        }
        .build()
}
