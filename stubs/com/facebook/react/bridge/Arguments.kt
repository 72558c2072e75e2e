// Stand-in for React Native's Arguments: the maps handed to JavaScript.
package com.facebook.react.bridge

object Arguments {
  fun createMap(): MutableMap<String, Any?> = HashMap()
}
