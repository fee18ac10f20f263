package com.ralvinix

/**
  * A 32-bit word.
  *
  * Written for this project from its callers: only the members that the evaluator uses are here.
  */
final class Longword private (value: Int) {

  /** The word as a (signed) Int. */
  def toInteger: Int = value
}

object Longword {

  /**
    * Reads a word from bytes held least significant first. Fewer than four bytes are zero-extended,
    * and bytes past the fourth are ignored.
    */
  def fromBytesInOrder(bytes: Array[Byte]): Longword =
    new Longword(bytes.take(4).zipWithIndex.foldLeft(0) {
      case (word, (byte, index)) => word | ((byte & 0xFF) << (8 * index))
    })
}
