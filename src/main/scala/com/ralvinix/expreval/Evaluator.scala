package com.ralvinix.expreval

import com.ralvinix.expreval.data.ReferenceDictionary
import com.ralvinix.idioms.Challenges

/**
  * Evaluator configuration. Allows to configure how the [[Evaluator]] considers literal number as valid expressions
  * and what external references it may expect.
  *
  * @param handleLiteralExpressions Sets if the [[Evaluator]] should considers literal numbers as valid expressions.
  * @param dictionary Optional [[ReferenceDictionary]] to configure if and what references are expected.
  */
case class EvaluatorConfiguration(handleLiteralExpressions: Boolean, dictionary: Option[ReferenceDictionary]) {

  /**
    * Short cut to know if the [[Evaluator]] expects any external references.
    */
  val handleReferenceExpressions: Boolean = dictionary.isDefined

}

/**
  * Evaluates expressions composed of integer operations expressed in infix notation.
  *
  * The expressions may contain literal integer numbers as well as external named references.
  * In this case it is possible to provide the [[Evaluator]] with a dictionary of those named reference and their types.
  */
object Evaluator {

  /**
    * Default Evaluator configuration.
    *
    * Considers literal numbers as valid, and does not accept any unknown references.
    *
    * @return a default [[EvaluatorConfiguration]].
    */
  def defaultConfiguration = EvaluatorConfiguration(handleLiteralExpressions = true, dictionary = None)

  /**
    * Evaluates an expression using the default configuration ([[defaultConfiguration]]).
    *
    * @param expression The expression to be evaluated.
    * @return Either an [[EvaluatorError]] or an integer result representing the result of the computation.
    */
  def evaluate(expression: String): ExpressionResult = evaluate(expression, defaultConfiguration)

  /**
    * Evaluates an expression.
    *
    * @param expression The expression to be evaluated.
    * @param configuration The [[EvaluatorConfiguration]] used to specify how to consider literal number and
    *                      external references.
    * @return Either an [[EvaluatorError]] or an integer result representing the result of the computation.
    */
  def evaluate(expression: String, configuration: EvaluatorConfiguration): ExpressionResult = (for {
    // Each stage consumes the previous stage's output, so tokenize, parse, resolve and interpret
    // must stay in this order. No stage is handed the configuration directly; the composed chain
    // receives it once through run below.
    tokens <- Tokenizer.tokenize(expression)
    parsed <- Parser.parse(tokens)
    // Resolution works on the parsed form, not on the tokens, and interpretation sees only what
    // the resolver produced.
    resolved <- Resolver.resolve(parsed)
    // The yielded Int is the interpreter's result as is; the comprehension adds no conversion.
    result <- Interpreter.interpret(resolved)
  } yield result) run configuration

  /** Type alias for expression result. */
  type ExpressionResult = Challenges.Challenge[EvaluatorError, Int]
}

/**
  * Error produced while evaluating an expression.
  */
trait EvaluatorError {

  /**
    * Description of what caused the error.
    */
  def getCause: String
}
