/*
 * Defines a TernaryConditionToken whose name is the single character ":".
 */
package com.ralvinix.expreval.data

case class Colon() extends TernaryConditionToken {
  override val name: String = ":"
}
