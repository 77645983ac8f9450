/*
 * Holds one anchor verse and how many reflections it has.
 */
package ca.zenleren.voicebible.data.db

data class ReflectionCount(val afterRef: String, val n: Int)
