/*
 * Wraps interpreter failure messages as EvaluatorError values, built either for an expression kind
 * that has no case or from a thrown exception's message.
 */
package com.ralvinix.expreval

import com.ralvinix.expreval.data.Expression

private case class InterpreterError(cause: String) extends EvaluatorError {
  override def getCause: String = cause
}

private object InterpreterError {

  def unhandledExpression(
      expression: Expression
  ): InterpreterError =
    InterpreterError(s"Cannot interpret '${expression.name}' expression")

  def arithmeticException(exception: Throwable): InterpreterError =
    InterpreterError(s"Cannot compute the expression: ${exception.getMessage}")

}
