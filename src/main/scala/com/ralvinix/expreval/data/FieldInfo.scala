/*
 * Holds a field's type, offset and size, returned by getFieldValue.
 */
package com.ralvinix.expreval.data

case class FieldInfo(knownType: ExpressionType, offset: Int, size: Int)
