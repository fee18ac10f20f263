package com.ralvinix.idioms

import scala.util.{Failure, Success, Try}
import scalaz.{-\/, \/, \/-}

/**
  * Idioms for computations that either fail with an error or succeed with a value.
  *
  * Written for this project from its callers: only the members that the evaluator uses are here.
  */
object Challenges {

  /**
    * Either an error of type E (left) or a value of type A (right).
    */
  type Challenge[E, A] = E \/ A

  /**
    * A failed [[Challenge]] holding the given error.
    */
  def Error[E, A](error: E): Challenge[E, A] = -\/(error)

  /**
    * Succeeds with the option's value, or fails with the given error when the option is empty.
    */
  def optionAsChallenge[E, A](option: Option[A], error: => E): Challenge[E, A] =
    option.fold[Challenge[E, A]](-\/(error))(\/-(_))

  /**
    * Syntax to build challenges from plain values, options and attempts.
    */
  object challenge {

    implicit class ValueAsChallenge[A](value: A) {
      /** A successful [[Challenge]] holding this value; the error type comes from the expected type. */
      def asSuccess[E]: Challenge[E, A] = \/-(value)

      /** A failed [[Challenge]] holding this value as its error. */
      def asError[B]: Challenge[A, B] = -\/(value)
    }

    implicit class OptionAsChallenge[A](option: Option[A]) {
      /** Succeeds with the option's value, or fails with the given error. */
      def asChallenge[E](error: => E): Challenge[E, A] = optionAsChallenge(option, error)
    }

    implicit class TryAsChallenge[A](attempt: Try[A]) {
      /** Starts turning this attempt into a [[Challenge]] whose error type is E. */
      def asChallenge[E]: AttemptChallenge[E, A] = new AttemptChallenge(attempt)
    }

    /**
      * An attempt waiting for the function that turns its thrown exception into an error of type E.
      */
    final class AttemptChallenge[E, A](attempt: Try[A]) {
      def leftMap(toError: Throwable => E): Challenge[E, A] = attempt match {
        case Success(value) => \/-(value)
        case Failure(exception) => -\/(toError(exception))
      }
    }
  }
}
