/*
 * Evaluates an expression tree to an Int using BigInt arithmetic. interpretExpression matches each
 * node kind, and the unary, binary and ternary helpers interpret the operand subtrees inside a
 * Trampoline, then combine their ReaderT results with the node's compute function. Each compute
 * call runs inside Try, so a thrown exception such as division by zero becomes an
 * InterpreterError. interpret runs the trampoline, supplies a configuration and narrows the final
 * BigInt to Int.
 */
package com.ralvinix.expreval

import com.ralvinix.expreval.data._
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._
import scalaz.Free.Trampoline
import scalaz.{ReaderT, Trampoline}

import scala.language.implicitConversions
import scala.util.Try

private[expreval] object Interpreter {
  /**
   * Holds either an EvaluatorError or a value of type A, as built by asSuccess, asError and
   * asChallenge below.
   */
  type InterpreterResult[A] = Challenge[EvaluatorError, A]
  type InterpreterWork =
    ReaderT[InterpreterResult, EvaluatorConfiguration, Int]

  /** A implicit function to go directly from an expression result to a
    * expression result with configuration.
    *
    * This avoids having to wrap all result with a `ReaderT.apply`.
    */
  private implicit def noConfigurationNeeded[A](
      result: InterpreterResult[A]
  ): ReaderT[InterpreterResult, InterpreterConfiguration, A] = ReaderT {
    (_: InterpreterConfiguration) =>
      result
  }

  /** Implicit conversion from [[Boolean]] to [[BigInt]]
    *
    * false is 0 and true is 1.
    */
  private implicit def fromBooleanToBigInt(boolean: Boolean): BigInt =
    // Lets the comparison and logical lambdas below return a Boolean where a BigInt is expected,
    // so 3 < 5 becomes 1.
    if (boolean) BigInt(1) else BigInt(0)

  /** Interpret an expression. */
  private[expreval] def interpret(expression: Expression): InterpreterWork =
    ReaderT { (_: EvaluatorConfiguration) =>
      // The caller's EvaluatorConfiguration is ignored and a fresh InterpreterConfiguration is
      // used. A result outside the Int range, such as 2^32 + 5, is an error.
      interpretExpression(expression).run.run(new InterpreterConfiguration) flatMap (
          result => Try(result.bigInteger.intValueExact).asChallenge[EvaluatorError] leftMap (
              InterpreterError.arithmeticException
          )
      )
    }

  /** Interpret an expression recursively.
    *
    * Each level of the AST corresponds to a [[ReaderT]] containing the interpreter's configuration.
    *
    * This function is stack-safe and uses [[Trampoline]] from the [[scalaz]] framework.
    *
    * @param expression the [[Expression]] to interpret
    * @return a [[Trampoline]] [[ReaderT]] containing either an [[InterpreterError]] or the computation result
    */
  // scalastyle:off cyclomatic.complexity method.length
  private def interpretExpression(
      expression: Expression
  ): Trampoline[
    ReaderT[InterpreterResult, InterpreterConfiguration, BigInt]
  ] = expression match {
    // Leaves finish at once; only nodes with operands are suspended, and that is what keeps deeply
    // nested trees off the JVM stack.
    case number: Literal => Trampoline.done(BigInt(number.value).asSuccess)
    case block: BlockLiteral => Trampoline.done(block.value.asSuccess)
    case id: Id              => Trampoline.suspend(interpretUnaryOperator(id.operand, identity))
    case negate: Negate =>
      Trampoline.suspend(interpretUnaryOperator(negate.operand, (x: BigInt) => -x))
    // Gives 1 for a zero operand and 0 for any other value, so !5 is 0 and !0 is 1.
    case not: Not =>
      Trampoline.suspend(
        interpretUnaryOperator(
          not.operand,
          (x: BigInt) => x == BigInt(0)
        )
      )
    // On BigInt, ~x is -x - 1 with no fixed width, so ~5 is -6.
    case complement: Inverse =>
      Trampoline.suspend(interpretUnaryOperator(complement.operand, (x: BigInt) => ~x))
    case addition: Add =>
      Trampoline.suspend(
        interpretBinaryOperator(addition.leftOperand, addition.rightOperand, (a: BigInt, b: BigInt) => a + b)
      )
    case subtraction: Subtract =>
      Trampoline.suspend(
        interpretBinaryOperator(subtraction.leftOperand, subtraction.rightOperand, (a: BigInt, b: BigInt) => a - b)
      )
    case multiplication: Multiply =>
      Trampoline.suspend(
        interpretBinaryOperator(multiplication.leftOperand, multiplication.rightOperand, (a: BigInt, b: BigInt) => a * b)
      )
    // BigInt division truncates toward zero, so -7 / 2 is -3; a zero divisor throws
    // ArithmeticException, which interpretBinaryOperator turns into an InterpreterError.
    case division: Divide =>
      Trampoline.suspend(
        interpretBinaryOperator(division.leftOperand, division.rightOperand, (a: BigInt, b: BigInt) => a / b)
      )
    // The remainder takes the sign of the left operand: -7 % 2 is -1 and 7 % -2 is 1; a zero
    // divisor fails as in division.
    case remainder: Remainder =>
      Trampoline.suspend(
        interpretBinaryOperator(remainder.leftOperand, remainder.rightOperand, (a: BigInt, b: BigInt) => a % b)
      )
    case and: BitwiseAnd =>
      Trampoline.suspend(
        interpretBinaryOperator(and.leftOperand, and.rightOperand, (a: BigInt, b: BigInt) => a & b)
      )
    case xor: BitwiseXor =>
      Trampoline.suspend(
        interpretBinaryOperator(xor.leftOperand, xor.rightOperand, (a: BigInt, b: BigInt) => a ^ b)
      )
    case or: BitwiseOr =>
      Trampoline.suspend(
        interpretBinaryOperator(or.leftOperand, or.rightOperand, (a: BigInt, b: BigInt) => a | b)
      )
    case shr: BitwiseShiftRight =>
      // A shift count outside the Int range is an error. A negative count shifts the other way.
      Trampoline.suspend(
        interpretBinaryOperator(shr.leftOperand, shr.rightOperand, (a: BigInt, b: BigInt) => a >> b.bigInteger.intValueExact)
      )
    // The BigInt shift itself cannot overflow, but a large result still fails the Int check in
    // interpret, for example 1 << 40.
    case shl: BitwiseShiftLeft =>
      Trampoline.suspend(
        interpretBinaryOperator(shl.leftOperand, shl.rightOperand, (a: BigInt, b: BigInt) => a << b.bigInteger.intValueExact)
      )
    case inequality: Different =>
      Trampoline.suspend(
        interpretBinaryOperator(
          inequality.leftOperand,
          inequality.rightOperand,
          (l: BigInt, r: BigInt) => l != r
        )
      )
    case equality: Equal =>
      Trampoline.suspend(
        interpretBinaryOperator(equality.leftOperand, equality.rightOperand, (l: BigInt, r: BigInt) => l == r)
      )
    case lessThan: LessThan =>
      Trampoline.suspend(
        interpretBinaryOperator(lessThan.leftOperand, lessThan.rightOperand, (a: BigInt, b: BigInt) => a < b)
      )
    case lessThanOrEqual: LessThanOrEqual =>
      Trampoline.suspend(
        interpretBinaryOperator(
          lessThanOrEqual.leftOperand,
          lessThanOrEqual.rightOperand,
          (a: BigInt, b: BigInt) => a <= b
        )
      )
    case greaterThan: GreaterThan =>
      Trampoline.suspend(
        interpretBinaryOperator(greaterThan.leftOperand, greaterThan.rightOperand, (a: BigInt, b: BigInt) => a > b)
      )
    case greaterThanOrEqual: GreaterThanOrEqual =>
      Trampoline.suspend(
        interpretBinaryOperator(
          greaterThanOrEqual.leftOperand,
          greaterThanOrEqual.rightOperand,
          (a: BigInt, b: BigInt) => a >= b
        )
      )
    // Both operands are interpreted, so there is no short-circuit: 0 && 1 / 0 is an error, not 0.
    // The result is always 1 or 0.
    case and: LogicalAnd =>
      Trampoline.suspend(
        interpretBinaryOperator(
          and.leftOperand,
          and.rightOperand,
          (l: BigInt, r: BigInt) => l != BigInt(0) && r != BigInt(0)
        )
      )
    // As with LogicalAnd, both sides are evaluated, and 0 || 7 gives 1, not 7.
    case or: LogicalOr =>
      Trampoline.suspend(
        interpretBinaryOperator(
          or.leftOperand,
          or.rightOperand,
          (l: BigInt, r: BigInt) => l != BigInt(0) || r != BigInt(0)
        )
      )
    // All three operands are interpreted before the condition is tested, so an error in the branch
    // that is not taken, as in 1 ? 2 : 1 / 0, still makes the whole expression an error.
    case ternary: TernaryCondition =>
      Trampoline.suspend(
        interpretTernaryOperator(
          ternary.leftOperand,
          ternary.middleOperand,
          ternary.rightOperand,
          (l: BigInt, m: BigInt, r: BigInt) => if (l != BigInt(0)) m else r
        )
      )

    // Any node kind without its own case yields an error naming the expression instead of a
    // MatchError.
    case other =>
      Trampoline.done(InterpreterError.unhandledExpression(other).asError)
  }

  // scalastyle:on cyclomatic.complexity

  /** Interpret a unary operator. */
  private def interpretUnaryOperator(
      operand: Expression,
      compute: BigInt => BigInt
  ): Trampoline[
    ReaderT[InterpreterResult, InterpreterConfiguration, BigInt]
  ] =
    // The operand's trampoline is flat-mapped first, so the recursion into the subtree stays
    // inside the trampoline; the resulting ReaderT then applies compute to the operand value, with
    // Try turning any exception into an arithmeticException error.
    for {
      trampolineValue <- interpretExpression(operand)
      result = trampolineValue flatMap { op =>
        noConfigurationNeeded(
          Try(compute(op)).asChallenge[EvaluatorError] leftMap (
              InterpreterError.arithmeticException
          )
        )
      }
    } yield result

  /** Interpret a binary operator.
    *
    * The left operand is evaluated first, and then the right operand is evaluated.
    */
  private def interpretBinaryOperator(
      leftOperand: Expression,
      rightOperand: Expression,
      compute: (BigInt, BigInt) => BigInt
  ) =
    // Both subtree trampolines complete before the ReaderT is built; inside it the left value is
    // bound before the right, and compute runs only once both values exist.
    for {
      trampolineLeftValue <- interpretExpression(leftOperand)
      trampolineRightValue <- interpretExpression(rightOperand)
      result = for {
        leftValue <- trampolineLeftValue
        rightValue <- trampolineRightValue
        computationResult <- noConfigurationNeeded(
          Try(
            compute(leftValue, rightValue)
          ).asChallenge[EvaluatorError] leftMap (
              InterpreterError.arithmeticException
          )
        )
      } yield computationResult
    } yield result

  /** Interpret a ternary operator.
    *
    * The "condition" is denoted by the left operand.
    */
  private def interpretTernaryOperator(
      leftOperand: Expression,
      middleOperand: Expression,
      rightOperand: Expression,
      compute: (BigInt, BigInt, BigInt) => BigInt
  ) =
    // Works like interpretBinaryOperator with a third operand; choosing the branch is left to
    // compute, which receives all three values.
    for {
      trampolineLeftValue <- interpretExpression(leftOperand)
      trampolineMiddleValue <- interpretExpression(middleOperand)
      trampolineRightValue <- interpretExpression(rightOperand)
      result = for {
        leftValue <- trampolineLeftValue
        middleValue <- trampolineMiddleValue
        rightValue <- trampolineRightValue
        computationResult <- noConfigurationNeeded(
          Try(
            compute(leftValue, middleValue, rightValue)
          ).asChallenge[EvaluatorError] leftMap (
              InterpreterError.arithmeticException
          )
        )
      } yield computationResult
    } yield result
}
