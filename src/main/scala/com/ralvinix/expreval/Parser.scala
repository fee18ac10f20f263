/*
 * Turns a token list in postfix order into one expression tree by folding the tokens over a stack
 * of finished subtrees. Operands push a leaf, and each operator pops its operands and pushes a
 * single node in their place. Field access, pointer field access and indexing build no node of
 * their own; they are rewritten into trees of simpler operators. The first error stops the fold,
 * and success needs exactly one tree left on the stack. The public entry wraps the fold in a
 * ReaderT, so nothing runs until it is given an evaluator configuration.
 */
package com.ralvinix.expreval

import com.ralvinix.expreval.data._
import com.ralvinix.idioms.Challenges.{Challenge, Error}
import com.ralvinix.idioms.Challenges.challenge._

import scala.annotation.tailrec
import scalaz.{-\/, ReaderT, \/-}

private[expreval] object Parser
{
	/**
	 * Each step yields either an EvaluatorError or a value, so the for-comprehensions below stop
	 * at the first error.
	 */
	type ParserResult[A] = Challenge[EvaluatorError, A]
	/**
	 * Holds the parse as a function of the configuration, so it runs only when the ReaderT is run.
	 */
	type ParserWork = ReaderT[ParserResult, EvaluatorConfiguration, Expression]
	
	private[expreval] def parse(tokens: List[Token]): ParserWork =
		// The evaluator configuration is never read; every parse starts from a new
		// ParserConfiguration.
		ReaderT[ParserResult, EvaluatorConfiguration, Expression](_ => parse(tokens, new ParserConfiguration))
	
	/**
	 * The stack starts empty, so an operator that comes before any operand fails in popStack.
	 */
	private def parse(tokens: List[Token], configuration: ParserConfiguration): ParserResult[Expression] =
		parseRec(tokens, List.empty, configuration)
	
	/**
	 * The recursion must stay in tail position so long token lists run in constant stack depth.
	 */
	@tailrec
	private def parseRec(tokens: List[Token], stack: List[Expression], configuration: ParserConfiguration): ParserResult[Expression] =
	{
		if (tokens.isEmpty)
		{
			// Exactly one expression must remain. None left means no tokens; two or more, as in "1
			// 2", means an operator is missing.
			if (stack.size != 1) {
				if (stack.isEmpty) ParserError.emptyExpression.asError
				else ParserError.missingOperator.asError
			}
			else stack.head.asSuccess
		}
		else
		{
			// Tracing "1 2 +": the stack goes from [1] to [2, 1] to [Add(1, 2)], with the head
			// always the last thing pushed.
			buildExpression(tokens.head, stack) match {
				// The first failing token ends the parse, and the tokens after it are never
				// examined.
				case -\/(e) => Error(e)
				case \/-(updatedStack) => parseRec(tokens.tail, updatedStack, configuration)
			}
		}
	}
	
	private def buildExpression(firstToken: Token, stack: List[Expression]): ParserResult[List[Expression]] =
	{
		firstToken match {
			// Literals and names pop nothing, so each one grows the stack by one.
			case NumberToken(value) => (Literal(value) :: stack).asSuccess
			case NameToken(name) => (ValueReference(name) :: stack).asSuccess
			case UnaryStarToken() => createFromUnaryExpression(stack, Indirection, "*")
			case UnaryAmpersandToken() => createFromUnaryExpression(stack, Address, "&")
			case UnaryMinusToken() => createFromUnaryExpression(stack, Negate, "-")
			case UnaryPlusToken() => createFromUnaryExpression(stack, Id, "+")
			case UnaryBangToken() => createFromUnaryExpression(stack, Not, "!")
			case UnaryTildeToken() => createFromUnaryExpression(stack, Inverse, "~")
			// The dot token becomes a shift-and-mask tree, not a node of its own.
			case BinaryDotToken() => createFromBinaryExpression(stack, expandFieldAccessOperator, ".")
			case BinaryRightArrowToken() => createFromBinaryExpression(stack, expandFieldPointerAccessOperator, "->")
			// Indexing takes array then index, so "a i []" becomes Indirection(Add(a, i)).
			case OpenCloseBracketToken() => createFromBinaryExpression(stack, expandArrayAccessOperator, "[]")
			case BinaryStarToken() => createFromBinaryExpression(stack, Multiply, "*")
			case BinarySlashToken() => createFromBinaryExpression(stack, Divide, "/")
			case BinaryPercentToken() => createFromBinaryExpression(stack, Remainder, "%")
			case BinaryPlusToken() => createFromBinaryExpression(stack, Add, "+")
			case BinaryMinusToken() => createFromBinaryExpression(stack, Subtract, "-")
			case GreaterThanToken() => createFromBinaryExpression(stack, GreaterThan, ">")
			case GreaterThanOrEqualToken() => createFromBinaryExpression(stack, GreaterThanOrEqual, ">=")
			case LessThanToken() => createFromBinaryExpression(stack, LessThan, "<")
			case LessThanOrEqualToken() => createFromBinaryExpression(stack, LessThanOrEqual, "<=")
			case DoubleGreaterThanToken() => createFromBinaryExpression(stack, BitwiseShiftRight, ">>")
			case DoubleLessThanToken() => createFromBinaryExpression(stack, BitwiseShiftLeft, "<<")
			case BangEqualToken() => createFromBinaryExpression(stack, Different, "!=")
			case DoubleEqualToken() => createFromBinaryExpression(stack, Equal, "==")
			case BinaryAmpersandToken() => createFromBinaryExpression(stack, BitwiseAnd, "&")
			case BinaryCaretToken() => createFromBinaryExpression(stack, BitwiseXor, "^")
			case BinaryVerticalBarToken() => createFromBinaryExpression(stack, BitwiseOr, "|")
			case BinaryDoubleAmpersandToken() => createFromBinaryExpression(stack, LogicalAnd, "&&")
			case BinaryDoubleVerticalBarToken() => createFromBinaryExpression(stack, LogicalOr, "||")
			case QuestionMarkColonToken() => createFromTernaryExpression(stack, TernaryCondition, "?:")
			// Any token kind not matched above fails the whole parse.
			case _ => ParserError.unhandledToken(firstToken).asError
		}
	}
	
	/**
	 * Replaces the top entry with one node, so the stack size stays the same: "x -" turns [x] into
	 * [Negate(x)].
	 */
	private def createFromUnaryExpression(stack: List[Expression], build: (Expression) => OperatorExpression, operatorName: String): ParserResult[List[Expression]] =
		for{ popResult <- popStack(stack, operatorName)
			 (operand, remainingStack) = popResult
			 operator = build(operand)
		} yield operator :: remainingStack
	
	private def createFromBinaryExpression(stack: List[Expression], build: (Expression, Expression) => OperatorExpression, operatorName: String): ParserResult[List[Expression]] =
		// The first pop gives the right operand because it was pushed last, so "7 2 -" builds
		// Subtract(7, 2), not Subtract(2, 7).
		for{ firstPopResult <- popStack(stack, operatorName)
			 (rightOperand, intermediaryStack) = firstPopResult
			 // With only one operand on the stack, this second pop fails with missingOperand, and
			 // the whole parse fails.
			 secondPopResult <- popStack(intermediaryStack, operatorName)
			 (leftOperand, remainingStack) = secondPopResult
			 // Two entries are replaced by one, so each binary operator shrinks the stack by one.
			 binaryOperator = build(leftOperand, rightOperand)
		} yield binaryOperator :: remainingStack
	
	private def createFromTernaryExpression(stack: List[Expression], build: (Expression, Expression, Expression) => OperatorExpression, operatorName: String): ParserResult[List[Expression]] =
		// The operands come off in reverse, so "c x y ?:" builds TernaryCondition(c, x, y).
		for{ firstPopResult <- popStack(stack, operatorName)
			 (rightOperand, firstIntermediaryStack) = firstPopResult
			 // The ternary operator needs three entries, so "c x ?:" fails here at the second pop.
			 secondPopResult <- popStack(firstIntermediaryStack, operatorName)
			 (middleOperand, secondIntermediaryStack) = secondPopResult
			 thirdPopResult <- popStack(secondIntermediaryStack, operatorName)
			 (leftOperand, remainingStack) = thirdPopResult
			 ternaryOperator = build(leftOperand, middleOperand, rightOperand)
		} yield ternaryOperator :: remainingStack
	
	/**
	 * The data subtree appears three times in the result: once as the shifted value and once each
	 * inside the offset and size lookups.
	 */
	private def expandFieldAccessOperator(data: Expression, field: Expression): BinaryOperator =
		// With offset 4 and size 3 this yields (data >> 4) & ((1 << 3) - 1), which keeps the 3
		// bits above bit 4 (mask 7).
		CastAsField(
			BitwiseAndForBlock(
				BitwiseShiftRightForBlock(
					data,
					FieldOffset(data, field)
				),
				Subtract(
					BitwiseShiftLeft(
						Literal(1),
						SizeOfField(data, field)
					),
					Literal(1)
				)
			),
			field
		) // (typeof(field)) ((data >> offset(data, field)) & ((1 << sizeof(field)) - 1))
	
	/**
	 * "p->f" is parsed as "(*p).f".
	 */
	private def expandFieldPointerAccessOperator(data: Expression, field: Expression): BinaryOperator = expandFieldAccessOperator(Indirection(data), field)
	
	/**
	 * The index is added straight to the array expression before the indirection, so "a 2 []"
	 * yields Indirection(Add(a, Literal(2))).
	 */
	private def expandArrayAccessOperator(array: Expression, index: Expression): UnaryOperator =
		Indirection(Add(array, index)) // *(array + index)
	
	/**
	 * Lists are immutable, so the caller's stack is left unchanged, and a failed pop gives back no
	 * partial stack.
	 */
	private def popStack[T](stack: List[T], operatorName: String): ParserResult[(T, List[T])] =
	{
		// An empty stack means the operator came before enough operands, as in "+ 1".
		if (stack.isEmpty) ParserError.missingOperand(operatorName).asError
		else (stack.head, stack.tail).asSuccess
	}
}
