/*
 * Type-checks an expression tree and rewrites it into one the interpreter can evaluate, using the
 * reference dictionary from the evaluator configuration. resolve is the entry point: it walks the
 * tree through resolveTrampoline, which turns named references into typed literals, reads memory
 * for indirections and scales pointer arithmetic by the pointed-to size in bytes. Each node's
 * result is an InternalResolverWork, a reader over ResolverConfiguration that yields either a
 * ResolverError or a TypedExpression. The operand helpers first assemble that work from the
 * sub-results, then resolveExpression requires the final type to be scalar and drops the type.
 */
package com.ralvinix.expreval

import com.ralvinix.Longword
import com.ralvinix.expreval.data._
import com.ralvinix.expreval.data.ReferenceDictionary._
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

import scalaz.{Free, ReaderT}

import scala.language.postfixOps

/**
 * The message is kept in cause and handed back by getCause, so callers see the same text the
 * factory methods below build.
 */
private case class ResolverError(cause: String) extends EvaluatorError {
  override def getCause: String = cause
}

private object ResolverError {
  def unhandledExpression(expression: Expression): ResolverError = {
    ResolverError(s"Cannot resolve '$expression' expression")
  }

  def invalidAddressOperand(expression: Expression): ResolverError = {
    ResolverError(s"Cannot resolve the address of '$expression'")
  }

  def invalidAddressOperand(reference: String): ResolverError = {
    ResolverError(s"Cannot resolve the address of '$reference'")
  }

  def invalidFieldOperand(expression: Expression): ResolverError = {
    ResolverError(s"'$expression' is not a field reference")
  }

  def invalidStructOperand(expression: Expression): ResolverError = {
    ResolverError(s"'$expression' is not a structure")
  }

  /**
   * Passes a dictionary failure message through unchanged; DictionaryResultInterpretation uses it
   * to re-label dictionary errors as resolver errors.
   */
  def referenceIssue(cause: String): ResolverError = {
    ResolverError(cause)
  }

  def invalidScalarExpression(expression: Expression): ResolverError = {
    ResolverError(s"'$expression' is not a scalar expression")
  }

  /**
   * Used for both the error message and the error type when an unary operand has the wrong type;
   * indirection also uses it when the pointer expression cannot be interpreted.
   */
  def invalidOperandForUnaryOperation(operator: String,
                                      operandType: ExpressionType): ResolverError = {
    ResolverError(s"Invalid operand to unary $operator (have '${operandType.name}')")
  }

  def invalidOperandsForBinaryOperation(operator: String,
                                        leftType: ExpressionType,
                                        rightType: ExpressionType): ResolverError = {
    ResolverError(
      s"Invalid operands to binary $operator (have '${leftType.name}' and '${rightType.name}')")
  }
}

/**
 * Built only once a dictionary is known to exist, so internal steps read it without checking for
 * an Option; fullConfig is kept so indirection can run the Interpreter with the caller's settings.
 */
private case class ResolverConfiguration(dictionary: ReferenceDictionary,
                                         fullConfig: EvaluatorConfiguration)

/**
 * Pairs a rewritten expression with the type inferred for it; every resolution step returns one so
 * the parent node can check its operands' types.
 */
case class TypedExpression(knownType: ExpressionType, expression: Expression)

