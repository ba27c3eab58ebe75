/*
 * Holds a user's saved delivery address, with a one-line formatter and a minimum-length check on
 * its parts.
 */
package com.example.model

data class SavedAddress(
    val id: String = "",
    val userId: String = "",
    val label: String = "",
    val recipientName: String = "",
    val street: String = "",
    val houseNumber: String = "",
    val postalCode: String = "",
    val city: String = "",
    val deliveryInstructions: String = "",
    val isDefault: Boolean = false,
    val createdAt: String = "",
    val updatedAt: String = ""
) {
    /**
     * Only the outer whitespace is trimmed, so if every field is empty the result is ",".
     */
    fun formattedLine(): String = "$street $houseNumber, $postalCode $city".trim()

    /**
     * Fields are trimmed before counting, so spaces alone fail; a postal code of "123" fails and
     * "1234" passes.
     */
    fun isValidForDelivery(): Boolean =
        street.trim().length >= 2 && houseNumber.trim().isNotEmpty() &&
            postalCode.trim().length >= 4 && city.trim().length >= 2
}
