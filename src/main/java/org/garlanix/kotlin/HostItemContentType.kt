/*
 * Wraps a per-item content-type function as a lookup by index into a fixed item list.
 */
package org.garlanix.kotlin

class HostItemContentType(
  private val contentType: (Any) -> Any,
  private val items: List<Any>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = contentType(items[index])
}
