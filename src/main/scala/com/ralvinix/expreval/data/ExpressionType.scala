package com.ralvinix.expreval.data

/**
  * Defines the types that the evaluator handles.
  */
sealed trait ExpressionType {

  /**
    * Size in bits of the described type.
    */
  def size: Int

  /**
    * Descriptive type name.
    */
  def name: String

  /**
    * Shortcut to check if a type is a scalar (==> a value).
    */
  def isScalar: Boolean = this match {
    // Pointers count as scalars because they are a value of fixed size; blocks never do.
    case Scalar(_) | Pointer(_) => true
    case _ => false
  }

  /**
    * Shortcut for casting type as structure.
    */
  def asStructId: Option[Int] = this match {
    // A Block without a struct id also gives None, so None does not prove the type is not a Block.
    case Block(_, x) => x
    case _ => None
  }
}

/**
  * Defines a scalar value. ie: an integer.
  *
  * @param size Size in bits of the scalar.
  */
case class Scalar(size: Int) extends ExpressionType {
  override val name = "Value"
}

/**
  * Defines a block of data. ie: a structure.
  *
  * @param size     Size (in bits) of the defined type.
  * @param structId Optional id of the structure in it's dictionary (see [[ReferenceDictionary]]).
  */
case class Block(size: Int, structId: Option[Int]) extends ExpressionType {
  override val name = "Structure"
}

/**
  * Defines a pointer to another type. (Any type can be referenced, including another pointer.)
  *
  * Pointers have a fixed size of 32bits.
  *
  * eg: A structure containing a field being a pointer to itself.
  *
  * @param referencedType Type being referenced.
  */
case class Pointer(referencedType: ExpressionType) extends ExpressionType {
  /**
   * Fixed whatever referencedType is, so a self-referencing structure still has a finite size.
   */
  override val size = 32
  override val name = "Pointer"
}
