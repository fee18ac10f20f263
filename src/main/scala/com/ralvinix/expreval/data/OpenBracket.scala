/*
 * Defines a BracketToken whose name is the opening character "[".
 */
package com.ralvinix.expreval.data

case class OpenBracket() extends BracketToken {
  override val name: String = "["
}
