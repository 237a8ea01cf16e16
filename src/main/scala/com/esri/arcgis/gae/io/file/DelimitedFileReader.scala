/*
 * Turns a byte stream into records and fields for a byte-limited slice of a delimited file. Each
 * readNext call fills one shared byte buffer with the next record, dropping quote bytes and most
 * control bytes, and notes where each field starts in offsets. getValue and collect then decode
 * slices of that buffer, so their results reflect only the latest record. validate checks the
 * settings before a reader is built.
 */
package com.esri.arcgis.gae.io.file

import java.io.{ByteArrayOutputStream, InputStream}

import java.nio.charset.Charset

object DelimitedFileReader {
  /**
   * Exposes the protected buf so that fields are decoded straight from the stored bytes, without
   * the copy that toByteArray makes.
   */
  private class DirectAccessByteArrayOutputStream extends ByteArrayOutputStream {
    def getString(offset: Int, length: Int, charset: Charset): String = new String(buf, offset, length, charset)
  }

  /** The reader works byte by byte, so only charsets that write ASCII characters as single bytes. */
  val allowedCharsets = Seq(
    Charset.forName("US-ASCII"),
    Charset.forName("UTF-8")
  )

  def validate(fieldDelimiter: Char, recordTerminator: Char, quoteChar: Char, charset: Charset): Unit = {
    if (!allowedCharsets.contains(charset)) {
      throw new IllegalArgumentException(s"'$charset character encoding is not supported - supported encodings are: ${allowedCharsets.mkString(",")}")
    }
    // Every byte is compared with these chars directly, so values from 0x7F up are rejected.
    if (fieldDelimiter >= 0x7F) {
      throw new IllegalArgumentException("Field delimiter must be an ASCII character")
    }
    if (recordTerminator >= 0x7F) {
      throw new IllegalArgumentException("Record terminator must be an ASCII character")
    }
    if (quoteChar >= 0x7F) {
      throw new IllegalArgumentException("Quote char must be an ASCII character")
    }
  }

}

class DelimitedFileReader(input: InputStream, fieldDelimiter: Char, recordTerminator: Char, hasHeaderRow: Boolean, byteOffsetInStream: Long, bytesToRead: Option[Long], charset: Charset, quoteChar: Option[Char] = None) {

  import DelimitedFileReader.DirectAccessByteArrayOutputStream

  /**
   * Holds -1 when no quote is set, which read() returns only at end of stream, and the -1 case
   * matches that first.
   */
  private val quoteCodePoint = quoteChar.map(_.toInt).getOrElse(-1)

  private val bufferedStream = new java.io.BufferedInputStream(input)

  // Buffer for next record
  private val buffer = new DirectAccessByteArrayOutputStream()

  // Record value offsets
  private val offsets = scala.collection.mutable.ArrayBuffer[Int]()

  private var EOF = false

  private var position_ = byteOffsetInStream

  private val maxBytes = bytesToRead.getOrElse(Long.MaxValue)

  @inline private[this] def bytesRead = position_ - byteOffsetInStream

  /**
   * The comparison is strict. With maxBytes 100, a record that starts after exactly 100 bytes is
   * still read, so a record crossing the slice end belongs to this reader.
   */
  @inline private[this] def reachedByteLimit = maxBytes < bytesRead

  def position(): Long = position_

  /**
   * offsets keeps one entry more than there are fields. For the record a,b it holds 0,1,2, which
   * gives two values.
   */
  def valueCount = offsets.length - 1

  def collect: Seq[String] = {
    (0 until valueCount).map(getValue)
  }

  def getValue(ordinal: Int): String = {
    buffer.getString(offsets(ordinal), offsets(ordinal + 1) - offsets(ordinal) , charset).trim
  }

  def readNext(): Boolean = {
    if (reachedByteLimit) {
      false
    } else {
      // Before the first record of a slice that starts past offset 0, or before a header row,
      // everything up to and including the first terminator is discarded.
      if (bytesRead == 0 && (byteOffsetInStream > 0 || hasHeaderRow)) {
        skipToNextRecord()
      }
      if (reachedByteLimit) {
        false
      } else {
        bufferNextRecord()
        buffer.size > 0
      }
    }
  }

  private def skipToNextRecord(): Unit = {
    var read = true
    while (read) {
      bufferedStream.read() match {
        case -1 =>
          position_ += 1
          read = false
          EOF = true
        case i if i == recordTerminator =>
          position_ += 1
          read = false
        case _ =>
          position_ += 1
      }
    }
  }

  /**
   * Loops until a record holds at least one byte or the limit is passed, so empty lines are
   * skipped.
   */
  private def bufferNextRecord(): Unit = {
    do {
      buffer.reset()
      offsets.clear()
      offsets += 0
      var inQuotes = false
      if (EOF) return
      var read = true
      while (read) {
        bufferedStream.read() match {
          case -1 =>
            position_ += 1
            read = false
            EOF = true
            // A last record with no terminator gets its final field boundary only if it has bytes.
            if (buffer.size > 0) offsets += buffer.size
          case i if i == recordTerminator =>
            position_ += 1
            offsets += buffer.size
            read = false
          case i if i == fieldDelimiter && !inQuotes =>
            position_ += 1
            offsets += buffer.size
          // Quote bytes are dropped and only switch whether delimiters split fields, so a quoted
          // delimiter stays in the value.
          case i if i == quoteCodePoint =>
            position_ += 1
            inQuotes= !inQuotes
          case i if i < 0x7F && Character.isISOControl(i) =>
            position_ += 1
            i match {
              // Tab and line feed are kept, while carriage return and every other control byte are
              // dropped.
              case 9 | 10 => buffer.write(i)
              case 13 | _ =>
            }
          case i =>
            position_ += 1
            buffer.write(i)
        }
      }
    } while (buffer.size <= 0 && !reachedByteLimit)
  }

}
