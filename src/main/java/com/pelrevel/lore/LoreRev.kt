package com.pelrevel.lore

import java.util.Date

/** One `lore file history` entry. */
data class LoreRev(
    val revision: String, // rev number
    val signature: String, // rev signature, stable identity
    val date: Date?,
    val creator: String
)
