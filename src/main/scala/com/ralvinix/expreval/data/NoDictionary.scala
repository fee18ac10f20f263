/*
 * Implements ReferenceDictionary by refusing every lookup: each of its three methods returns a
 * DictionaryError, raised with asError, whose message quotes the rejected input.
 */
package com.ralvinix.expreval.data

import com.ralvinix.idioms.Challenges.challenge._

object NoDictionary extends ReferenceDictionary {
  override def getReference(reference: String): ReferenceDictionary.DictionaryResult[Reference] =
    DictionaryError(s"no reference allowed ('$reference')").asError

  override def getValueAtAddress(address: Int, size: Int): ReferenceDictionary.DictionaryResult[Array[Byte]] =
    // The size argument is ignored; only the address appears in the message.
    DictionaryError(s"no indirection allowed ('*$address')").asError

  override def getFieldValue(structId: Int, fieldName: String): ReferenceDictionary.DictionaryResult[FieldInfo] =
    DictionaryError(s"no field access allowed ('.$fieldName')").asError
}
