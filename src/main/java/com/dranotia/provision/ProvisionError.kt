package com.dranotia.provision

/**
 * Why a setup-code string could not become a [Provisioning] profile.
 *
 * Each case carries its own user-facing copy in [userMessage].
 */
enum class ProvisionError(val userMessage: String) {
    /** Something other than a lesha setup code was supplied. */
    NOT_LESHA("Not a lesha setup code."),

    /** The setup code is damaged or incomplete. */
    CORRUPTED("This setup code is damaged or incomplete. Ask for a fresh one."),

    /**
     * Distinct from [CORRUPTED]: the code is not damaged, but this build of the app cannot use
     * it, so the user is told to update the app instead.
     */
    BAD_VERSION("Update the app to use this setup code."),

    /** The setup code is past its validity and a new one is needed. */
    EXPIRED("This setup code has expired. Generate a new one."),
}
