package com.normerel.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Panels send loosely formed JSON (unquoted values, empty bodies), so it is read leniently. */
object XtreamJson {
    private val json = Json { isLenient = true; ignoreUnknownKeys = true }

    /** An empty body reads as JSON null, which callers treat as "no rows". */
    fun parseRoot(body: String): JsonElement =
        if (body.isBlank()) JsonNull else json.parseToJsonElement(body)
}
