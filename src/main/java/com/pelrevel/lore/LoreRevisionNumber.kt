package com.pelrevel.lore

import com.intellij.openapi.vcs.history.VcsRevisionNumber

/** IDE revision number for a Lore revision. [rev] is the display number; [signature] is stable. */
class LoreRevisionNumber(private val rev: String, val signature: String) : VcsRevisionNumber {
    override fun asString(): String = rev
    override fun compareTo(other: VcsRevisionNumber?): Int {
        // Non-numeric revisions compare as equal (0), so ordering holds only between numeric revs.
        val a = rev.toLongOrNull() ?: return 0
        val b = (other as? LoreRevisionNumber)?.rev?.toLongOrNull() ?: return 0
        return a.compareTo(b)
    }
    /**
     * Equality uses the signature, not the display number, so compareTo can return 0 for unequal
     * revisions.
     */
    override fun equals(other: Any?) = other is LoreRevisionNumber && other.signature == signature
    override fun hashCode() = signature.hashCode()
}
