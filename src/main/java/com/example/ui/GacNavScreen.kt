/*
 * Pairs each screen destination with the route string that serves as its navigation key.
 */
package com.example.ui

enum class GacNavScreen(val route: String) {
    HOME("home"),
    /**
     * Route strings need not match the constant names, as this one shows.
     */
    MENU("our_menu"),
    ORDERS("orders"),
    ACCOUNT("account"),
    ABOUT("about_us"),
    CONTACT("contact"),
    NOTIFICATIONS("notifications"),
    CART("cart"),
    PROFILE("profile"),
    MENU_DETAIL("menu_detail"),
    SUPPORT("support"),
    PRIVACY_POLICY("privacy_policy"),
    TERMS_CONDITIONS("terms_conditions")
}
