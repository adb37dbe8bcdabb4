/*
 * Device-limit message text plus whether buying extra places is offered.
 */
package ru.belvilio.android.data

data class DeviceLimitNotice(
    val description: String,
    val canBuy: Boolean,
)
