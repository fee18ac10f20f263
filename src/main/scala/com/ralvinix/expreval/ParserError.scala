/*
 * Parser failures become an error carrying a message string, which getCause returns; the companion
 * builds each message, naming the offending operator or token where there is one.
 */
package com.ralvinix.expreval

import com.ralvinix.expreval.data.Token

private case class ParserError(cause: String) extends EvaluatorError
{
	override def getCause: String = cause
}

private object ParserError
{
	def emptyExpression = ParserError("The expression is empty")
	def missingOperand(operator: String) = ParserError(s"The operator '$operator' is missing an operand")
	def missingOperator = ParserError("An operator is missing")
	def unhandledToken(token: Token) = ParserError(s"The token '${token.name}' cannot be parsed")
}
