/*
 * Defines a ParenthesisToken whose name is the closing character ")".
 */
package com.ralvinix.expreval.data

case class CloseParenthesis() extends ParenthesisToken {
  override val name: String = ")"
}
