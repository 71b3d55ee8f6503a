/*
 * Function object that labels a source plan entry with its source's string form.
 */
package com.pririnix.app.audio

internal object RecorderSourceLabel : (RecorderSourcePlanEntryV2) -> CharSequence {
  override fun invoke(it: RecorderSourcePlanEntryV2): CharSequence = it.source.toString()
}
