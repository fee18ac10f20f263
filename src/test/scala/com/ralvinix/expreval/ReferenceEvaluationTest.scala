/*
 * Evaluates expressions with literals and a dictionary enabled over a fixed in-memory dictionary.
 * It checks that names, address-of, dereference, pointer arithmetic, indexing and structure fields
 * give expected values, and that misuse gives expected causes. Memory keys each byte array by its
 * start address, so reads succeed only at an entry's start.
 */
package com.ralvinix.expreval

import com.ralvinix.expreval.data._
import com.ralvinix.idioms.Challenges.challenge._
import org.junit.Assert.assertEquals
import org.junit.Test
import scalaz.\/-

class ReferenceEvaluationTest {

  /**
    * x (32 bits, at 0x100) is 5 and starts the array {5, 20, 30}; y (16 bits, no address) is 0x1234;
    * p points to x and q to the array's last value; s (64 bits, struct 1) holds lo = 0x1111 in its
    * bits 0 to 15, hi = 0x2222 in its bits 16 to 31 and next, a pointer to x, in its bits 32 to 63,
    * and ps points to it at 0x300.
    */
  private object Memory extends ReferenceDictionary {
    /**
     * Bytes come least significant first: word(0x1234, 2) gives 0x34 then 0x12.
     */
    private def word(value: Int, bytes: Int) = Array.tabulate(bytes)(i => (value >> (8 * i)).toByte)
    /**
     * The first four bytes hold lo 0x1111 and hi 0x2222. The last four hold 0x100, the address of
     * x, which s.next points to.
     */
    private val struct = word(0x22221111, 4) ++ word(0x100, 4)
    /**
     * Int pointers step four bytes: p + 1 is 0x104, p[1] reads 20 there, and q - p is (0x108 -
     * 0x100) / 4 = 2.
     */
    private val memory = Map(0x100 -> word(5, 4), 0x104 -> word(20, 4), 0x108 -> word(30, 4), 0x300 -> struct)
    private val references = Map(
      "x" -> Reference(word(5, 4), Scalar(32), Some(0x100)),
      "y" -> Reference(word(0x1234, 2), Scalar(16), None),
      "p" -> Reference(word(0x100, 4), Pointer(Scalar(32)), None),
      "q" -> Reference(word(0x108, 4), Pointer(Scalar(32)), None),
      "s" -> Reference(struct, Block(64, Some(1)), None),
      "ps" -> Reference(word(0x300, 4), Pointer(Block(64, Some(1))), None))
    private val fields = Map("lo" -> FieldInfo(Scalar(16), 0, 16), "hi" -> FieldInfo(Scalar(16), 16, 16),
      "next" -> FieldInfo(Pointer(Scalar(32)), 32, 32))

    override def getReference(name: String) =
      references.get(name).asChallenge(DictionaryError(s"unknown reference '$name'"))
    override def getValueAtAddress(address: Int, size: Int) =
      // Reading from inside an entry, such as 0x102, fails with "nothing at".
      memory.get(address).map(_ take size).asChallenge(DictionaryError(s"nothing at $address"))
    override def getFieldValue(structureId: Int, fieldName: String) =
      // Only structure id 1 has fields; any other id fails like an unknown name.
      fields.get(fieldName).filter(_ => structureId == 1).asChallenge(DictionaryError(s"no field '$fieldName'"))
  }

  private def evaluate(expression: String, dictionary: ReferenceDictionary = Memory) =
    Evaluator.evaluate(expression, EvaluatorConfiguration(handleLiteralExpressions = true, dictionary = Some(dictionary)))

  @Test def evaluatesReferencesOfTheCallersDictionary(): Unit = {
    // "2[p]" reads 0x108 like p[2]. "s.next[1]" follows next to 0x100, then one element on to 20.
    val expected = List(
      "x + 1" -> 6, "y" -> 0x1234, "&x" -> 0x100, "*p" -> 5, "*&x" -> 5,
      "p + 1" -> 0x104, "q - 2" -> 0x100, "q - p" -> 2, "p[1]" -> 20, "2[p]" -> 30,
      "s.lo" -> 0x1111, "s.hi" -> 0x2222, "ps->hi - y" -> (0x2222 - 0x1234), "p == q - 2" -> 1, "s.next[1]" -> 20)
    for ((expression, value) <- expected)
      assertEquals(expression, \/-(value), evaluate(expression))
  }

  @Test def reportsWhyAReferenceCannotBeResolved(): Unit = {
    // "&y" fails because y's address is None.
    val expected = List(
      "&y" -> "Cannot resolve the address of 'y'",
      "&(x + 1)" -> "Cannot resolve the address of '(x + 1)'",
      "x.lo" -> "'x' is not a structure",
      "s.zz" -> "no field 'zz'",
      "s" -> "'s' is not a scalar expression",
      "*x" -> "Invalid operand to unary * (have 'Value')",
      "p + q" -> "Invalid operands to binary + (have 'Pointer' and 'Pointer')",
      "1 - p" -> "Invalid operands to binary - (have 'Value' and 'Pointer')",
      "-p" -> "Invalid operand to unary - (have 'Pointer')",
      "z + 1" -> "unknown reference 'z'")
    for ((expression, cause) <- expected)
      assertEquals(expression, cause, evaluate(expression).fold(_.getCause, value => s"no error but $value"))
    // The cause comes from the left value, while a right value is printed with toString.
    assertEquals("no reference allowed ('x')", evaluate("x", NoDictionary).fold(_.getCause, _.toString))
  }
}
