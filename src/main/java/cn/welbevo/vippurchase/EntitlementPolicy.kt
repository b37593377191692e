/*
 * Builds Entitlement snapshots from verification outcomes.
 */
package cn.welbevo.vippurchase

object EntitlementPolicy {
    /**
     * Unions every verified set, then keeps only configured ids: {a},{b,x} against {a,b} gives
     * {a,b}.
     */
    fun resolve(configured: Set<String>, verified: Collection<Set<String>>, pending: Boolean): Entitlement =
        Entitlement(Resolution.READY, verified.flatten().toSet().intersect(configured), pending)

    fun unavailable(pending: Boolean = false): Entitlement =
        Entitlement(Resolution.UNAVAILABLE, pending = pending)
}
