/*
 * Keeps a fixed, in-memory product catalog and answers three kinds of lookup over it: by category,
 * by free-text search, and which image to use for a product. All three read the same immutable
 * list, and the two filtering lookups keep its order, so callers see items in the order they are
 * declared. The image lookup prefers the image stored on a matching product and only uses the
 * category text when the id is not in the catalog.
 */
package com.example.data

import com.example.R
import com.example.model.ProductCategory
import com.example.model.ProductItem

/**
 * Singleton holder, so every caller shares the one catalog list built on first access.
 */
object ProductCatalogRepository {
    /**
     * Eight items whose ids are all distinct; every entry is marked popular, and items with
     * nothing listed use an empty allergen list rather than null.
     */
    val products: List<ProductItem> = listOf(
        // Burgers
        ProductItem(
            id = "gac_smash_single",
            category = ProductCategory.BURGERS,
            nameEn = "Classic GAC Smash Burger",
            nameNl = "Klassieke GAC Smash Burger",
            descriptionEn = "Handcrafted seasoned beef smash patty, melted aged cheddar, crisp leaf lettuce, vine tomato, pickled cucumbers and signature GAC house sauce on a toasted brioche sesame bun.",
            descriptionNl = "Ambachtelijke rundvlees smash patty, gesmolten cheddar, verse sla, trostomaat, augurk en kenmerkende GAC huissaus op een getoast sesambroodje.",
            basePrice = 8.95,
            imageRes = R.drawable.gac_food_teaser,
            popular = true,
            tagEn = "Signature",
            tagNl = "Favoriet",
            allergens = listOf("Gluten", "Dairy", "Sesame", "Mustard"),
        ),
        ProductItem(
            id = "gac_smash_double",
            category = ProductCategory.BURGERS,
            nameEn = "Double Cheese Meatbite Burger",
            nameNl = "Double Cheese Meatbite Burger",
            descriptionEn = "Two sizzling smash patties layered with double cheddar, caramelized onions, smoked beef bacon strips, and bold Meatbite glaze.",
            descriptionNl = "Twee hete smash patties met dubbele cheddar, gekarameliseerde uitjes, runderbacon en krachtige Meatbite glaze.",
            basePrice = 11.50,
            imageRes = R.drawable.gac_interior,
            popular = true,
            tagEn = "Real Meat",
            tagNl = "Populair",
            allergens = listOf("Gluten", "Dairy", "Mustard"),
        ),

        // Chicken
        ProductItem(
            id = "gac_crispy_chicken",
            category = ProductCategory.CHICKEN,
            nameEn = "Spicy Crispy Chicken Burger",
            nameNl = "Pittige Krokante Kipburger",
            descriptionEn = "Tender 100% chicken breast fried to golden perfection in our handcrafted herb coating, spicy sauce, crunchy pickles and shredded lettuce.",
            descriptionNl = "Malse 100% kipfilet goudbruin gefrituurd in onze ambachtelijke kruidenkorst, pittige saus, knapperige augurken en verse ijsbergsla.",
            basePrice = 9.25,
            imageRes = R.drawable.gac_interior,
            popular = true,
            tagEn = "Bold Flavor",
            tagNl = "Krokant",
            allergens = listOf("Gluten", "Dairy", "Egg")
        ),
        ProductItem(
            id = "gac_chicken_tenders",
            category = ProductCategory.CHICKEN,
            nameEn = "Handcrafted Chicken Tenders (4 pcs)",
            nameNl = "Ambachtelijke Kip Tenders (4 stuks)",
            descriptionEn = "Four pieces of juicy whole-muscle chicken breast strips with signature crispy batter. Served with choice of dip.",
            descriptionNl = "Vier malse repen kipfilet in onze goudkrokante korst. Geserveerd met dip naar keuze.",
            basePrice = 6.95,
            imageRes = R.drawable.gac_food_teaser,
            popular = true,
            tagEn = "Handcrafted",
            tagNl = "Vers bereid",
            allergens = listOf("Gluten", "Dairy")
        ),

        // Sides
        ProductItem(
            id = "gac_skinon_fries",
            category = ProductCategory.SIDES,
            nameEn = "Golden Handcrafted Fries",
            nameNl = "Goudbruine Ambachtelijke Friet",
            descriptionEn = "Crispy golden skin-on fries tossed in signature GAC savory seasoning. Light, crunchy and satisfying.",
            descriptionNl = "Krokante goudgele friet met schil, op smaak gebracht met unieke GAC kruidenmix. Licht en knapperig.",
            basePrice = 3.95,
            imageRes = R.drawable.gac_interior,
            popular = true,
            tagEn = "Fresh Cut",
            tagNl = "Huisgemaakt",
            allergens = emptyList(),
        ),
        ProductItem(
            id = "gac_loaded_fries",
            category = ProductCategory.SIDES,
            nameEn = "Loaded Meatbite Cheesy Fries",
            nameNl = "Loaded Meatbite Friet met Kaassaus",
            descriptionEn = "Large portion of golden fries generously smothered in warm melted cheddar sauce, minced spring onions and crispy bacon bits.",
            descriptionNl = "Ruime portie verse friet overgoten met warme cheddar kaassaus, lente-ui en krokante bacon crunch.",
            basePrice = 5.95,
            imageRes = R.drawable.gac_counter_concept,
            popular = true,
            tagEn = "Cheesy",
            tagNl = "Rijk gevuld",
            allergens = listOf("Dairy")
        ),

        // Combos
        ProductItem(
            id = "gac_signature_combo",
            category = ProductCategory.COMBOS,
            nameEn = "GAC Signature Burger Combo",
            nameNl = "GAC Signature Burger Menu",
            descriptionEn = "Complete GAC experience: Your choice of Classic Smash Burger or Crispy Chicken Burger, served with golden fries and a chilled soft drink.",
            descriptionNl = "De complete GAC beleving: Keuze uit Classic Smash of Crispy Chicken Burger, geserveerd met verse goudgele friet en een koud drankje.",
            basePrice = 13.95,
            imageRes = R.drawable.gac_interior,
            popular = true,
            tagEn = "Best Value",
            tagNl = "Compleet Menu",
            allergens = listOf("Gluten", "Dairy", "Sesame"),
        ),

        // Drinks
        ProductItem(
            id = "gac_chilled_drinks",
            category = ProductCategory.DRINKS,
            nameEn = "Chilled Soft Drinks & Refresher",
            nameNl = "Koude Frisdranken & Refreshers",
            descriptionEn = "Ice-cold Coca-Cola, Fanta, Sprite, Sparkling Mineral Water or house iced tea served with fresh lime.",
            descriptionNl = "IJskoude Coca-Cola, Fanta, Sprite, Bruisend Mineraalwater of huisgemaakte ijsthee met verse limoen.",
            basePrice = 2.95,
            imageRes = R.drawable.gac_interior,
            popular = true,
            tagEn = "Ice Cold",
            tagNl = "Verfrissend",
            allergens = emptyList()
        )
    )

