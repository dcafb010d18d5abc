package app.keel.runtime.rng

import kotlinx.serialization.Serializable

/**
 * Полное состояние потока: достаточно, чтобы продолжить детерминированно с
 * того же места после загрузки сохранения.
 */
@Serializable
data class RngState(val seed: Long, val counter: Long)
