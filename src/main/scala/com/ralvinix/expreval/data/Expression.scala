/*
 * Defines an immutable expression tree for an integer expression language, with leaves holding an
 * Int, a BigInt or a named reference, and operator nodes holding one, two or three child
 * expressions. Every node has a name that serves as its printed symbol, and toString builds text
 * recursively from the children, so printing a root walks the whole tree. Because the traits are
 * sealed, pattern matches over nodes can be checked for exhaustiveness. asImmediate and
 * asReference let callers test a node's kind without writing their own match.
 */
package com.ralvinix.expreval.data

sealed trait Expression {
  def name: String

  /**
   * Only Literal yields a value: Literal(4) gives Some(4), while BlockLiteral(4) also holds a
   * number but gives None.
   */
  def asImmediate: Option[Int] = this match {
    case Literal(value) => Some(value)
    case _ => None
  }
  /**
   * Returns the node itself, typed as ValueReference, and None for every other kind of node.
   */
  def asReference: Option[ValueReference] = this match {
    case reference@ValueReference(_) => Some(reference)
    case _ => None
  }
}
sealed trait LeafExpression[T] extends Expression {
  def value: T
  /**
   * Prints the held value directly, so Literal(7) prints "7" and ValueReference("x") prints "x".
   */
  override def toString(): String = String.valueOf(value)
}
sealed trait OperatorExpression extends Expression
sealed trait UnaryOperator extends OperatorExpression {
  def operand: Expression
  /**
   * Adds no space or parentheses: Negate(Literal(3)) prints "-3", and SizeOf(x) prints "sizeofx".
   * Id's name is a single space, so Id(Literal(3)) prints " 3".
   */
  override def toString(): String = name + operand
}
sealed trait BinaryOperator extends OperatorExpression {
  def leftOperand: Expression
  def rightOperand: Expression
  /**
   * Each binary node adds its own parentheses, so nesting shows in the text: Add(Literal(1),
   * Multiply(Literal(2), Literal(3))) prints "(1 + (2 * 3))".
   */
  override def toString(): String = "(" + leftOperand + " " + name + " " + rightOperand + ")"
}
sealed trait TernaryOperator extends OperatorExpression {
  def leftOperand: Expression
  def middleOperand: Expression
  def rightOperand: Expression
  def firstSymbol: String
  def secondSymbol: String
  /**
   * Each operand gets its own parentheses inside an outer pair, so TernaryCondition(a, b, c)
   * prints "((a) ? (b) : (c))". The two symbols drive this output, not name.
   */
  override def toString(): String = "((" + leftOperand + ") " + firstSymbol + " (" + middleOperand + ") " + secondSymbol + " (" + rightOperand + "))"
}

/**
 * For all three leaves, name is the same text that toString prints.
 */
case class Literal(value: Int) extends LeafExpression[Int] { override val name: String = value.toString }
case class BlockLiteral(value: BigInt) extends LeafExpression[BigInt] { override val name: String = value.toString }
case class ValueReference(value: String) extends LeafExpression[String] { override val name: String = value.toString }

case class SizeOf(operand: Expression) extends UnaryOperator { override val name: String = "sizeof" }
case class Indirection(operand: Expression) extends UnaryOperator { override val name: String = "*" }
case class Address(operand: Expression) extends UnaryOperator { override val name: String = "&" }
case class Negate(operand: Expression) extends UnaryOperator { override val name: String = "-" }
case class Id(operand: Expression) extends UnaryOperator { override val name: String = " " }
case class Not(operand: Expression) extends UnaryOperator { override val name: String = "!" }
case class Inverse(operand: Expression) extends UnaryOperator { override val name: String = "~" }

/**
 * These print infix like the arithmetic operators, so SizeOfField(a, b) prints "(a sizeof b)".
 */
case class SizeOfField(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "sizeof" }
case class FieldOffset(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "offset" }
case class CastAsField(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "cast" }

case class Add(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "+" }
case class Subtract(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "-" }
case class Multiply(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "*" }
case class Divide(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "/" }
case class Remainder(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "%" }
case class BitwiseAnd(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "&" }
case class BitwiseAndForBlock(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "&" } // same operator symbol as BitwiseAnd
case class BitwiseXor(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "^" }
case class BitwiseOr(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "|" }
case class LogicalAnd(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "&&" }
case class LogicalOr(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "||" }
case class BitwiseShiftRight(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = ">>" }
case class BitwiseShiftLeft(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "<<" }
/**
 * Prints ">>" like BitwiseShiftRight, so the two can only be told apart by class, not by their
 * text.
 */
case class BitwiseShiftRightForBlock(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = ">>" }

/**
 * The comparison operators print the same way as the other binary nodes, for example "(a != b)".
 */
case class Different(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "!=" }
case class Equal(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "==" }
case class GreaterThan(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = ">" }
case class GreaterThanOrEqual(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = ">=" }
case class LessThan(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "<" }
case class LessThanOrEqual(leftOperand: Expression, rightOperand: Expression) extends BinaryOperator { override val name: String = "<=" }

case class TernaryCondition(leftOperand: Expression, middleOperand: Expression, rightOperand: Expression) extends TernaryOperator {
  override val firstSymbol: String = "?"
  override val secondSymbol: String = ":"
  /**
   * name is a def here, while the two symbols are vals, and toString does not use name.
   */
  override def name: String = "?:"
}
