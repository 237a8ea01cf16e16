package com.esri.arcgis.gae.util

/**
 * An iterator whose subclass gives the next element with getNext and sets EOF, instead of
 * returning one, when there is none; cleanup runs once, when the end is reached.
 */
abstract class NextIterator[T] extends Iterator[T] {

  protected var EOF = false

  private var gotNext = false
  private var nextValue: T = _
  private var closed = false

  protected def getNext(): T

  protected def cleanup(): Unit

  def close(): Unit = if (!closed) {
    closed = true
    cleanup()
  }

  override def hasNext: Boolean = {
    if (!EOF && !gotNext) {
      nextValue = getNext()
      gotNext = !EOF
    }
    if (EOF) close()
    !EOF
  }

  override def next(): T = {
    if (!hasNext) throw new NoSuchElementException("End of stream")
    gotNext = false
    nextValue
  }
}
