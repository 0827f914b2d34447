/*
 * Emits a value to a shared flow inside a launched coroutine, so the caller never suspends.
 */
package com.epson.photopicker.common.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

fun <T> MutableSharedFlow<T>.tryEmitV2(
    coroutineScope: CoroutineScope,
    value: T
) {
    coroutineScope.launch {
        emit(value)
    }
}
