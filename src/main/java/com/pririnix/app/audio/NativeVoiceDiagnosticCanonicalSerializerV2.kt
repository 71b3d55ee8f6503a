/*
 * Validation runs in a fixed order: the key set, then the integer range over every nested value,
 * then each field against its schema kind from the lazily parsed outer contract. After that come
 * the scope rules selected by scopeKind, and finally the key set of the event's fields object.
 * matches only answers true or false, and validate turns each false into an
 * IllegalArgumentException naming the field. Lookups into the contract JSON throw JSONException
 * when an expected entry is absent.
 */
package com.pririnix.app.audio

import org.json.JSONObject

/**
 * Checks a canonical diagnostics envelope against the generated outer envelope contract: the exact
 * key set, each key's kind, the scope rules and the exact field set of the named event. Throws
 * IllegalArgumentException on the first broken rule.
 */
internal object NativeVoiceDiagnosticCanonicalSerializerV2 {
    /**
     * This is 2^53 - 1, the largest value below which every integer fits a double exactly.
     */
    private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L
    /**
     * Only lowercase hex is accepted, so an uppercase digest fails.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")
    /**
     * A token is 1 to 160 characters of letters, digits and the listed punctuation; any whitespace
     * fails.
     */
    private val TOKEN = Regex("^[A-Za-z0-9._:/,+|=-]{1,160}$")

    /**
     * The schema JSON is parsed on first use and then reused; if it is malformed, that first
     * validate call throws JSONException.
     */
    private val outer: JSONObject by lazy {
        JSONObject(NativeVoiceDiagnosticContractGeneratedV2.OUTER_ENVELOPE_SCHEMA_JSON)
    }

    fun validate(envelope: Map<String, NativeVoiceCanonicalJsonV2>) {
        // Set equality rejects both missing and extra keys, which lets the getValue calls further
        // down find every key.
        require(envelope.keys == NativeVoiceDiagnosticContractGeneratedV2.OUTER_EXACT_FIELDS) {
            "diagnostic envelope keys do not match the contract"
        }
        // This runs before any schema matching and reaches into nested arrays and objects.
        envelope.values.forEach(::requireSafeIntegers)
        val schemas = outer.getJSONObject("fieldSchemas")
        for ((key, value) in envelope) {
            require(matches(schemas.getJSONObject(key), value)) { "diagnostic envelope field $key is invalid" }
        }
        val scopeKind = (envelope.getValue("scopeKind") as NativeVoiceCanonicalJsonV2.Text).value
        val rule = outer.getJSONObject("scopeRules").getJSONObject(scopeKind)
        rule.optJSONArray("requiredNull")?.let { names ->
            for (index in 0 until names.length()) {
                // A listed name absent from the envelope yields Kotlin null, which is not equal to
                // the Null value, so it fails here but passes the requiredPresent check.
                require(envelope[names.getString(index)] == NativeVoiceCanonicalJsonV2.Null) { "scope rule broken" }
            }
        }
        rule.optJSONArray("requiredPresent")?.let { names ->
            for (index in 0 until names.length()) {
                require(envelope[names.getString(index)] != NativeVoiceCanonicalJsonV2.Null) { "scope rule broken" }
            }
        }
        val eventName = (envelope.getValue("eventName") as NativeVoiceCanonicalJsonV2.Text).value
        val fields = envelope.getValue("fields") as NativeVoiceCanonicalJsonV2.Object
        // Only the key set of fields is compared here; the values inside fields are not checked by
        // kind.
        require(fields.value.keys == NativeVoiceDiagnosticContractGeneratedV2.EVENT_EXACT_FIELDS.getValue(eventName)) {
            "diagnostic event fields do not match the contract"
        }
    }

    /**
     * An unknown kind falls to else and returns false, so that field is rejected.
     */
    private fun matches(schema: JSONObject, value: NativeVoiceCanonicalJsonV2): Boolean {
        val text = (value as? NativeVoiceCanonicalJsonV2.Text)?.value
        val integer = (value as? NativeVoiceCanonicalJsonV2.Integer)?.value
        val isNull = value == NativeVoiceCanonicalJsonV2.Null
        // For "hex", the regex is built on each call: minChars 8 and maxChars 16 give
        // ^[0-9a-f]{8,16}$. For "observation", only the state key of the object is checked.
        return when (schema.getString("kind")) {
            "literal" -> text == schema.getString("value")
            "literal_integer" -> integer == schema.getLong("value")
            "positive_integer" -> integer != null && integer > 0L
            "nonnegative_integer" -> integer != null && integer >= 0L
            "nullable_nonnegative_integer" -> isNull || (integer != null && integer >= 0L)
            "contract_sha256" -> text == NativeVoiceDiagnosticContractGeneratedV2.SCHEMA_DIGEST_SHA256
            "sha256" -> text != null && SHA256.matches(text)
            "id" -> NativeVoiceDiagnosticScopeV2.validId(text)
            "nullable_id" -> isNull || NativeVoiceDiagnosticScopeV2.validId(text)
            "event_name" -> NativeVoiceDiagnosticContractGeneratedV2.EVENT_IMPLEMENTED[text] == true
            "delivery_class" -> NativeVoiceDiagnosticDeliveryV2.entries.any { it.name == text }
            "enum" -> text != null && text in values(schema)
            "nullable_enum" -> isNull || (text != null && text in values(schema))
            "token" -> text != null && TOKEN.matches(text)
            "label" -> text != null && text.length in 1..80 && text.none { it.isISOControl() }
            "hex" -> text != null &&
                Regex("^[0-9a-f]{${schema.getInt("minChars")},${schema.getInt("maxChars")}}$").matches(text)
            "id_array" -> value is NativeVoiceCanonicalJsonV2.Array &&
                value.value.size <= schema.getInt("maxItems") &&
                value.value.all { NativeVoiceDiagnosticScopeV2.validId((it as? NativeVoiceCanonicalJsonV2.Text)?.value) }
            "observation" -> value is NativeVoiceCanonicalJsonV2.Object &&
                (value.value["state"] as? NativeVoiceCanonicalJsonV2.Text)?.value in
                NativeVoiceDiagnosticContractGeneratedV2.OBSERVATION_STATES
            "event_fields" -> value is NativeVoiceCanonicalJsonV2.Object
            else -> false
        }
    }

    /**
     * Duplicate entries in the values array collapse into the set.
     */
    private fun values(schema: JSONObject): Set<String> {
        val array = schema.getJSONArray("values")
        return (0 until array.length()).map { array.getString(it) }.toSet()
    }

    // The value model has no fraction, but a Long beyond 2^53 - 1 still cannot reach JS exactly.
    private fun requireSafeIntegers(value: NativeVoiceCanonicalJsonV2) {
        // Example: Integer 9_007_199_254_740_992 fails, while Text and Null values pass untouched.
        when (value) {
            is NativeVoiceCanonicalJsonV2.Integer -> require(value.value in -MAX_SAFE_INTEGER..MAX_SAFE_INTEGER) {
                "diagnostic envelope integer is not safe"
            }
            is NativeVoiceCanonicalJsonV2.Array -> value.value.forEach(::requireSafeIntegers)
            is NativeVoiceCanonicalJsonV2.Object -> value.value.values.forEach(::requireSafeIntegers)
            else -> Unit
        }
    }
}
