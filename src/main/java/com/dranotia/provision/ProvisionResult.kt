package com.dranotia.provision

/**
 * Outcome of parsing a setup code.
 */
sealed interface ProvisionResult {
    data class Success(val provisioning: Provisioning) : ProvisionResult

    /**
     * Holds the same ProvisionError a ProvisionException wraps, without throwing.
     */
    data class Failure(val error: ProvisionError) : ProvisionResult
}
