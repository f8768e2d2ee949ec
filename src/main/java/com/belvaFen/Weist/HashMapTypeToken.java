package com.belvaFen.Weist;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Type token used with Gson so the JSON payload can be mapped into a typed {@link HashMap}.
 */
class HashMapTypeToken extends TypeToken<HashMap<String, Object>> {
}
