/*
 * Carries one year's integer reading and writing targets, per day, week and year, as an immutable
 * value.
 */
package com.welrorel.app.data

data class Goals(
  val year: Int,
  val readDay: Int, val readWeek: Int, val readYear: Int,
  val writeDay: Int, val writeWeek: Int, val writeYear: Int,
  val dayReadWords: Int, val weekReadWords: Int, val yearBooks: Int,
  val dayChapters: Int, val weekChapters: Int,
  val dayWriteWords: Int, val weekWriteWords: Int,
  val yearParts: Int, val yearWriteBooks: Int,
)
