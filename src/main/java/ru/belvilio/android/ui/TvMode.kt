/*
 * Decides whether to use the TV layout, and a caller override wins over the device checks.
 */
package ru.belvilio.android.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/** Определение TV-режима. Принудительно (forced) — всегда TV,
 *  иначе по FEATURE_LEANBACK / UI_MODE_TYPE_TELEVISION. */
object TvMode {
    fun detect(context: Context, forced: Boolean = false): Boolean {
        if (forced) return true
        // The as? cast gives null if the service is not a UiModeManager, and then only the
        // leanback feature check can return true.
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
