/*
 * Subclassing TypeToken keeps the generic list-of-maps type available to Gson at runtime.
 */
package com.lanlazo.jjt_courier.kotlin.util

import com.google.gson.reflect.TypeToken

class ListToken : TypeToken<MutableList<MutableMap<String, String>>>() {}
