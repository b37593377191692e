/*
 * Entitlement state: still checking, resolved, or unable to determine.
 */
package cn.welbevo.vippurchase

enum class Resolution { CHECKING, READY, UNAVAILABLE }
