/*
 * A chosen cart add-on whose display name falls back to the other language's name when blank.
 */
package com.example.model

data class SelectedCartAddon(
    val id: String,
    val kind: AddonKind = AddonKind.SAUCE,
    val nameEn: String,
    val nameNl: String,
    val price: Double
) {
    fun displayName(isNl: Boolean): String =
        when {
            isNl -> nameNl.ifBlank { nameEn }
            else -> nameEn.ifBlank { nameNl }
        }
}
