/*
 * Load state of one format's ad, as a provider reports it.
 */
package cn.welbevo.adskit

enum class AdStatus {
    IDLE,
    LOADING,
    READY,

    /** 本次尝试已终止。 */
    UNAVAILABLE,
}
