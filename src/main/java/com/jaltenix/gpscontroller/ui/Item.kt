/*
 * Holds one place or route entry's kind, id, name, category and favorite flag.
 */
package com.jaltenix.gpscontroller.ui

data class Item(
    val kind: Library.Kind,
    val id: String,
    val name: String,
    val category: String,
    val favorite: Boolean,
)
