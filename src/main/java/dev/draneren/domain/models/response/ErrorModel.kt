/*
 * Base type giving responses an error string that starts null; subclass data classes leave it out
 * of equals and toString.
 */
package dev.draneren.domain.models.response

open class ErrorModel {
    var error: String? = null
        /**
         * Other code can read error but cannot assign it.
         */
        private set
}
