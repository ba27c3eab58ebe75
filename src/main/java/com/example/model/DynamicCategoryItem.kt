/*
 * Holds a menu category with bilingual names, sort position and active flag, plus a starter list
 * of eight.
 */
package com.example.model

data class DynamicCategoryItem(
    val id: String,
    val nameEn: String,
    val nameNl: String,
    val sortOrder: Int = 0,
    val isActive: Boolean = true
) {
    /**
     * Picks the requested language but falls back to the other when it is blank, e.g. isNl true
     * with nameNl " " returns nameEn.
     */
    fun displayName(isNl: Boolean): String = if (isNl) nameNl.ifBlank { nameEn } else nameEn.ifBlank { nameNl }

    companion object {
        /**
         * The ids are distinct, sortOrder runs 1 through 8, and all entries start active.
         */
        val INITIAL_DEFAULTS = listOf(
            DynamicCategoryItem("burgers", "Burgers", "Burgers", 1, true),
            DynamicCategoryItem("sandwiches", "Sandwiches", "Broodjes", 2, true),
            DynamicCategoryItem("chicken", "Chicken & Bites", "Kip & Bites", 3, true),
            DynamicCategoryItem("sides", "Sides", "Bijgerechten", 4, true),
            DynamicCategoryItem("sauces", "Sauces", "Sauzen", 5, true),
            DynamicCategoryItem("drinks", "Drinks", "Dranken", 6, true),
            DynamicCategoryItem("desserts", "Desserts", "Desserts", 7, true),
            DynamicCategoryItem("salads", "Salads", "Salades", 8, true)
        )
    }
}
