/*
 * Holds a price as its original decimal text plus a currency code.
 */
package ru.belvilio.android.data

data class PaymentQuote(val amount: String, val currency: String)
