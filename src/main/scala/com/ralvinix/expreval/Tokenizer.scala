/*
 * Converts an infix expression string into tokens in postfix order with an operator stack, in the
 * shunting-yard style, and wraps the work in a ReaderT over the evaluator configuration. After a
 * null check, handleNextTokens walks the characters. findNextToken reads a number, a name or an
 * operator, choosing the unary or binary meaning from whether the previous token ended an operand.
 * updateTokensAndStack then appends that token to the output or moves operators between the stack
 * and the output. When the input runs out, handleRemainingStackElements rejects any unmatched
 * opening token and flushes the stack; failures travel as TokenizerError values inside a
 * Challenge.
 */
package com.ralvinix.expreval

import com.ralvinix.expreval.data._
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

import scala.annotation.tailrec
import scala.util.Try
import scalaz.{-\/, ReaderT, \/-}

/**
 * An error that carries only a message, which getCause returns unchanged.
 */
private case class TokenizerError(cause: String) extends EvaluatorError {
  override def getCause: String = cause
}

/**
 * The info argument of unknownOperator names which operator table rejected the character, giving
 * messages such as Unknown binary operator '#'.
 */
private object TokenizerError {
  def nullExpression = TokenizerError("The expression is null")
  def invalidNumber(found: String, radix: Int) = TokenizerError(s"'$found' is not a valid number representation in radix $radix")
  def missingCloseParenthesis  = TokenizerError("A close parenthesis is missing")
  def missingCloseBracket  = TokenizerError("A close bracket is missing")
  def missingTernaryColon = TokenizerError("A ternary colon is missing")
  def missingOpenParenthesis  = TokenizerError("An open parenthesis is missing")
  def missingOpenBracket  = TokenizerError("An open bracket is missing")
  def missingTernaryQuestionMark = TokenizerError("A ternary question mark is missing")
  def unknownOperator(operator: String, info: String) =  TokenizerError(s"Unknown $info operator '$operator'")
}

private case class TokenizerConfiguration(shouldRecognizeReferenceTokens: Boolean)

