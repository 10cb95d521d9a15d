/*
 * Models input/output effects as a lattice: an effect is a list of atomic kinds (no IO, output,
 * input of some types, subinput of some types) plus an unknown flag. Atoms are ordered by their
 * lte methods, comparing type lists by covariant subtyping, and an effect is below another when
 * each of its atoms is covered by one of the other's. join concatenates atoms and prunes dominated
 * ones with elimSub, while meet and diff filter atoms with lteOne. The companion objects supply
 * the constructors and extractors that the pattern matches rely on.
 */
package scala.tools.nsc
package effects
package simpletpio

import scala.reflect.ClassTag

/** A lattice for simpleTPIO effects. */
abstract class SimpleTPIOLattice extends EffectLattice {
  /**
   * The domain assigns this in an early-definition block, so it is set before the class body and
   * the import below run.
   */
  val global: Global
  import global._

  /** Lattice types */
  type Effect = SimpleTPIOEffect

  /**
   * Resolved by full name on first access, not when the lattice is built.
   */
  lazy val simpleTPNoIOClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleTPNoIO"))
  lazy val simpleTPOutputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleTPOutput"))
  lazy val simpleTPInputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleTPInput"))
  lazy val simpleTPSubinputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleTPSubinput"))

  abstract class SimpleTPIOType {
    /**
     * Default order: b's runtime class is this atom's class or a superclass, so an output atom is
     * below only output atoms.
     */
    def lte(b: SimpleTPIOType): Boolean = b.getClass.isAssignableFrom(this.getClass)
    def lteCovariant(aTp: global.Type, bTp: global.Type): Boolean = aTp <:< bTp
    def lteContravariant(aTp: global.Type, bTp: global.Type): Boolean = bTp <:< aTp
    def lteInvariant(aTp: global.Type, bTp: global.Type): Boolean = aTp =:= bTp
    def lteCoContravariant(aTp: global.Type, bTp: global.Type): Boolean = aTp <:< bTp || bTp <:< aTp
  }

  /** A type for storing inferred effects */
  case class SimpleTPIOEffect(val tps: List[SimpleTPIOType] = Nil, override val unknown: Boolean = false) extends WithUnknownEffect {
    def this(tp: SimpleTPIOType) = this(List(tp))
    override def toString = (tps map ("@"+_.toString) mkString(" ")) + (if (unknown) "+?" else "")
  }
  val ctEvidence = implicitly[ClassTag[Effect]]

  /** Whether aTp is related by lteFunc to some element of bTps */
  def lteOneTps[T](aTp: T, bTps: List[T], lteFunc: (T, T) => Boolean): Boolean =
    bTps exists { lteFunc(aTp, _) }

  class SimpleTPIOSimpleTPOutput          extends SimpleTPIOType {
    override def toString = "simpleTPOutput"
  }
  /** Input types are compared covariantly */
  class SimpleTPIOSimpleTPInput(val tps: List[Type])    extends SimpleTPIOType {
    override def lte(b: SimpleTPIOType): Boolean = {
      b match {
        // Each own type must be a subtype of some type in b, so Input[Int] is below Input[Any] but
        // not the reverse; an empty list is below every input.
        case SimpleTPIOSimpleTPInput(btps) => tps.forall (x => lteOneTps(x, btps, lteCovariant))
        case _ => false
      }
    }
    override def toString = "simpleTPInput[" + (tps.map(tp => tp.toString()).mkString("|")) + "]"
  }
  /** A subinput is below both subinputs and inputs of covariantly larger types */
  class SimpleTPIOSimpleTPSubinput(val tps: List[Type]) extends SimpleTPIOType {
    /**
     * Compared covariantly against either a subinput or an input; anything else is never above it.
     */
    override def lte(b: SimpleTPIOType): Boolean = {
      b match {
        case SimpleTPIOSimpleTPSubinput(btps) => tps.forall (x => lteOneTps(x, btps, lteCovariant))
        case SimpleTPIOSimpleTPInput(btps) => tps.forall (x => lteOneTps(x, btps, lteCovariant))
        case _ => false
      }
    }
    override def toString = "simpleTPSubinput[" + (tps.map(tp => tp.toString()).mkString("|")) + "]"
  }
  class SimpleTPIOSimpleTPNoIO extends SimpleTPIOType {
    /**
     * No IO is below every atom, which is what makes it the bottom.
     */
    override def lte(b: SimpleTPIOType): Boolean = true
    override def toString = "simpleTPNoIO"
  }


  /** The top element of the lattice */
  lazy val top: SimpleTPIOEffect =
    // Output plus input of Any: every output, input or subinput atom is below one of these two.
    SimpleTPIOEffect(List(
      SimpleTPIOSimpleTPOutput(),
      SimpleTPIOSimpleTPInput(List(definitions.AnyClass.tpe))))

