/*
 * Stores every Int the collected flow emits into the service's hideSecondsCached field, so the
 * latest value wins.
 */
package com.melmevan.translator.overlay

import kotlinx.coroutines.flow.FlowCollector

internal class HideSecondsCollector(val service: FloatService) : FlowCollector<Int> {
    override suspend fun emit(value: Int) { service.hideSecondsCached = value }
}
