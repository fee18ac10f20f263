/*
 * Declares a case class with no fields, visible only inside the expreval package.
 */
package com.ralvinix.expreval

private case class InterpreterConfiguration()
