/*
 * Defines a TernaryConditionToken whose name is the single character "?".
 */
package com.ralvinix.expreval.data

case class QuestionMark() extends TernaryConditionToken {
  override val name: String = "?"
}
