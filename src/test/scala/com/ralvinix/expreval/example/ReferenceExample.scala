package com.ralvinix.expreval.example

import com.ralvinix.expreval.{Evaluator, EvaluatorConfiguration}
import com.ralvinix.expreval.data._
import com.ralvinix.idioms.Challenges.challenge._

/**
  * The README's example: evaluates each command-line argument over a small in-memory
  * [[ReferenceDictionary]] and prints its value or the cause of its error.
  */
object ReferenceExample {

  /** The bytes of a value, least significant first, as the dictionary's memory holds them. */
  private def bytes(value: Long, count: Int): Array[Byte] = Array.tabulate(count)(i => (value >> (8 * i)).toByte)

  private val structure = Block(64, Some(1))

  /** One byte per address: x at 0x10, the array {7, 8, 9} at 0x20 and the structure at 0x40. */
  private val memory: Map[Int, Byte] =
    List(0x10 -> bytes(42, 4), 0x20 -> bytes(7, 4), 0x24 -> bytes(8, 4), 0x28 -> bytes(9, 4), 0x40 -> bytes(0xBEEF0003L, 8))
      .flatMap { case (address, value) => value.indices.map(i => (address + i) -> value(i)) }.toMap

  object Dictionary extends ReferenceDictionary {
    private val references = Map(
      "x" -> Reference(bytes(42, 4), Scalar(32), Some(0x10)),
      "y" -> Reference(bytes(1000, 2), Scalar(16), None),
      "p" -> Reference(bytes(0x10, 4), Pointer(Scalar(32)), None),
      "a" -> Reference(bytes(0x20, 4), Pointer(Scalar(32)), None),
      "s" -> Reference(bytes(0xBEEF0003L, 8), structure, Some(0x40)),
      "ps" -> Reference(bytes(0x40, 4), Pointer(structure), None))

    /** The fields of structure 1, by bit offset and bit size. */
    private val fields = Map("lo" -> FieldInfo(Scalar(16), 0, 16), "hi" -> FieldInfo(Scalar(16), 16, 16))

    override def getReference(reference: String): ReferenceDictionary.DictionaryResult[Reference] =
      references.get(reference).asChallenge(DictionaryError(s"'$reference' is not defined"))

    override def getValueAtAddress(address: Int, size: Int): ReferenceDictionary.DictionaryResult[Array[Byte]] = {
      val read = (address until address + size).flatMap(memory.get)
      if (read.size == size) read.toArray.asSuccess else DictionaryError(s"cannot read $size bytes at $address").asError
    }

    override def getFieldValue(structureId: Int, fieldName: String): ReferenceDictionary.DictionaryResult[FieldInfo] =
      fields.get(fieldName).filter(_ => structureId == 1).asChallenge(DictionaryError(s"no field '$fieldName'"))
  }

  def main(args: Array[String]): Unit = {
    val configuration = EvaluatorConfiguration(handleLiteralExpressions = true, dictionary = Some(Dictionary))
    for (expression <- args)
      println(s"$expression = " + Evaluator.evaluate(expression, configuration).fold("error: " + _.getCause, _.toString))
  }
}