private[expreval] object Resolver {
  /**
   * ResolverWork reads the public EvaluatorConfiguration and is what resolve returns;
   * InternalResolverWork reads the narrower ResolverConfiguration used by every recursive step.
   */
  type ResolverResult[A] = Challenge[EvaluatorError, A]
  type ConfiguratedResolverWork[R, A] = ReaderT[ResolverResult, R, A]
  type ResolverWork[A] = ConfiguratedResolverWork[EvaluatorConfiguration, A]
  type InternalResolverWork[A] = ConfiguratedResolverWork[ResolverConfiguration, A]

  /**
   * Lifts a result that needs no configuration into a reader that ignores its input, which lets
   * handlers such as handleAdd, returning a plain ResolverResult, be passed where
   * InternalResolverWork is expected.
   */
  private implicit def noConfigurationNeeded[A](result: ResolverResult[A]): InternalResolverWork[A] =
    ReaderT((_: ResolverConfiguration) => result)

  private implicit class DictionaryResultInterpretation[A](dictionaryResult: DictionaryResult[A]) {
    def asResolverResult: ResolverResult[A] = {
      // Only the error side is rewritten; a successful dictionary lookup passes through with its
      // value unchanged.
      dictionaryResult leftMap { err => ResolverError.referenceIssue(err.getCause) }
    }
  }

  /**
   * With no dictionary the expression is returned as is, without type checking; otherwise the
   * trampoline is run to completion and the resulting reader is applied to a ResolverConfiguration
   * built from the dictionary and the full config.
   */
  private[expreval] def resolve(expression: Expression): ResolverWork[Expression] = {
    ReaderT((config: EvaluatorConfiguration) => config.dictionary match {
      case Some(dict) => resolveExpression(expression).run.run(resolverOptionsFrom(dict, config))
      case None => expression.asSuccess
    })
  }

  private def resolverOptionsFrom(dictionary: ReferenceDictionary,
                                  fullConfig: EvaluatorConfiguration): ResolverConfiguration =
    ResolverConfiguration(dictionary = dictionary,
                          fullConfig = fullConfig)

  /**
   * Rejects any tree whose final type is not scalar, such as a bare pointer or block, and reports
   * the whole original expression in the error.
   */
  private def resolveExpression(expression: Expression): Free.Trampoline[InternalResolverWork[Expression]] = {
    resolveTrampoline(expression) map {
      res => res flatMap {
        expressionResult => {
          if (!expressionResult.knownType.isScalar)
            ResolverError.invalidScalarExpression(expression).asError
          else
            expressionResult.expression.asSuccess
        }
      }
    }
  }

  /**
   * Literals, value references and addresses are leaves and finish at once with Trampoline.done,
   * while every compound node is suspended, so deep operator chains are resolved without growing
   * the JVM stack.
   */
  private def resolveTrampoline(expression: Expression): Free.Trampoline[InternalResolverWork[TypedExpression]] = {
    import scalaz.Trampoline

    expression match {
      case literal: Literal =>
        // An immediate's type is the smallest width that holds it, at least 8 bits, so mixing it
        // with a wider operand keeps the wider type.
        val computedType = Scalar(computeMinimumSizeForImmediate(literal.value))
        Trampoline.done(TypedExpression(computedType, literal).asSuccess)
      case literal: BlockLiteral =>
        // A block literal's width is the bit length of its BigInt, and it carries no structure id.
        Trampoline.done(TypedExpression(Block(literal.value.bitLength, None), literal).asSuccess)
      case ValueReference(reference) =>
        Trampoline.done(resolveReference(reference))
      // The operand must be a plain reference; anything else, such as the address of a sum, fails
      // here before the dictionary is consulted, and the operand is not resolved recursively.
      case Address(operand) =>
        Trampoline.done(
          noConfigurationNeeded(optionAsChallenge(operand.asReference, ResolverError.invalidAddressOperand(operand)))
            .flatMap(ref => resolveAddress(ref.value))
        )
      case SizeOf(operand) =>
        Trampoline.suspend(resolveAnOperandAndDo(operand, handleSize))
      case Negate(operand) =>
        Trampoline.suspend(resolveAnOperandAndTry(operand, handleScalarUnaryOperation(
          "-", Negate)))
      case Id(operand) =>
        // Id changes nothing: the operand's type and rewritten expression pass through unchanged.
        Trampoline.suspend(resolveAnOperandAndDo(operand, e => e))
      case Not(operand) =>
        Trampoline.suspend(resolveAnOperandAndTry(operand, handleScalarUnaryOperation(
          "!", Not)))
      case Inverse(operand) =>
        Trampoline.suspend(resolveAnOperandAndTry(operand, handleScalarUnaryOperation(
          "~", Inverse)))
      case Indirection(operand) =>
        Trampoline.suspend(resolveAnOperandAndTry(operand, handleIndirection))
      // The three field operations share resolveFieldOperation and differ only in what they read
      // from the field entry.
      case SizeOfField(struct, field) => {
        Trampoline.suspend(resolveFieldOperation(struct, field, fetchSizeOfField))
      }
      case FieldOffset(struct, field) =>
        Trampoline.suspend(resolveFieldOperation(struct, field, fetchFieldOffset))
      case CastAsField(struct, field) =>
        Trampoline.suspend(resolveFieldOperation(struct, field, castStructAsFieldType))
      case Add(left, right) =>
        Trampoline.suspend(
          resolveTwoOperandsAndTry(left, right, handleAdd)
        )
      case Subtract(left, right) =>
        Trampoline.suspend(
          resolveTwoOperandsAndTry(left, right, handleSub)
        )
      case Multiply(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("*", Multiply)))
      case Divide(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("/", Divide)))
      case Remainder(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("%", Remainder)))
      case BitwiseAnd(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("&", BitwiseAnd)))
      case BitwiseXor(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("^", BitwiseXor)))
      case BitwiseOr(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("|", BitwiseOr)))
      case LogicalAnd(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("&&", LogicalAnd)))
      case LogicalOr(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("||", LogicalOr)))
      case BitwiseAndForBlock(left, right) =>
        Trampoline.suspend(
          resolveTwoOperandsAndTry(left, right, handleBitwiseAndForBlock)
        )
      case BitwiseShiftRight(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation(">>", BitwiseShiftRight)))
      case BitwiseShiftLeft(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("<<", BitwiseShiftLeft)))
      case LessThan(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("<", LessThan)))
      case LessThanOrEqual(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation("<=", LessThanOrEqual)))
      case GreaterThan(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation(">", GreaterThan)))
      case GreaterThanOrEqual(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarBinaryOperation(">=", GreaterThanOrEqual)))
      // Equality and inequality also accept pointers, unlike the other comparisons, which take
      // scalars only.
      case Different(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarOrPointerBinaryOperation("!=", Different)))
      case Equal(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleScalarOrPointerBinaryOperation("==", Equal)))
      case BitwiseShiftRightForBlock(left, right) =>
        Trampoline.suspend(resolveTwoOperandsAndTry(
          left, right, handleBitwiseShiftRightForBlock))
      // The condition goes first to the handler; the result type comes from the two branches only.
      case TernaryCondition(left, middle, right) =>
        Trampoline.suspend(resolveThreeOperandsAndTry(
          left, middle, right, handleScalarTernaryOperation("?:", TernaryCondition)))
    }
  }

  /**
   * Used when the step after the operand cannot fail and needs no configuration; the pure function
   * is mapped over the operand's result.
   */
  private def resolveAnOperandAndDo(operand: Expression,
                                    after: TypedExpression => TypedExpression) = {
    for {
      trampoline <- resolveTrampoline(operand)
      result = trampoline map after
    } yield result
  }

  /**
   * Used when the step after the operand may fail or needs the configuration, so it is chained
   * with flatMap and a failed operand skips it.
   */
  private def resolveAnOperandAndTry(operand: Expression,
                                     after: TypedExpression => InternalResolverWork[TypedExpression]) = {
    for {
      trampoline <- resolveTrampoline(operand)
      result = trampoline flatMap after
    } yield result
  }

  /**
   * The operand trampolines are run first to build each side's work, then the two readers are
   * chained left before right, and the handler sees both typed results.
   */
  private def resolveTwoOperandsAndTry(left: Expression, right: Expression,
                               after: (TypedExpression, TypedExpression) => InternalResolverWork[TypedExpression]) = {
    for {
      trampolineLeft <- resolveTrampoline(left)
      trampolineRight <- resolveTrampoline(right)
      result = for {
        resultLeft <- trampolineLeft
        resultRight <- trampolineRight
        computationResult <- after(resultLeft, resultRight)
      } yield computationResult
    } yield result
  }

  /**
   * Same pattern as the two-operand helper, with the readers chained in left, middle, right order.
   */
  private def resolveThreeOperandsAndTry(left: Expression, middle: Expression, right: Expression,
                               after: (TypedExpression, TypedExpression, TypedExpression) => InternalResolverWork[TypedExpression]) = {
    for {
      trampolineLeft <- resolveTrampoline(left)
      trampolineMiddle <- resolveTrampoline(middle)
      trampolineRight <- resolveTrampoline(right)
      result = for {
        resultLeft <- trampolineLeft
        resultMiddle <- trampolineMiddle
        resultRight <- trampolineRight
        computationResult <- after(resultLeft, resultMiddle, resultRight)
      } yield computationResult
    } yield result
  }

  /**
   * The structure operand is resolved first; then the field must be a plain reference and the
   * structure's type must carry a structure id, checked in that order, before the callback gets
   * the resolved structure expression, the id and the field name.
   */
  private def resolveFieldOperation(struct: Expression, field: Expression,
                                    after: (Expression, Int, String) => InternalResolverWork[TypedExpression]) = {
    resolveAnOperandAndTry(
      struct,
      typedStruct => for {
        fieldRef <- noConfigurationNeeded(optionAsChallenge(field.asReference, ResolverError.invalidFieldOperand(field)))
        structId <- noConfigurationNeeded(optionAsChallenge(typedStruct.knownType.asStructId, ResolverError.invalidStructOperand(struct)))
        result <- after(typedStruct.expression, structId, fieldRef.value)
      } yield result
    )
  }

  /**
   * Returns the dictionary's size entry for the field as a 32-bit literal; the structure
   * expression itself is not used.
   */
  private def fetchSizeOfField(structExpression: Expression, structId: Int, fieldName: String) = ReaderT { (config: ResolverConfiguration) => {
    for {
      field <- config.dictionary getFieldValue(structId, fieldName) asResolverResult
    } yield TypedExpression(Scalar(32), Literal(field.size))
  }}

  /**
   * Returns the field's offset as a 32-bit literal, looked up by structure id and field name; the
   * structure expression is not used.
   */
  private def fetchFieldOffset(structExpression: Expression, structId: Int, fieldName: String) = ReaderT { (config: ResolverConfiguration) => {
    for {
      field <- config.dictionary getFieldValue(structId, fieldName) asResolverResult
    } yield TypedExpression(Scalar(32), Literal(field.offset))
  }}

  /**
   * Keeps the structure's expression unchanged but gives it the field's type, so later operators
   * check against the field's type.
   */
  private def castStructAsFieldType(structExpression: Expression, structId: Int, fieldName: String) = ReaderT { (config: ResolverConfiguration) => {
    for {
      field <- config.dictionary getFieldValue(structId, fieldName) asResolverResult
    } yield TypedExpression(field.knownType, structExpression)
  }}

  /**
   * Types hold sizes in bits and the result is in bytes, so Scalar(16) becomes Literal(2), always
   * typed as a 32-bit scalar.
   */
  private def handleSize(operand: TypedExpression): TypedExpression = {
    val sizeValue = operand.knownType match {
      case Scalar(size) => size
      case Block(size, _) => size
      case pointer: Pointer => pointer.size
    }

    TypedExpression(Scalar(32), Literal(sizeValue / 8))
  }

  /**
   * Only pointers can be dereferenced: the pointer expression is evaluated by the Interpreter to
   * get an address, and that many bytes of the referenced type are read from the dictionary.
   */
  private def handleIndirection(operand: TypedExpression): InternalResolverWork[TypedExpression] = {
    ReaderT((config: ResolverConfiguration) => {
      operand.knownType match {
        case Pointer(referencedType) =>
          val typeSize = referencedType match {
            case Scalar(size) => size
            case Block(size, _) => size
            case pointer: Pointer => pointer.size
          }

          for {
            // An interpreter failure is replaced by an invalid-operand error for "*", so the
            // original cause is not reported.
            address <- Interpreter.interpret(operand.expression).run(config.fullConfig).leftMap(e => ResolverError.invalidOperandForUnaryOperation("*", operand.knownType))
            value <- config.dictionary.getValueAtAddress(address, typeSize / 8).asResolverResult
            // Values up to 32 bits become an Int literal; wider ones become a BlockLiteral, and
            // since BigInt reads bytes most significant first, reversing makes the first stored
            // byte the least significant.
            typed = if (typeSize <= 32) TypedExpression(referencedType, Literal(Longword.fromBytesInOrder(value).toInteger))
                    else TypedExpression(referencedType, BlockLiteral(BigInt(value.reverse)))
          } yield typed
        case _ =>
          ResolverError.invalidOperandForUnaryOperation("*", operand.knownType).asError
      }
    })
  }

  /**
   * Scalar plus scalar takes the wider width; with a pointer on either side the scalar is
   * multiplied by the referenced size in bytes, so for a pointer p to Scalar(32), p + 3 becomes
   * Add(p, Multiply(3, Literal(4))) and stays a pointer.
   */
  private def handleAdd(left: TypedExpression, right: TypedExpression): ResolverResult[TypedExpression] = {
    (left.knownType, right.knownType) match {
      case (Scalar(size), Scalar(otherSize)) =>
        TypedExpression(knownType = Scalar(Math.max(size, otherSize)),
                        expression = Add(left.expression, right.expression)).asSuccess
      // The scalar is on the left here, so the scale factor goes on the left operand, and the
      // pointer type comes from the right.
      case (Scalar(_), Pointer(referencedType)) =>
        TypedExpression(knownType = Pointer(referencedType),
          Add(Multiply(left.expression, Literal(referencedType.size / 8)), right.expression)).asSuccess
      case (Pointer(referencedType), Scalar(_)) =>
        TypedExpression(knownType = Pointer(referencedType),
          Add(left.expression, Multiply(right.expression, Literal(referencedType.size / 8)))).asSuccess
      case _ =>
        ResolverError.invalidOperandsForBinaryOperation("+", left.knownType, right.knownType).asError
    }
  }

  /**
   * Unlike addition, a scalar minus a pointer is not accepted and falls to the error case.
   */
  private def handleSub(left: TypedExpression, right: TypedExpression): ResolverResult[TypedExpression] = {
    (left.knownType, right.knownType) match {
      case (Scalar(size), Scalar(otherSize)) =>
        TypedExpression(knownType = Scalar(Math.max(size, otherSize)),
                        expression = Subtract(left.expression, right.expression)).asSuccess
      case (Pointer(referencedType), Scalar(_)) =>
        TypedExpression(knownType = Pointer(referencedType),
          Subtract(left.expression, Multiply(right.expression, Literal(referencedType.size / 8)))).asSuccess
      // The byte difference is divided by the element size: two pointers to Scalar(16) give (p -
      // q) / 2; if the referenced sizes differ the divisor is 32 / 8 = 4, and the result is always
      // a 32-bit scalar.
      case (Pointer(referencedType), Pointer(otherReferencedType)) =>
        val pointerSize = if (referencedType.size == otherReferencedType.size) referencedType.size else 32
        TypedExpression(knownType = Scalar(32),
                        expression = Divide(Subtract(left.expression, right.expression), Literal(pointerSize / 8))).asSuccess
      case _ =>
        ResolverError.invalidOperandsForBinaryOperation("-", left.knownType, right.knownType).asError
    }
  }

  /**
   * One side must be a scalar and the other a block in either order; the result keeps the block's
   * structure id and the wider width, and is rebuilt as an ordinary BitwiseAnd.
   */
  private def handleBitwiseAndForBlock(left: TypedExpression, right: TypedExpression): ResolverResult[TypedExpression] = {
    val expressionType: ResolverResult[Block] = (left.knownType, right.knownType) match {
      case (Scalar(size), Block(otherSize, structId)) =>
        Block(Math.max(size, otherSize), structId).asSuccess
      case (Block(otherSize, structId), Scalar(size)) =>
        Block(Math.max(size, otherSize), structId).asSuccess
      case _ =>
        ResolverError.invalidOperandsForBinaryOperation("field selection", left.knownType, right.knownType).asError
    }

    expressionType map { TypedExpression(_, BitwiseAnd(left.expression, right.expression)) }
  }

  /**
   * Only a block shifted by a scalar is allowed; the reverse order is an error, and the node is
   * rebuilt as an ordinary BitwiseShiftRight.
   */
  private def handleBitwiseShiftRightForBlock(left: TypedExpression, right: TypedExpression): ResolverResult[TypedExpression] = {
    val expressionType: ResolverResult[Block] = (left.knownType, right.knownType) match {
      case (Block(otherSize, structId), Scalar(size)) =>
        Block(Math.max(size, otherSize), structId).asSuccess
      case _ =>
        ResolverError.invalidOperandsForBinaryOperation("field selection", left.knownType, right.knownType).asError
    }

    expressionType map { TypedExpression(_, BitwiseShiftRight(left.expression, right.expression)) }
  }

  /**
   * The operator builder is applied to the operand's rewritten expression, and the scalar keeps
   * its own width.
   */
  private def handleScalarUnaryOperation(operationName: String, expressionBuilder: Expression => Expression)
                                        (operand: TypedExpression): InternalResolverWork[TypedExpression] = {
    operand.knownType match {
      case scalar: Scalar =>
        TypedExpression(knownType = scalar,
                        expressionBuilder(operand.expression)).asSuccess
      case _ =>
        ResolverError.invalidOperandForUnaryOperation(
          operationName, operand.knownType).asError
    }
  }

  /**
   * Both sides must be scalars and the result takes the wider width, e.g. an 8-bit literal times a
   * 32-bit value is typed Scalar(32).
   */
  private def handleScalarBinaryOperation(operationName: String, expressionBuilder: (Expression, Expression) => Expression)
                                         (left: TypedExpression, right: TypedExpression): InternalResolverWork[TypedExpression] = {
    (left.knownType, right.knownType) match {
      case (Scalar(sizeLeft), Scalar(sizeRight)) =>
        TypedExpression(knownType = Scalar(Math.max(sizeLeft, sizeRight)),
                        expressionBuilder(left.expression, right.expression)).asSuccess
      case _ =>
        ResolverError.invalidOperandsForBinaryOperation(
          operationName, left.knownType, right.knownType).asError
    }
  }

  /**
   * A scalar condition with non-scalar branches reports the two branch types; a non-scalar
   * condition reports the condition and right types, leaving out the middle one.
   */
  private def handleScalarTernaryOperation(operationName: String, expressionBuilder: (Expression, Expression, Expression) => Expression)
                                          (left: TypedExpression, middle: TypedExpression, right: TypedExpression): InternalResolverWork[TypedExpression] = {
    (left.knownType, middle.knownType, right.knownType) match {
      case (Scalar(_), Scalar(sizeMiddle), Scalar(sizeRight)) =>
        TypedExpression(knownType = Scalar(Math.max(sizeMiddle, sizeRight)),
                        expressionBuilder(left.expression, middle.expression, right.expression)).asSuccess
      case (Scalar(_), _, _) =>
        ResolverError.invalidOperandsForBinaryOperation(operationName, middle.knownType, right.knownType).asError
      case _ =>
        ResolverError.invalidOperandsForBinaryOperation(
          operationName, left.knownType, right.knownType).asError
    }
  }

  /**
   * Pointers count as 32 bits here, so comparing an 8-bit scalar with a pointer gives Scalar(32);
   * blocks on either side are rejected.
   */
  private def handleScalarOrPointerBinaryOperation(operationName: String, expressionBuilder: (Expression, Expression) => Expression)
                                                  (left: TypedExpression, right: TypedExpression): InternalResolverWork[TypedExpression] = {
    (left.knownType, right.knownType) match {
      case (Scalar(sizeLeft), Scalar(sizeRight)) =>
        TypedExpression(Scalar(Math.max(sizeLeft, sizeRight)),
          expressionBuilder(left.expression, right.expression)).asSuccess
      case (Scalar(sizeLeft), Pointer(_)) =>
        TypedExpression(Scalar(Math.max(sizeLeft, 32)),
          expressionBuilder(left.expression, right.expression)).asSuccess
      case (Pointer(_), Scalar(sizeRight)) =>
        TypedExpression(Scalar(Math.max(32, sizeRight)),
          expressionBuilder(left.expression, right.expression)).asSuccess
      case (Pointer(_), Pointer(_)) =>
        TypedExpression(Scalar(Math.max(32, 32)),
          expressionBuilder(left.expression, right.expression)).asSuccess
      case _ =>
        ResolverError.invalidOperandsForBinaryOperation(
          operationName, left.knownType, right.knownType).asError
    }
  }

  /**
   * Looks the name up in the dictionary and turns its stored bytes into a literal of the declared
   * type, so later steps never see the name.
   */
  private def resolveReference(reference: String) = ReaderT((config: ResolverConfiguration) => {
    for {
      ref <- config.dictionary getReference(reference) asResolverResult
    } yield TypedExpression(ref.knownType, createExpressionFromValue(ref.value, ref.knownType))
  })

  /**
   * A reference with no address fails with an error naming the reference; otherwise the result is
   * a pointer to the reference's type, whose value is the address.
   */
  private def resolveAddress(reference: String) = ReaderT((config: ResolverConfiguration) => {
    for {
      ref <- config.dictionary.getReference(reference).asResolverResult
      address <- optionAsChallenge(ref.address, ResolverError.invalidAddressOperand(reference))
    } yield TypedExpression(Pointer(ref.knownType), Literal(address))
  })

  /**
   * Only the leading bytes that fit the type are used: size / 8 for scalars and blocks, and four
   * bytes for pointers.
   */
  private def createExpressionFromValue(value: Array[Byte], definedType: ExpressionType): Expression = {
    definedType match {
      case Scalar(size) => Literal(Longword.fromBytesInOrder(value take (size / 8)).toInteger)
      case Pointer(_) => Literal(Longword.fromBytesInOrder(value take 4).toInteger)
      // Bytes are reversed because BigInt reads them most significant first; the top bit of the
      // last stored byte therefore sets the sign.
      case Block(size, _) => BlockLiteral(BigInt((value take (size / 8)).reverse))
    }
  }

  /**
   * The bit count is rounded up to a power of two with a floor of 8: 5 needs 3 bits and gives 8,
   * 300 needs 9 bits, 1 << 4 gives 16, and 0 needs no bits and gives 8.
   */
  private def computeMinimumSizeForImmediate(immediate: Int) = {
    // Negative values need one extra bit for the sign
    val minimumSize = Integer.SIZE -
      (if (immediate < 0) Integer.numberOfLeadingZeros(-immediate) - 1 else Integer.numberOfLeadingZeros(immediate))

    // 1 << (32 - numberOfLeadingZeros(n)) is the power of two just above the highest set bit of n,
    // e.g. n = 3 has 30 leading zeros, so 1 << 2 = 4, and the max with 8 then gives 8.
    Math.max(1 << (Integer.SIZE - Integer.numberOfLeadingZeros(minimumSize)),
             8 /*bits*/)
  }
}
