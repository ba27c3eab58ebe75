/*
 * Compares saved addresses so that isDefault true sorts before false, and all other pairs compare
 * equal.
 */
package com.example.data

import com.example.model.SavedAddress

private class SavedAddressDefaultFirstComparator : Comparator<SavedAddress> {
    override fun compare(a: SavedAddress, b: SavedAddress): Int =
        compareValues(b.isDefault, a.isDefault)
}
