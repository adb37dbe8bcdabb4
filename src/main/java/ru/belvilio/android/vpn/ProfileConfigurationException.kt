/*
 * A configuration failure whose message is the shared ConnectionFailurePolicy configuration text.
 */
package ru.belvilio.android.vpn

class ProfileConfigurationException : IllegalStateException(
    ConnectionFailurePolicy.CONFIGURATION_MESSAGE,
)
