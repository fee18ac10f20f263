/*
 * Runs the one-argument Evaluator.evaluate over two tables. One table pairs expressions with the
 * Int expected as a right value. The other pairs bad or failing expressions with the cause
 * expected from the left value. Each loop passes the expression as the assertion message, so a
 * failure names the expression that broke.
 */
package com.ralvinix.expreval

import org.junit.Assert.assertEquals
import org.junit.Test
import scalaz.\/-

class EvaluatorTest {

  /**
   * A success becomes a "no error but" string, so it can never equal an expected cause, and the
   * assertion shows the value that came back instead.
   */
  private def causeOf(expression: String): String =
    Evaluator.evaluate(expression).fold(_.getCause, value => s"no error but $value")

  @Test def evaluatesWithTheDefaultConfiguration(): Unit = {
    // "-7 / 2" -> -3 and "-7 % 2" -> -1 expect truncation toward zero. "0xFFFFFFFF" -> -1 expects
    // hex literals to wrap to signed 32 bits. "0 ? 2 : 0 ? 3 : 4" -> 4 expects ternaries to group
    // to the right.
    val expected = List(
      "1 + 2 * 3" -> 7, "10 - 3 - 2" -> 5, "(1 + 2) * 3" -> 9,
      "- -3" -> 3, "!0" -> 1, "~0" -> -1, "+1" -> 1,
      "0x1F + 0b101" -> 36, "0B101" -> 5, "0xFFFFFFFF" -> -1,
      "-7 / 2" -> -3, "-7 % 2" -> -1,
      "1 < 2 && 3 >= 3" -> 1, "2 != 2 || 0" -> 0, "6 & 3 | 8 ^ 1" -> 11, "1 << 4 >> 2" -> 4,
      "3 > 2 ? 5 : 6" -> 5, "1 + 2 ? 10 : 20" -> 10, "0 ? 2 : 0 ? 3 : 4" -> 4, "1 ? 2 : 0 ? 3 : 4" -> 2)
    for ((expression, value) <- expected)
      assertEquals(expression, \/-(value), Evaluator.evaluate(expression))
  }

  @Test def reportsWhyAnExpressionCannotBeEvaluated(): Unit = {
    // Arithmetic overflow is expected to fail rather than wrap: "2147483647 + 1" and the shift
    // count 1 << 32 both report an int range error.
    val expected = List(
      (null: String) -> "The expression is null",
      "" -> "The expression is empty",
      "(1" -> "A close parenthesis is missing",
      "1)" -> "An open parenthesis is missing",
      "a[1" -> "A close bracket is missing",
      "1 ? 2" -> "A ternary colon is missing",
      "1 : 2" -> "A ternary question mark is missing",
      "0xZZ" -> "'ZZ' is not a valid number representation in radix 16",
      "1 # 2" -> "Unknown binary operator '#'",
      "1 2" -> "An operator is missing",
      "+" -> "The operator '+' is missing an operand",
      "1 / 0" -> "Cannot compute the expression: / by zero",
      "2147483647 + 1" -> "Cannot compute the expression: BigInteger out of int range",
      "1 >> (1 << 32)" -> "Cannot compute the expression: BigInteger out of int range",
      "x + 1" -> "Cannot interpret 'x' expression")
    for ((expression, cause) <- expected)
      assertEquals(expression, cause, causeOf(expression))
  }
}
