// Stand-in for React Native's HeadlessJsTaskConfig: which JavaScript task to run, and how.
package com.facebook.react.jstasks

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: Map<String, Any?>,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)
