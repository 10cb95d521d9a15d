/*
 * Defines an input/output effect lattice where an effect is a list of effect types plus an unknown
 * flag. No-IO is below every type, subinput is below input, and each type is below itself. lte,
 * join, meet and diff work on these lists through lteOne and lteOneOne, and join and diff prune
 * with elimSub.
 */
package scala.tools.nsc
package effects
package simpleseio

import scala.reflect.ClassTag

abstract class SimpleSEIOLattice extends EffectLattice {
  val global: Global
  import global._

  lazy val simpleSENoIOClass = rootMirror getClassByName newTypeName("scala.annotation.effects.simpleSENoIO")
  lazy val simpleSEOutputClass = rootMirror getClassByName newTypeName("scala.annotation.effects.simpleSEOutput")
  lazy val simpleSEInputClass = rootMirror getClassByName newTypeName("scala.annotation.effects.simpleSEInput")
  lazy val simpleSESubinputClass = rootMirror getClassByName newTypeName("scala.annotation.effects.simpleSESubinput")

  lazy val nothingType = definitions.NothingClass.tpe

  type Effect = SimpleSEIOEffect

  case class SimpleSEIOEffect(tps: List[SimpleSEIOType] = Nil, override val unknown: Boolean = false) extends WithUnknownEffect {
    def this(tp: SimpleSEIOType) = this(List(tp))
    override def toString = tps.map("@" + _.toString).mkString(" ")  + (if (unknown) "+?" else "")
  }
  object SimpleSEIOEffect {
    /**
     * Single-type overload beside the case-class apply; unknown stays false.
     */
    def apply(tp: SimpleSEIOType) = new SimpleSEIOEffect(tp)
  }

  abstract class SimpleSEIOType {
    /**
     * By runtime class: this is below b when b's class is this class or a superclass, which among
     * the classes here means the same class unless overridden.
     */
    def lte(b: SimpleSEIOType): Boolean =
      b.getClass.isAssignableFrom(this.getClass)

    def lteCovariant(aTp: Type, bTp: Type): Boolean = aTp <:< bTp
    def lteContravariant(aTp: Type, bTp: Type): Boolean = bTp <:< aTp
    def lteInvariant(aTp: Type, bTp: Type): Boolean = aTp =:= bTp
    def lteCoContravariant(aTp: Type, bTp: Type): Boolean = (aTp <:< bTp) || (bTp <:< aTp)
  }

  val ctEvidence: ClassTag[Effect] = implicitly[ClassTag[SimpleSEIOEffect]]

  def lteOneTps[T](aTp: T, bTps: List[T], lteFunc: (T, T) => Boolean): Boolean =
    bTps.exists(lteFunc(aTp, _))

  // SimpleSENoIO
  class SimpleSEIOSimpleSENoIO extends SimpleSEIOType {
    /**
     * No-IO is below every type.
     */
    override def lte(b: SimpleSEIOType): Boolean = true
    override def toString = "simpleSENoIO"
  }

  object SimpleSEIOSimpleSENoIO {
    def apply(): SimpleSEIOSimpleSENoIO = new SimpleSEIOSimpleSENoIO()
    /**
     * Boolean extractor, so the pattern SimpleSEIOSimpleSENoIO() matches any instance.
     */
    def unapply(a: SimpleSEIOSimpleSENoIO): Boolean = true
  }

  //SimpleSEOutput
  class SimpleSEIOSimpleSEOutput extends SimpleSEIOType {
    override def toString = "simpleSEOutput"
  }

  object SimpleSEIOSimpleSEOutput {
    def apply(): SimpleSEIOSimpleSEOutput = new SimpleSEIOSimpleSEOutput()
    def unapply(a: SimpleSEIOSimpleSEOutput): Boolean = true
  }

  //SimpleSEInput
  class SimpleSEIOSimpleSEInput extends SimpleSEIOType {
    override def toString = "simpleSEInput"
  }

  object SimpleSEIOSimpleSEInput {
    def apply(): SimpleSEIOSimpleSEInput = new SimpleSEIOSimpleSEInput()
    def unapply(a: SimpleSEIOSimpleSEInput): Boolean = true
  }

