/*
 * Stores the product, category and add-on catalogs as JSON strings in one private
 * SharedPreferences file and rebuilds model lists from them. Each list type has a save and load
 * pair that share one preference key, and load reads back every field save writes. Product image
 * resources are the exception: they are never stored and load computes them again. Saves discard
 * every failure, so a caller never learns whether data was stored. Loads return null when nothing
 * is stored or any parsing step throws, and otherwise fill missing fields with defaults so partial
 * entries still load.
 */
package com.example.data

import android.content.Context
import com.example.model.AddonKind
import com.example.model.AvailabilityStatus
import com.example.model.DynamicCategoryItem
import com.example.model.ProductAddonMode
import com.example.model.ProductCategory
import com.example.model.ProductItem
import com.example.model.SauceExtraItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; each call reaches SharedPreferences through the application context.
 */
object CatalogCacheStore {
    /**
     * All three lists live in this one preferences file, so clearing it drops the whole cache.
     */
    private const val PREFS_NAME = "gac_catalog_cache"
    /**
     * Changing any of these key strings leaves earlier saved data unread, and the matching load
     * returns null until the next save.
     */
    private const val KEY_PRODUCTS = "cached_products_v1"
    private const val KEY_CATEGORIES = "cached_categories_v1"
    private const val KEY_ADDONS = "cached_addons_v1"

