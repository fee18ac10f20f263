/*
 * Defines the token vocabulary for an expression evaluator as a sealed Token hierarchy whose
 * leaves are literal values (integers and names) and operators. Each operator carries a numeric
 * priority, where a larger number binds tighter, running from 13 for member access and indexing
 * down to 1 for the conditional. Each operator also carries an associativity that decides how a
 * run of equal-priority operators groups. Unary operators and the conditional group right to left;
 * every other operator groups left to right. Several symbols appear in both a unary and a binary
 * class, so code consuming these tokens must tell them apart by class, not by name.
 */
package com.ralvinix.expreval.data

/**
 * Sealed, so every direct subtype is declared in this file and a match over Token can be checked
 * for exhaustiveness.
 */
sealed trait Token {
  /** Name of the token. Token derivated should overload this field */
  def name: String
}

/**
 * Marker trait with no members of its own; any implementer must still supply name.
 */
trait BracketToken extends Token

trait ParenthesisToken extends Token

trait TernaryConditionToken extends Token

/**
 * The name is the string form of the held value, so NumberToken(42) is named "42" and
 * NameToken("x") is named "x".
 */
sealed trait ValueToken[T] extends Token {
  def value: T
  override val name: String = value.toString
}

/**
 * Holds an Int, so a literal outside the Int range cannot be carried by this token.
 */
case class NumberToken(value: Int) extends ValueToken[Int]
case class NameToken(value: String) extends ValueToken[String]

sealed trait Associativity

case object LeftToRightAssociativity extends Associativity
case object RightToLeftAssociativity extends Associativity

/**
 * Priority and associativity together decide grouping: in a - b - c both operators have priority
 * 10 and group left to right, giving (a - b) - c. In - ! x, right-to-left grouping applies !
 * before -.
 */
sealed trait OperatorToken extends Token {
  def priority: Int
  def associativity: Associativity
}

// priority: 12

case class UnaryStarToken() extends OperatorToken {
  /**
   * Priority 12 puts every prefix operator above the binary arithmetic ones, so -a * b groups as
   * (-a) * b. The name "*" is shared with BinaryStarToken.
   */
  override val priority: Int = 12
  override val associativity: Associativity = RightToLeftAssociativity
  override val name: String = "*"
}
case class UnaryAmpersandToken() extends OperatorToken {
  override val priority: Int = 12
  override val associativity: Associativity = RightToLeftAssociativity
  override val name: String = "&"
}
case class UnaryPlusToken() extends OperatorToken {
  override val priority: Int = 12
  override val associativity: Associativity = RightToLeftAssociativity
  override val name: String = "+"
}
case class UnaryMinusToken() extends OperatorToken {
  override val priority: Int = 12
  override val associativity: Associativity = RightToLeftAssociativity
  override val name: String = "-"
}
case class UnaryBangToken() extends OperatorToken {
  override val priority: Int = 12
  override val associativity: Associativity = RightToLeftAssociativity
  override val name: String = "!"
}
case class UnaryTildeToken() extends OperatorToken {
  override val priority: Int = 12
  override val associativity: Associativity = RightToLeftAssociativity
  override val name: String = "~"
}

// priority: 13

case class BinaryDotToken() extends OperatorToken {
  /**
   * Member access shares the top priority 13 with indexing and groups left to right, so a.b[c]
   * groups as (a.b)[c].
   */
  override val priority: Int = 13
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "."
}
case class BinaryRightArrowToken() extends OperatorToken {
  override val priority: Int = 13
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "->"
}

// priority: 11

case class BinaryStarToken() extends OperatorToken {
  /**
   * Multiplicative operators at 11 outrank additive ones at 10, so a + b * c groups as a + (b *
   * c).
   */
  override val priority: Int = 11
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "*"
}
case class BinarySlashToken() extends OperatorToken {
  override val priority: Int = 11
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "/"
}
case class BinaryPercentToken() extends OperatorToken {
  override val priority: Int = 11
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "%"
}

// priority: 10

case class BinaryPlusToken() extends OperatorToken {
  override val priority: Int = 10
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "+"
}
case class BinaryMinusToken() extends OperatorToken {
  override val priority: Int = 10
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "-"
}

// priority: 9

case class DoubleGreaterThanToken() extends OperatorToken {
  /**
   * Shifts sit between additive (10) and relational (8) operators, so a << b + c groups as a << (b
   * + c).
   */
  override val priority: Int = 9
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = ">>"
}
case class DoubleLessThanToken() extends OperatorToken {
  override val priority: Int = 9
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "<<"
}

// priority: 8

case class GreaterThanToken() extends OperatorToken {
  override val priority: Int = 8
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = ">"
}
case class GreaterThanOrEqualToken() extends OperatorToken {
  override val priority: Int = 8
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = ">="
}
case class LessThanToken() extends OperatorToken {
  override val priority: Int = 8
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "<"
}
case class LessThanOrEqualToken() extends OperatorToken {
  override val priority: Int = 8
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "<="
}

// priority: 7

case class DoubleEqualToken() extends OperatorToken {
  /**
   * Equality at 7 ranks below relational operators at 8, so a < b == c groups as (a < b) == c.
   */
  override val priority: Int = 7
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "=="
}
case class BangEqualToken() extends OperatorToken {
  override val priority: Int = 7
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "!="
}

// priority: 6

case class BinaryAmpersandToken() extends OperatorToken {
  /**
   * Bitwise and, xor and or take priorities 6, 5 and 4, all above the logical operators, so a & b
   * && c groups as (a & b) && c.
   */
  override val priority: Int = 6
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "&"
}

// priority: 5

case class BinaryCaretToken() extends OperatorToken {
  override val priority: Int = 5
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "^"
}

// priority: 4

case class BinaryVerticalBarToken() extends OperatorToken {
  override val priority: Int = 4
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "|"
}

// priority: 3

case class BinaryDoubleAmpersandToken() extends OperatorToken {
  override val priority: Int = 3
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "&&"
}

// priority: 2

case class BinaryDoubleVerticalBarToken() extends OperatorToken {
  override val priority: Int = 2
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "||"
}

// priority: 13

case class OpenCloseBracketToken() extends OperatorToken {
  /**
   * Indexing is a single operator token named "[]" and shares priority 13 with member access.
   */
  override val priority: Int = 13
  override val associativity: Associativity = LeftToRightAssociativity
  override val name: String = "[]"
}

// priority: 1

case class QuestionMarkColonToken() extends OperatorToken {
  /**
   * Lowest priority with right-to-left grouping, so a ? b : c ? d : e groups as a ? b : (c ? d :
   * e). One token stands for both the ? and the : halves.
   */
  override val priority: Int = 1
  override val associativity: Associativity = RightToLeftAssociativity
  override val name: String = "?:"
}
