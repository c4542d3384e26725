package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.FinApplet
import java.util.Comparator

/**
 * Makes the order of the used-applet list: the applet used last comes first.
 */
internal object LastUsedFirstComparatorFactory : () -> Comparator<FinApplet> {
    override fun invoke(): Comparator<FinApplet> {
        return Comparator { a, b -> b.timeLastUsed.compareTo(a.timeLastUsed) }
    }
}
