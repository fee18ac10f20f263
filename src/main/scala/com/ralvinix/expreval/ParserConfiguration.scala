/*
 * Declares a field-less case class, visible only within the expreval package.
 */
package com.ralvinix.expreval

private case class ParserConfiguration()