    /**
     * Overwrites the whole stored product list; an empty list is stored as "[]", which loads back
     * as an empty list rather than null.
     */
    fun saveProducts(context: Context, products: List<ProductItem>) {
        // Any exception during serialisation or the write is discarded. For example, Android's
        // JSONObject.put throws for a NaN or infinite basePrice; nothing is then written and the
        // previous cache stays.
        runCatching {
            val array = JSONArray()
            products.forEach { item ->
                array.put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("categoryId", item.categoryId)
                        put("nameEn", item.nameEn)
                        put("nameNl", item.nameNl)
                        put("descriptionEn", item.descriptionEn)
                        put("descriptionNl", item.descriptionNl)
                        put("basePrice", item.basePrice)
                        put("imageUrl", item.imageUrl)
                        // Enums are stored by their code so load can map them back through
                        // fromFirestore and fromCode.
                        put("availabilityStatus", item.availabilityStatus.code)
                        put("sortOrder", item.sortOrder)
                        put("addonMode", item.addonMode.code)
                        put("allowedAddonIds", JSONArray(item.allowedAddonIds))
                        put("isArchived", item.isArchived)
                        put("isComingSoonPreview", item.isComingSoonPreview)
                        // A null tag is stored as an empty string and load turns blank back into
                        // null, so null survives the round trip, though a blank non-null tag also
                        // comes back as null.
                        put("tagEn", item.tagEn ?: "")
                        put("tagNl", item.tagNl ?: "")
                        put("allergens", JSONArray(item.allergens))
                    }
                )
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later load in the same process sees the new list.
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PRODUCTS, array.toString())
                .apply()
        }
    }

    /**
     * Returns null if the key is absent, blank, or the stored text fails to parse; a stored empty
     * array gives an empty list.
     */
    fun loadProducts(context: Context): List<ProductItem>? {
        return runCatching {
            // This return null exits loadProducts itself because runCatching is inline, so a
            // missing entry never reaches getOrNull.
            val raw = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PRODUCTS, null)
                ?.takeIf { it.isNotBlank() }
                ?: return null
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // getJSONObject throws for a non-object element, which makes the whole load
                    // return null instead of skipping that entry.
                    val obj = array.getJSONObject(index)
                    val id = obj.optString("id")
                    // Missing fields fall back to defaults: categoryId to "burgers", basePrice to
                    // 0.0, booleans to false and strings to empty. sortOrder falls back to the
                    // entry's position, so a third entry without one gets 2.
                    val categoryId = obj.optString("categoryId", "burgers")
                    // Blank or missing ids are dropped, so ["a", "", "b"] becomes [a, b] and a
                    // missing array becomes an empty list.
                    val allowedIds = obj.optJSONArray("allowedAddonIds")
                        ?.let { arr -> buildList { for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(::add) } }
                        .orEmpty()
                    val allergens = obj.optJSONArray("allergens")
                        ?.let { arr -> buildList { for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(::add) } }
                        .orEmpty()
                    // imageRes is recomputed from id and categoryId rather than read from JSON.
                    // The archived flag is fed into the availability mapping as well as kept on
                    // the item.
                    add(
                        ProductItem(
                            id = id,
                            category = ProductCategory.fromId(categoryId),
                            nameEn = obj.optString("nameEn"),
                            nameNl = obj.optString("nameNl"),
                            descriptionEn = obj.optString("descriptionEn"),
                            descriptionNl = obj.optString("descriptionNl"),
                            basePrice = obj.optDouble("basePrice", 0.0),
                            imageRes = ProductCatalogRepository.fallbackImageResFor(id, categoryId),
                            categoryId = categoryId,
                            imageUrl = obj.optString("imageUrl"),
                            availabilityStatus = AvailabilityStatus.fromFirestore(
                                rawStatus = obj.optString("availabilityStatus"),
                                isArchived = obj.optBoolean("isArchived", false)
                            ),
                            sortOrder = obj.optInt("sortOrder", index),
                            addonMode = ProductAddonMode.fromCode(obj.optString("addonMode")),
                            allowedAddonIds = allowedIds,
                            isArchived = obj.optBoolean("isArchived", false),
                            isComingSoonPreview = obj.optBoolean("isComingSoonPreview", false),
                            tagEn = obj.optString("tagEn").takeIf { it.isNotBlank() },
                            tagNl = obj.optString("tagNl").takeIf { it.isNotBlank() },
                            allergens = allergens
                        )
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Stores categories the same way as products; only id, names, sort order and the active flag
     * are kept.
     */
    fun saveCategories(context: Context, categories: List<DynamicCategoryItem>) {
        runCatching {
            val array = JSONArray()
            categories.forEach { item ->
                array.put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("nameEn", item.nameEn)
                        put("nameNl", item.nameNl)
                        put("sortOrder", item.sortOrder)
                        put("isActive", item.isActive)
                    }
                )
            }
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CATEGORIES, array.toString())
                .apply()
        }
    }

    /**
     * Follows the same null rules as loadProducts, including the non-local return null when
     * nothing is stored.
     */
    fun loadCategories(context: Context): List<DynamicCategoryItem>? {
        return runCatching {
            val raw = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_CATEGORIES, null)
                ?.takeIf { it.isNotBlank() }
                ?: return null
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // A missing isActive defaults to true, so an entry without it counts as
                    // active; sortOrder again defaults to the entry's position.
                    val obj = array.getJSONObject(index)
                    add(
                        DynamicCategoryItem(
                            id = obj.optString("id"),
                            nameEn = obj.optString("nameEn"),
                            nameNl = obj.optString("nameNl"),
                            sortOrder = obj.optInt("sortOrder", index),
                            isActive = obj.optBoolean("isActive", true)
                        )
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Serialises add-ons together with their product and category targeting lists; failures are
     * discarded as in saveProducts.
     */
    fun saveAddons(context: Context, addons: List<SauceExtraItem>) {
        runCatching {
            val array = JSONArray()
            addons.forEach { item ->
                array.put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("kind", item.kind.code)
                        put("nameEn", item.nameEn)
                        put("nameNl", item.nameNl)
                        put("descriptionEn", item.descriptionEn)
                        put("descriptionNl", item.descriptionNl)
                        put("price", item.price)
                        put("imageUrl", item.imageUrl)
                        put("availabilityStatus", item.availabilityStatus.code)
                        put("sortOrder", item.sortOrder)
                        put("appliesToAllProducts", item.appliesToAllProducts)
                        put("productIds", JSONArray(item.productIds))
                        put("categoryIds", JSONArray(item.categoryIds))
                    }
                )
            }
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ADDONS, array.toString())
                .apply()
        }
    }

    /**
     * Returns null on absent, blank or unparseable data, like the other loads.
     */
    fun loadAddons(context: Context): List<SauceExtraItem>? {
        return runCatching {
            val raw = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ADDONS, null)
                ?.takeIf { it.isNotBlank() }
                ?: return null
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val obj = array.getJSONObject(index)
                    // Blank entries are dropped from both id lists, as in loadProducts.
                    val productIds = obj.optJSONArray("productIds")
                        ?.let { arr ->
                            buildList {
                                for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(::add)
                            }
                        }
                        .orEmpty()
                    val categoryIds = obj.optJSONArray("categoryIds")
                        ?.let { arr ->
                            buildList {
                                for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(::add)
                            }
                        }
                        .orEmpty()
                    // Unlike products, add-on availability is mapped without an archived flag. A
                    // missing appliesToAllProducts defaults to true and a missing price to 0.0.
                    add(
                        SauceExtraItem(
                            id = obj.optString("id"),
                            kind = AddonKind.fromCode(obj.optString("kind")),
                            nameEn = obj.optString("nameEn"),
                            nameNl = obj.optString("nameNl"),
                            descriptionEn = obj.optString("descriptionEn"),
                            descriptionNl = obj.optString("descriptionNl"),
                            price = obj.optDouble("price", 0.0),
                            imageUrl = obj.optString("imageUrl"),
                            availabilityStatus = AvailabilityStatus.fromFirestore(
                                rawStatus = obj.optString("availabilityStatus")
                            ),
                            sortOrder = obj.optInt("sortOrder", index),
                            appliesToAllProducts = obj.optBoolean("appliesToAllProducts", true),
                            productIds = productIds,
                            categoryIds = categoryIds
                        )
                    )
                }
            }
        }.getOrNull()
    }
}