  /** The bottom element of the lattice */
  lazy val bottom: SimpleTPIOEffect = SimpleTPIOEffect(List(SimpleTPIOSimpleTPNoIO()))
  /**
   * Same atoms as bottom but with the unknown flag set.
   */
  lazy val unknown: SimpleTPIOEffect = SimpleTPIOEffect(List(SimpleTPIOSimpleTPNoIO()), true)
  lazy val nothingType = definitions.NothingClass.tpe

  def default = bottom

  /** Returns whether a is less than or equal to b */
  def lte(a: SimpleTPIOEffect, b: SimpleTPIOEffect) = {
    // Falls back to comparing atoms one by one when lteUnknown does not already decide the order.
    lteUnknown(a, b) || (a.tps forall (lteOne(_, b)))
  }

  def lteOne(aTp: SimpleTPIOType, b: SimpleTPIOEffect): Boolean =
    aTp match {
      case SimpleTPIOSimpleTPNoIO() => true
      case _ => b.tps exists (aTp lte _)
    }

  def lteOneOne(aTp: SimpleTPIOType, bTp: SimpleTPIOType): Boolean =
    aTp lte bTp

  def elimSub(aTps: List[SimpleTPIOType]): List[SimpleTPIOType] =
    aTps match {
      case Nil => Nil
      case t :: ts => {
        // Drops later atoms dominated by t, then drops t itself if a surviving atom dominates it;
        // [Input[Int], Input[Any], Output] becomes [Input[Any], Output].
        val others = (ts partition (t1 => lteOneOne(t1, t)))._2
        val rest = elimSub(others)
        if (rest exists (t1 => lteOneOne(t, t1)))
          rest
        else
          t :: rest
      }
    }

  /** Remove the given effect from the list */
  def revoke(aTps: List[SimpleTPIOType], tps: List[SimpleTPIOType]) : List[SimpleTPIOType] =
    (aTps /: tps) (revoke _)

  def revoke(aTps: List[SimpleTPIOType], tp: SimpleTPIOType) : List[SimpleTPIOType] =
    // Removes every atom below tp, not only atoms equal to it.
    aTps filterNot (t => lteOneOne(t, tp))

  /** Compute the join of two effects. */
  def join(a: SimpleTPIOEffect, b: SimpleTPIOEffect): SimpleTPIOEffect = {
    // elimSub also discards a no-IO atom whenever another atom is present, because no IO is below
    // everything.
    SimpleTPIOEffect(elimSub(
    if (a <= bottom) {
      // A bottom operand adds nothing, so only the other side's types are kept
      b.tps
    } else if (b <= bottom) {
      a.tps
    } else {
      a.tps ++ b.tps
    }), joinUnknown(a, b))
  }

  /** Compute the meet of two effects. */
  def meet(a: SimpleTPIOEffect, b: SimpleTPIOEffect) = {
    val keepA = a.tps filter (lteOne(_, b))
    val keepB = b.tps filter (lteOne(_, a))
    // For a = [Input[Int]] and b = [Input[Any]], keepA is [Input[Int]], keepB is empty, so the
    // meet is [Input[Int]].
    val aNotB = keepA filterNot (aTp => keepB exists (aTp lte _))
    SimpleTPIOEffect(aNotB ++ keepB, meetUnknown(a, b))
  }

  /** Compute the difference of two effects. */
  def diff(a: SimpleTPIOEffect, b: SimpleTPIOEffect) = {
    // No-IO atoms are always covered by b, so they never survive a difference.
    val valid = a.tps filter (x => !lteOne(x, b))
    SimpleTPIOEffect(elimSub(valid), diffUnknown(a, b))
  }

  def getStrictPrivileges(eff: SimpleTPIOEffect): SimpleTPIOEffect = {
    // Keeps the atoms but leaves unknown at its default of false.
    SimpleTPIOEffect(eff.tps)
  }

  object SimpleTPIOSimpleTPNoIO {
    def apply() = new SimpleTPIOSimpleTPNoIO
    /**
     * Matches every instance, so the pattern acts as a type test.
     */
    def unapply(a: SimpleTPIOSimpleTPNoIO) = true
  }

  object SimpleTPIOSimpleTPOutput {
    def apply() = new SimpleTPIOSimpleTPOutput
    def unapply(a: SimpleTPIOSimpleTPOutput) = true
  }

  object SimpleTPIOSimpleTPInput {
    def apply(tps: List[Type]) = new SimpleTPIOSimpleTPInput(tps)
    def unapply(e: SimpleTPIOSimpleTPInput): Option[List[Type]] = Some(e.tps)
  }

  object SimpleTPIOSimpleTPSubinput {
    def apply(tps: List[Type]) = new SimpleTPIOSimpleTPSubinput(tps)
    def unapply(e: SimpleTPIOSimpleTPSubinput): Option[List[Type]] = Some(e.tps)
  }

  object SimpleTPIOEffect {
    /**
     * Adds a single-atom constructor next to the case class's generated apply.
     */
    def apply(tp: SimpleTPIOType) = new SimpleTPIOEffect(tp)
  }
}
