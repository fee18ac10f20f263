/*
 * Declares lookups for named references, byte ranges at an address and struct fields, each
 * yielding the value or a DictionaryError.
 */
package com.ralvinix.expreval.data

import com.ralvinix.expreval.data.ReferenceDictionary.DictionaryResult
import com.ralvinix.idioms.Challenges._

case class DictionaryError(cause: String) {
  def getCause: String = cause
}

trait ReferenceDictionary {
  def getReference(reference: String): DictionaryResult[Reference]

  def getValueAtAddress(address: Int, size: Int): DictionaryResult[Array[Byte]]

  def getFieldValue(structureId: Int, fieldName: String): DictionaryResult[FieldInfo]
}

object ReferenceDictionary {
  /**
   * All three lookups share this alias, so DictionaryError is their single error type.
   */
  type DictionaryResult[A] = Challenge[DictionaryError, A]
}
