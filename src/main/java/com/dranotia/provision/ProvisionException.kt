/*
 * Wraps a ProvisionError in a throwable; its message is the constant's name, not userMessage.
 */
package com.dranotia.provision

class ProvisionException(val error: ProvisionError) : Exception(error.name)
