/*
 * Defines a BracketToken whose name is the single character "]"; having no parameters, all its
 * instances compare equal.
 */
package com.ralvinix.expreval.data

case class CloseBracket() extends BracketToken {
  override val name: String = "]"
}
