/*
 * Defines a ParenthesisToken whose name is "("; having no parameters, all its instances compare
 * equal.
 */
package com.ralvinix.expreval.data

case class OpenParenthesis() extends ParenthesisToken {
  override val name: String = "("
}
