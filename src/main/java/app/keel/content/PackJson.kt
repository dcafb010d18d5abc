package app.keel.content

import kotlinx.serialization.json.Json

/** Единый Json для пака: неизвестные ключи игнорируются. */
object PackJson {
    val json = Json {
        ignoreUnknownKeys = true
        // Default-valued fields are written too, so encoded output lists every field.
        encodeDefaults = true
        prettyPrint = true
    }
}
