/*
 * Pairs a referenced value's raw bytes with its type and optional address.
 */
package com.ralvinix.expreval.data

case class Reference(value: Array[Byte], knownType: ExpressionType, address: Option[Int])
