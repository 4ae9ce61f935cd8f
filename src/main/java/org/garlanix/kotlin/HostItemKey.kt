/*
 * Wraps a per-item key function as a lookup by index into a fixed item list.
 */
package org.garlanix.kotlin

class HostItemKey(
  private val key: (Any) -> Any,
  private val items: List<Any>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