    /**
     * Filters on the enum value, so a category with no entries yields an empty list rather than an
     * error.
     */
    fun getByCategory(category: ProductCategory): List<ProductItem> {
        // ALL is a pseudo-category that returns the whole list instance unfiltered; any other
        // value builds a new list in declaration order, e.g. SIDES gives the two fries items.
        return if (category == ProductCategory.ALL) {
            products
        } else {
            products.filter { it.category == category }
        }
    }

    /**
     * Case-insensitive substring match over both languages' names and descriptions; tags and
     * allergens are not searched.
     */
    fun search(query: String): List<ProductItem> {
        // A blank or whitespace-only query returns the full catalog instead of matching every item
        // through an empty substring.
        if (query.isBlank()) return products
        // Trimming drops surrounding spaces only, so "  FRIES " becomes "fries" and matches three
        // items: both fries and the combo, whose English description mentions golden fries.
        val trimmed = query.trim().lowercase()
        return products.filter {
            it.nameEn.lowercase().contains(trimmed) ||
                it.nameNl.lowercase().contains(trimmed) ||
                it.descriptionEn.lowercase().contains(trimmed) ||
                it.descriptionNl.lowercase().contains(trimmed)
        }
    }

    /**
     * Returns a drawable resource id for a product, for example when the product's own record
     * comes from elsewhere and carries no usable image.
     */
    fun fallbackImageResFor(productId: String, categoryId: String): Int {
        // An id found in the catalog wins whatever categoryId says; otherwise the category text is
        // trimmed and lowercased, so " Sides " maps to the counter image and any unrecognised
        // category falls back to the food teaser.
        return products.firstOrNull { it.id == productId }?.imageRes ?: when (categoryId.trim().lowercase()) {
            "burgers" -> R.drawable.gac_food_teaser
            "chicken" -> R.drawable.gac_interior
            "sides" -> R.drawable.gac_counter_concept
            "combos" -> R.drawable.gac_interior
            "drinks" -> R.drawable.gac_interior
            else -> R.drawable.gac_food_teaser
        }
    }
}
