/*
 * Defines menu categories with ids and English and Dutch titles, plus a lenient id parser.
 */
package com.example.model

enum class ProductCategory(val id: String, val titleEn: String, val titleNl: String) {
    /**
     * ALL is a regular entry, so fromId("all") returns ALL rather than the fallback.
     */
    ALL("all", "All Dishes", "Alles"),
    BURGERS("burgers", "Burgers", "Burgers"),
    SANDWICHES("sandwiches", "Sandwiches", "Broodjes"),
    CHICKEN("chicken", "Chicken & Bites", "Kip & Bites"),
    SIDES("sides", "Sides", "Bijgerechten"),
    SAUCES("sauces", "Sauces", "Sauzen"),
    DRINKS("drinks", "Drinks", "Dranken"),
    DESSERTS("desserts", "Desserts", "Desserts"),
    SALADS("salads", "Salads", "Salades"),
    COMBOS("combos", "Signature Combos", "Huis Menu Deals");

    companion object {
        /** Maps an id onto a category; unknown or missing ids fall back to [BURGERS]. */
        fun fromId(raw: String?): ProductCategory {
            // Null returns early, and a blank string trims to empty, matches no id and also
            // becomes BURGERS.
            val clean = raw?.trim()?.lowercase() ?: return BURGERS
            return entries.firstOrNull { it.id == clean } ?: BURGERS
        }
    }
}
