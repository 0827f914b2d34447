/*
 * Represents an outcome as either a success value or an error value.
 */
package com.epson.iprint.storage

sealed class Result<out DATA, out ERROR> {
    data class Success<DATA>(val dat: DATA) : Result<DATA, Nothing>()
    data class Failure<ERROR>(val err: ERROR) : Result<Nothing, ERROR>()
}
