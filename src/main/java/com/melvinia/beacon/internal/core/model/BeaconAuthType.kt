package com.melvinia.beacon.internal.core.model

/**
 * How the beacon identifies its customers: by install id (basic) or by the host's signature.
 */
enum class BeaconAuthType {
    /**
     * These are lower-case constant names, and name() and valueOf use them exactly as written.
     */
    basic,
    secure
}