  // SimpleSESubinput
  class SimpleSEIOSimpleSESubinput extends SimpleSEIOType {
    /**
     * Subinput is below only itself and input.
     */
    override def lte(b: SimpleSEIOType): Boolean = b match {
      case _:SimpleSEIOSimpleSESubinput => true
      case _:SimpleSEIOSimpleSEInput => true
      case _ => false
    }
    override def toString = "simpleSESubinput"
  }

  object SimpleSEIOSimpleSESubinput {
    def apply(): SimpleSEIOSimpleSESubinput = new SimpleSEIOSimpleSESubinput()
    def unapply(a: SimpleSEIOSimpleSESubinput): Boolean = true
  }

  // Bottom, Top and Default
  lazy val top: Effect = SimpleSEIOEffect(List(SimpleSEIOSimpleSEOutput(), SimpleSEIOSimpleSEInput()))
  lazy val bottom: Effect = SimpleSEIOEffect(List(SimpleSEIOSimpleSENoIO()))
  lazy val unknown: Effect = SimpleSEIOEffect(List(SimpleSEIOSimpleSENoIO()), true)
  def default: Effect = bottom

  // Lattice ops
  def lte(a: Effect, b: Effect): Boolean =
    // Holds if lteUnknown does, or each type of a is bounded in b; e.g. [Subinput] lte [Output,
    // Input] via input.
    lteUnknown(a, b) || a.tps.forall(lteOne(_, b))

  def lteOne(aTp: SimpleSEIOType, b: Effect): Boolean = 
    aTp match {
      case _:SimpleSEIOSimpleSENoIO => true
      case _ => b.tps.exists(aTp.lte)
    }

  def lteOneOne(aTp: SimpleSEIOType, bTp: SimpleSEIOType): Boolean =
    aTp.lte(bTp)

  /**
   * Keeps only maximal types and drops duplicates: [Subinput, Input, Output] gives [Input,
   * Output], and [NoIO, Output] gives [Output].
   */
  def elimSub(aTps: List[SimpleSEIOType]): List[SimpleSEIOType] = aTps match {
    case Nil => Nil
    case t :: ts => 
      val (subtypes, others) = ts.partition(t1 => lteOneOne(t1, t))
      val rest = elimSub(others)
      if (rest.exists(t1 => lteOneOne(t, t1))) rest // Drop t, sabemos  que existe otro t2 in ts que contiene a t
      else t :: rest // Keep t and drop all the t's subtypes
  }

  /**
   * Removes from aTps each type below any of tps, one tp at a time.
   */
  def revoke(aTps: List[SimpleSEIOType], tps: List[SimpleSEIOType]): List[SimpleSEIOType] = 
    tps.foldLeft(aTps)((atps, tp) => revoke(atps, tp))

  def revoke(aTps: List[SimpleSEIOType], tp: SimpleSEIOType): List[SimpleSEIOType] = 
    aTps.filterNot(t => lteOneOne(t, tp))

  def join(a: Effect, b: Effect): Effect = {
    val tps = 
      // A side that is at most bottom contributes no types.
      if (a <= bottom) b.tps
      else {
        if (b <= bottom) a.tps
        else a.tps ++ b.tps
      }
    SimpleSEIOEffect(elimSub(tps), joinUnknown(a, b))
  }

  /**
   * Keeps each side's types bounded by the other and drops a's kept types below a kept type of b;
   * e.g. [Input] meet [Subinput] gives [Subinput].
   */
  def meet(a: Effect, b: Effect): Effect = {
    val keepA = a.tps.filter(lteOne(_, b))
    val keepB = b.tps.filter(lteOne(_, a))
    val aNotB = keepA.filterNot(aTp => keepB.exists(bTp => aTp.lte(bTp)))
    SimpleSEIOEffect(aNotB ++ keepB, meetUnknown(a, b))
  }

  def diff(a: Effect, b: Effect): Effect = {
    // Keeps a's types not bounded by b, e.g. [Output, Input] minus [Input] gives [Output].
    val valid = a.tps.filter(lteOne(_, b) == false)
    SimpleSEIOEffect(elimSub(valid), diffUnknown(a, b))
  }

  /**
   * Same types, with unknown cleared to false.
   */
  def getStrictPrivileges(eff: Effect): Effect = SimpleSEIOEffect(eff.tps)
}
