/*
 * Holds at most 64 diagnostic scopes by recorder scope key; reads also refresh an entry's recency.
 */
package com.pririnix.app.audio

/**
 * 诊断 scope 的 LRU 缓存:LinkedHashMap accessOrder=true,超过 64 条时淘汰最久未访问的条目。
 */
internal class RecorderDiagnosticScopeCache :
    LinkedHashMap<AudioStreamModule.RecorderDiagnosticScopeKey, NativeVoiceDiagnosticScopeV2>(32, 0.75f, true) {
  companion object {
    /** 缓存条目上限。 */
    const val MAX_ENTRIES = 64
  }

  /**
   * Checked after each insert; adding the 65th entry pushes size over the cap and evicts the least
   * recently accessed one.
   */
  override fun removeEldestEntry(
    eldest: MutableMap.MutableEntry<AudioStreamModule.RecorderDiagnosticScopeKey, NativeVoiceDiagnosticScopeV2>?
  ): Boolean = size > MAX_ENTRIES
}
