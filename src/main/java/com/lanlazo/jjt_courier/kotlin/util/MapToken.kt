/*
 * A TypeToken subclass that carries Map<String, String> for Gson parsing.
 */
package com.lanlazo.jjt_courier.kotlin.util

import com.google.gson.reflect.TypeToken

class MapToken : TypeToken<Map<String, String>>() {}