private[expreval] object Tokenizer {
  /**
   * TokenizerWork delays all tokenizing until an EvaluatorConfiguration is supplied, and its
   * result is either an EvaluatorError or the postfix token list.
   */
  type TokenizerResult[A] = Challenge[EvaluatorError, A]
  type TokenizerWork = ReaderT[TokenizerResult, EvaluatorConfiguration, List[Token]]

  /**
   * Nothing runs until the ReaderT is applied to a configuration; a null expression becomes None
   * through Option and yields nullExpression, so toList is never called on null.
   */
  private[expreval] def tokenize(expression: String): TokenizerWork = {
    ReaderT[TokenizerResult, EvaluatorConfiguration, List[Token]](
      (config: EvaluatorConfiguration) =>
        Option(expression).asChallenge[EvaluatorError](TokenizerError.nullExpression)
          .flatMap(tokenize(_, tokenizerOptionsFrom(config))))
  }

  private def tokenizerOptionsFrom(configuration: EvaluatorConfiguration): TokenizerConfiguration = {
    TokenizerConfiguration(configuration.handleReferenceExpressions)
  }

  /**
   * Starts with nextOperatorIsUnary true so that a leading + or - is read as a sign. The stack
   * left over is appended top first, so 1 + 2 ends with output 1 2 and stack +, giving 1 2 +.
   */
  private def tokenize(expression: String, configuration: TokenizerConfiguration): TokenizerResult[List[Token]] = {
    handleNextTokens(expression.toList, nextOperatorIsUnary = true, Nil, Nil, configuration)
      .flatMap{ case (tokens, stack) =>
        handleRemainingStackElements(stack).map(additionalTokens => tokens ++ additionalTokens)}
  }

  // Reads the characters one token at a time, emitting tokens in postfix order and keeping pending operators on a stack
  @tailrec
  private def handleNextTokens(characters: List[Char], nextOperatorIsUnary: Boolean, tokens: List[Token], stack: List[Token], configuration: TokenizerConfiguration): TokenizerResult[(List[Token], List[Token])] = {
    characters match {
      // Running out of characters is not an error here; handleRemainingStackElements decides
      // whether the pending stack is acceptable.
      case Nil => (tokens, stack).asSuccess
      case notEmptyCharacters =>
        eatWhiteSpaces(notEmptyCharacters) match {
          // Trailing whitespace leaves nothing to read, so it ends the scan like empty input.
          case Nil => (tokens, stack).asSuccess
          case first :: others =>
            handleNextToken(first, others, nextOperatorIsUnary, tokens, stack) match {
              // The first failing token ends the whole scan with its error; no later characters
              // are read.
              case -\/(e) => Error(e)
              case \/-((remainingChars, followingOperatorIsUnary, newTokens, newStack)) => handleNextTokens(remainingChars, followingOperatorIsUnary, newTokens, newStack, configuration)
            }
        }
    }
  }

  /**
   * Checks for an unmatched parenthesis, then bracket, then ternary condition token, and reports
   * only the first kind found. Otherwise the stack holds only operators, and its top-first order
   * is already the order in which postfix output needs them.
   */
  private def handleRemainingStackElements(stack: List[Token]): TokenizerResult[List[Token]] = {
    if (stack.isEmpty) {
      Nil.asSuccess
    } else if (stack.exists(isParenthesisToken)) {
      TokenizerError.missingCloseParenthesis.asError[List[Token]]
    } else if (stack.exists(isBracketToken)) {
      TokenizerError.missingCloseBracket.asError[List[Token]]
    } else if (stack.exists(isTernaryConditionToken)) {
      TokenizerError.missingTernaryColon.asError[List[Token]]
    } else {
      stack.asSuccess
    }
  }

  /**
   * Whitespace is skipped only before a token; inside a number or name it ends that token.
   */
  private def eatWhiteSpaces(characters: List[Char]): List[Char] = {
    characters dropWhile {
      Character.isWhitespace(_)
    }
  }

  /**
   * The unary flag for the following token is computed from this token before the stack is
   * updated, and the four-part result feeds the next handleNextTokens round.
   */
  private def handleNextToken(firstCharacter: Char, otherCharacters: List[Char], nextOperatorIsUnary: Boolean, tokens: List[Token], stack: List[Token]): TokenizerResult[(List[Char], Boolean, List[Token], List[Token])] = {
    findNextToken(firstCharacter, otherCharacters, nextOperatorIsUnary).flatMap({ case (newToken, remainingCharacters) =>
      val unary = isNextOperatorUnary(newToken)
      updateTokensAndStack(newToken, tokens, stack).map({ case (newTokens, newStack) =>
        (remainingCharacters, unary, newTokens, newStack)
      })
    })
  }

  /**
   * Digits are tested first, so a name can't start with a digit but may contain one, as in x1; a
   * Java identifier start such as a letter, '_' or '$' begins a name, and anything else goes to
   * the operator tables.
   */
  private def findNextToken(firstCharacter: Char, otherCharacters: List[Char], nextOperatorIsUnary: Boolean): TokenizerResult[(Token, List[Char])] = {
    if (Character.isDigit(firstCharacter)) {
      buildInteger(firstCharacter :: otherCharacters).map((number) => (NumberToken(number._1), number._2))
    } else if (Character.isJavaIdentifierStart(firstCharacter)){
      val (string, remaining) = buildString(otherCharacters, firstCharacter.toString)
      (NameToken(string), remaining).asSuccess
    } else {
      buildOperator(firstCharacter, otherCharacters, nextOperatorIsUnary)
    }
  }

  /**
   * After a value, ')' or ']' the next operator must be binary, as in a - b; after any operator or
   * opening token it is unary, so in a * -b the '-' becomes UnaryMinusToken.
   */
  private def isNextOperatorUnary(token: Token): Boolean = {
    token match {
      case _: ValueToken[_] => false
      case CloseParenthesis() => false
      case CloseBracket() => false
      case _ => true
    }
  }

  /**
   * Values go straight to the output, and ordinary operators first pop the stacked operators that
   * nextTokenShouldBePopped selects.
   */
  private def updateTokensAndStack(newToken: Token, tokens: List[Token], stack: List[Token]): TokenizerResult[(List[Token], List[Token])] = {
    newToken match {
      case value: ValueToken[_] => (tokens :+ value, stack).asSuccess
      // '(' is only stacked; it acts as a barrier until its closing token arrives.
      case OpenParenthesis() => (tokens, newToken :: stack).asSuccess
      // '[' first moves out a pending '.', '->' or '[]', which bind as tightly, then is stacked as a
      // barrier until its ']' arrives.
      case OpenBracket() =>
        // popAndAddOperators leaves its marker OpenCloseBracketToken on top, so tail removes it
        // again and the '[' is pushed in its place.
        val (newTokens, indexAndStack) = popAndAddOperators(OpenCloseBracketToken(), tokens, stack)
        (newTokens, newToken :: indexAndStack.tail).asSuccess
      // '?' first moves out the stacked operators that '?:' would pop, as it binds loosest, then
      // is stacked as a barrier until its ':' arrives.
      case QuestionMark() =>
        // As with '[', tail removes the QuestionMarkColonToken marker that popAndAddOperators
        // pushed.
        val (newTokens, ternaryAndStack) = popAndAddOperators(QuestionMarkColonToken(), tokens, stack)
        (newTokens, newToken :: ternaryAndStack.tail).asSuccess
      case operator: OperatorToken => popAndAddOperators(operator, tokens, stack).asSuccess
      // Closing tokens unwind the stack to their opening token; only ']' adds an output token, and
      // ':' leaves a QuestionMarkColonToken on the stack.
      case CloseParenthesis() => popExpressionBetweenParentheses(tokens, stack)
      case CloseBracket() => popExpressionBetweenBrackets(tokens, stack)
      case Colon() => popExpressionBetweenTernaryTokens(tokens, stack)
    }
  }

  /**
   * Only opening tokens are ever pushed among these kinds, so a match on the final stack means its
   * closing token never came.
   */
  private def isParenthesisToken(token: Token): Boolean = {
    token match {
      case _: ParenthesisToken => true
      case _ => false
    }
  }

  private def isBracketToken(token: Token): Boolean = {
    token match {
      case _: BracketToken => true
      case _ => false
    }
  }

  private def isTernaryConditionToken(token: Token): Boolean = {
    token match {
      case _: TernaryConditionToken => true
      case _ => false
    }
  }

  /**
   * Parses the digits as an unsigned 32-bit value, so 0xFFFFFFFF succeeds and is stored as -1,
   * while 4294967296 fails. A bare prefix such as 0x followed by a space gives an empty digit
   * string, which is also rejected. The error text quotes the characters after the prefix up to
   * the next space.
   */
  private def buildInteger(characters: List[Char]): TokenizerResult[(Int, List[Char])] = {
    val (radix, afterRadixCharacters) = determineRadix(characters)
    val (integerString, remainingCharacters) = buildIntegerString(afterRadixCharacters, radix, "")
    Try(Integer.parseUnsignedInt(integerString, radix))
      .toOption.asChallenge[EvaluatorError](TokenizerError.invalidNumber(afterRadixCharacters.takeWhile(_ != ' ').mkString(""), radix))
      .map((_, remainingCharacters))
  }

  /**
   * Appends characters while they can continue a Java identifier, so abc+1 yields abc with +1
   * remaining.
   */
  @tailrec
  private def buildString(characters: List[Char], currentString: String): (String, List[Char]) = {
    characters match {
      case nextCharacter :: tail if Character.isJavaIdentifierPart(nextCharacter) => buildString(tail, currentString + nextCharacter)
      case other => (currentString, other)
    }
  }

  /**
   * The same character can give different tokens, for example '-' as UnaryMinusToken or
   * BinaryMinusToken, depending on the flag from the previous token.
   */
  private def buildOperator(firstCharacter: Char, otherCharacters: List[Char], operatorIsUnary: Boolean): TokenizerResult[(Token, List[Char])] = {
    if (operatorIsUnary) {
      buildUnaryOperator(firstCharacter, otherCharacters)
    } else {
      buildOtherOperator(firstCharacter, otherCharacters)
    }
  }

  /**
   * Only a leading 0 followed by b, B, x or X counts as a prefix and is consumed; 012 stays
   * decimal and reads as 12.
   */
  private def determineRadix(characters: List[Char]): (Int, List[Char]) = {
    characters match {
      case '0' :: ('b' | 'B') :: tail => (2, tail)
      case '0' :: ('x' | 'X') :: tail => (16, tail)
      case _ => (10, characters)
    }
  }

  /**
   * Character.digit returns -1 for a character that is invalid in the radix, so 0b102 reads 10 and
   * leaves 2, which findNextToken then reads as a separate number.
   */
  @tailrec
  private def buildIntegerString(characters: List[Char], radix: Int, currentString: String): (String, List[Char]) = {
    characters match {
      case head :: tail if Character.digit(head, radix) != -1 => buildIntegerString(tail, radix, currentString + head)
      case other => (currentString, other)
    }
  }

  /**
   * These are the tokens allowed where an operand is expected. '(' appears here, so ')' or a
   * binary-only character such as '/' in this position is an unknown unary operator, as in ().
   */
  private def buildUnaryOperator(firstCharacter: Char, otherCharacters: List[Char]): TokenizerResult[(Token, List[Char])] = {
    firstCharacter match {
      case '+' => (UnaryPlusToken(), otherCharacters).asSuccess
      case '-' => (UnaryMinusToken(), otherCharacters).asSuccess
      case '*' => (UnaryStarToken(), otherCharacters).asSuccess
      case '&' => (UnaryAmpersandToken(), otherCharacters).asSuccess
      case '~' => (UnaryTildeToken(), otherCharacters).asSuccess
      case '!' => (UnaryBangToken(), otherCharacters).asSuccess
      case '(' => (OpenParenthesis(), otherCharacters).asSuccess
      case error => TokenizerError.unknownOperator(error.toString, "unary").asError[(Token, List[Char])]
    }
  }

  /**
   * These are the operators allowed after an operand. A one-character peek makes each of ->, ||,
   * &&, >>, >=, <<, <=, == and != a single token. A lone '=' or '!', or a '(' directly after a
   * value, falls through to unknown operator.
   */
  private def buildOtherOperator(firstCharacter: Char, otherCharacters: List[Char]): TokenizerResult[(Token, List[Char])] = {
    firstCharacter match {
      case '+' => (BinaryPlusToken(), otherCharacters).asSuccess
      case '-' => (if (otherCharacters.headOption.contains('>')) (BinaryRightArrowToken(), otherCharacters.tail) else (BinaryMinusToken(), otherCharacters)).asSuccess
      case '*' => (BinaryStarToken(), otherCharacters).asSuccess
      case '/' => (BinarySlashToken(), otherCharacters).asSuccess
      case '%' => (BinaryPercentToken(), otherCharacters).asSuccess
      case '^' => (BinaryCaretToken(), otherCharacters).asSuccess
      case '|' =>
        if (otherCharacters.headOption.contains('|')) {
          (BinaryDoubleVerticalBarToken(), otherCharacters.tail).asSuccess
        } else {
          (BinaryVerticalBarToken(), otherCharacters).asSuccess
        }
      case '&' =>
        if (otherCharacters.headOption.contains('&')) {
          (BinaryDoubleAmpersandToken(), otherCharacters.tail).asSuccess
        } else {
          (BinaryAmpersandToken(), otherCharacters).asSuccess
        }
      case '>' =>
        if (otherCharacters.headOption.contains('>')) {
          (DoubleGreaterThanToken(), otherCharacters.tail).asSuccess
        } else if (otherCharacters.headOption.contains('=')) {
          (GreaterThanOrEqualToken(), otherCharacters.tail).asSuccess
        } else {
          (GreaterThanToken(), otherCharacters).asSuccess
        }
      case '<' =>
        if (otherCharacters.headOption.contains('<')) {
          (DoubleLessThanToken(), otherCharacters.tail).asSuccess
        } else if (otherCharacters.headOption.contains('=')) {
          (LessThanOrEqualToken(), otherCharacters.tail).asSuccess
        } else {
          (LessThanToken(), otherCharacters).asSuccess
        }
      case '=' if otherCharacters.headOption.contains('=') => (DoubleEqualToken(), otherCharacters.tail).asSuccess
      case '!' if otherCharacters.headOption.contains('=') => (BangEqualToken(), otherCharacters.tail).asSuccess
      case ')' => (CloseParenthesis(), otherCharacters).asSuccess
      case '.' => (BinaryDotToken(), otherCharacters).asSuccess
      case '[' => (OpenBracket(), otherCharacters).asSuccess
      case ']' => (CloseBracket(), otherCharacters).asSuccess
      case '?' => (QuestionMark(), otherCharacters).asSuccess
      case ':' => (Colon(), otherCharacters).asSuccess
      case error => TokenizerError.unknownOperator(error.toString, "binary").asError[(Token, List[Char])]
    }
  }

  /**
   * Pops while nextTokenShouldBePopped allows and then pushes the operator, so the returned stack
   * always has that operator on top; the '[' and '?' cases rely on this.
   */
  @tailrec
  private def popAndAddOperators(operator: OperatorToken, tokens: List[Token], stack: List[Token]): (List[Token], List[Token]) = {
    if (nextTokenShouldBePopped(operator, stack)) {
      popAndAddOperators(operator, tokens :+ stack.head, stack.tail)
    } else {
      (tokens, operator :: stack)
    }
  }

  /**
   * Reaching '[' or '?' before '(' means a group opened inside the parentheses was not closed, as
   * in (a[1); an empty stack means the ')' had no partner.
   */
  @tailrec
  private def popExpressionBetweenParentheses(tokens: List[Token], stack: List[Token]): TokenizerResult[(List[Token], List[Token])] = {
    stack match {
      case Nil => TokenizerError.missingOpenParenthesis.asError[(List[Token], List[Token])]
      case token :: remainingStack if isOpenParenthesisToken(token) => (tokens, remainingStack).asSuccess
      case token :: _ if isBracketToken(token) => TokenizerError.missingCloseBracket.asError[(List[Token], List[Token])]
      case token :: _ if isTernaryConditionToken(token) => TokenizerError.missingTernaryColon.asError[(List[Token], List[Token])]
      case token :: remainingStack => popExpressionBetweenParentheses(tokens :+ token, remainingStack)
    }
  }

  /**
   * On reaching '[', emits OpenCloseBracketToken, so a[i] becomes a i OpenCloseBracketToken.
   */
  @tailrec
  private def popExpressionBetweenBrackets(tokens: List[Token], stack: List[Token]): TokenizerResult[(List[Token], List[Token])] = {
    stack match {
      case Nil => TokenizerError.missingOpenBracket.asError[(List[Token], List[Token])]
      case token :: remainingStack if isOpenBracketToken(token) => (tokens :+ OpenCloseBracketToken(), remainingStack).asSuccess
      case token :: remainingStack => popExpressionBetweenBrackets(tokens :+ token, remainingStack)
    }
  }

  /**
   * Replaces the nearest '?' with QuestionMarkColonToken, which stays stacked while the else
   * branch is read; c ? a : b has output c a and that token stacked before b.
   */
  @tailrec
  private def popExpressionBetweenTernaryTokens(tokens: List[Token], stack: List[Token]): TokenizerResult[(List[Token], List[Token])] = {
    stack match {
      case Nil => TokenizerError.missingTernaryQuestionMark.asError[(List[Token], List[Token])]
      case token :: remainingStack if isTernaryQuestionMarkToken(token) => (tokens, QuestionMarkColonToken() +: remainingStack).asSuccess
      case token :: remainingStack => popExpressionBetweenTernaryTokens(tokens :+ token, remainingStack)
    }
  }

  /**
   * True when the stack is non-empty and its top is neither an opening token nor ranked below the
   * incoming operator.
   */
  private def nextTokenShouldBePopped(operator: OperatorToken, stack: List[Token]): Boolean = {
    !stack.isEmpty && !isALowerPriorityOperatorOrAnOpeningToken(stack.head, operator.priority, operator.associativity)
  }

  private def isOpenParenthesisToken(token: Token): Boolean = {
    token match {
      case OpenParenthesis() => true
      case _ => false
    }
  }

  private def isOpenBracketToken(token: Token): Boolean = {
    token match {
      case OpenBracket() => true
      case _ => false
    }
  }

  private def isTernaryQuestionMarkToken(token: Token): Boolean = {
    token match {
      case QuestionMark() => true
      case _ => false
    }
  }

  /**
   * Opening tokens stop popping, and so do non-operator tokens. A left-to-right operator pops
   * stacked operators of equal or higher priority, so a - b - c groups as (a - b) - c. A
   * right-to-left operator pops only strictly higher ones, so equal operators pile up and group
   * from the right.
   */
  private def isALowerPriorityOperatorOrAnOpeningToken(token: Token, currentPriority: Int, currentAssociativity: Associativity): Boolean = {
    token match {
      case OpenParenthesis() | OpenBracket() | QuestionMark() => true
      case otherOperator: OperatorToken => currentAssociativity match {
        case LeftToRightAssociativity => otherOperator.priority < currentPriority
        case RightToLeftAssociativity => otherOperator.priority <= currentPriority
      }
      case _ => false
    }
  }
}
