/*
 * Reads and writes effect annotations and defines the lattice that orders the effects.
 * parseAnnotationInfos turns the recognized annotations on a symbol into one ExampleEffect by
 * joining one element per annotation, starting from bottom. toAnnotation goes the other way and
 * nests each type list into a chain of $-traits, which parseAnnotationInfos flattens again.
 * neededEffect matches the path string of a called function against regexes and supplies fixed
 * effects, and computeEffectImpl prefers these over the inherited computation. In the lattice an
 * effect is a list of elements plus an unknown flag, and join, meet and diff reduce that list to
 * its maximal elements through each element's lte.
 */
package scala.tools.nsc.effects
package example

import scala.tools.nsc.Global
import scala.reflect.ClassTag

abstract class ExampleDomain extends EffectDomain {
  import global._

  /**
   * The refinement ties the lattice's global to this domain's global singleton, so the Symbols and
   * Types reached through import lattice._ have the same path-dependent types as the ones used
   * here.
   */
  lazy val lattice: ExampleLattice { val global: ExampleDomain.this.global.type } =
    new ExampleLattice {
      val global: ExampleDomain.this.global.type = ExampleDomain.this.global
    }

  /**
   * The filter in parseAnnotationInfos drops any annotation whose type symbol is not in this list,
   * so the unknown flag of a parsed effect comes only from default.unknown.
   */
  lazy val annotationClasses = List[global.Symbol](lattice.readeClass, lattice.writeeClass,
                                                   lattice.alloceClass, lattice.emptyRefeClass,
                                                   lattice.testClass, lattice.subClass, lattice.subwriteeClass)

  /**
   * These three annotation types take no type arguments, matching the cases that
   * parseAnnotationInfos builds without destructuring a TypeRef.
   */
  lazy val annotationWithoutGenericClasses: List[global.Symbol] = List[global.Symbol](
    lattice.readeClass, lattice.emptyRefeClass,
    lattice.subClass)

  /**
   * An annotation argument holds one type, so a list is encoded as binary cells $t[x, $t[y, z]];
   * toType builds these chains and exceptionsOf unrolls them.
   */
  lazy val barWriteeTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$writee"))
  lazy val barAlloce1Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$alloce1"))
  lazy val barAlloce2Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$alloce2"))
  lazy val barTestTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$test"))
  lazy val barSubwriteeTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$subwritee"))

  import lattice._

  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => Effect): Effect = {
    // Flattens the chain of $ traits that toType writes into the list of its types
    def exceptionsOf(tp: Type): List[Type] = tp match {
      // Recursing into every argument flattens nesting: $writee[A, $writee[B, C]] gives List(A, B,
      // C), and a Nothing written for an empty list comes back as List(Nothing).
      case TypeRef(_, s, args) if (args.size > 0 && List(barWriteeTrait, barAlloce1Trait, barAlloce2Trait,
                                                         barTestTrait, barSubwriteeTrait).contains(s)) => args.flatMap(exceptionsOf)
      case x => List(x)
    }

    val anns = annots.filter(x =>
      annotationClasses.contains(x.atp.typeSymbol))

    // default is by-name and is only evaluated here when no recognized annotation remains, or once
    // per annotation inside the fold.
    if (anns.isEmpty) default
    else anns.foldLeft(bottom)((eff, annot) => {
      // After the filter the symbol is one of seven classes and six are tested first, so the final
      // case handles subwriteeClass.
      val tptp: ExampleType = annot.atp.typeSymbol  match {
        case s if s == readeClass => new ExampleReade
        case s if s == writeeClass => {
          // This pattern val throws a MatchError if the annotation type is not a TypeRef with
          // exactly one type argument; the alloce case needs exactly two.
          val TypeRef(_, _, List(arg)) = annot.atp
          new ExampleWritee(exceptionsOf(arg))
        }
        case s if s == alloceClass => {
          val TypeRef(_, _, List(arg1, arg2)) = annot.atp
          new ExampleAlloce((exceptionsOf(arg1), exceptionsOf(arg2)))
        }
        case s if s == emptyRefeClass => new ExampleEmptyRefe
        case s if s == testClass => {
          val TypeRef(_, _, List(arg)) = annot.atp
          new ExampleTest(exceptionsOf(arg))
        }
        case s if s == subClass => new ExampleSub
        case s => {
          val TypeRef(_, _, List(arg)) = annot.atp
          new ExampleSubwritee(exceptionsOf(arg))
        }
      }
      join(eff, ExampleEffect(List(tptp), default.unknown))
    })
  }

  def toAnnotation(eff: Effect): List[AnnotationInfo] = {
    def toAnnotationInfo(eff: ExampleType): AnnotationInfo = {
      // For example, List(A, B, C) becomes $t[A, $t[B, C]], a single type stays as it is, and Nil
      // becomes Nothing.
      def toType(eff: List[Type], barTrait: Symbol): Type = eff match {
        case Nil => nothingType
        case x :: Nil => x
        case x :: xs => typeRef(barTrait.tpe.prefix, barTrait, List(x, toType(xs, barTrait)))
      }

      eff match {
        case e: ExampleSub =>
          AnnotationInfo(subClass.tpe, Nil, Nil)
        case e: ExampleReade =>
          AnnotationInfo(readeClass.tpe, Nil, Nil)
        case ExampleWritee(tps) =>
          AnnotationInfo(typeRef(writeeClass.tpe.prefix, writeeClass, List(toType(tps, barWriteeTrait))), Nil, Nil)
        case ExampleAlloce(tps) =>
          AnnotationInfo(typeRef(alloceClass.tpe.prefix, alloceClass,
                                 List(toType(tps._1, barAlloce1Trait),
                                      toType(tps._2, barAlloce2Trait))), Nil, Nil)
        case e: ExampleEmptyRefe =>
          AnnotationInfo(emptyRefeClass.tpe, Nil, Nil)
        case ExampleTest(tps) =>
          AnnotationInfo(typeRef(testClass.tpe.prefix, testClass, List(toType(tps, barTestTrait))), Nil, Nil)
        case ExampleSubwritee(tps) =>
          AnnotationInfo(typeRef(subwriteeClass.tpe.prefix, subwriteeClass, List(toType(tps, barSubwriteeTrait))), Nil, Nil)
      }
    }

    // Each element yields one annotation in list order, and the unknown flag is appended as a
    // separate marker annotation.
    val l = eff.tps.map(toAnnotationInfo)

    if (eff.unknown) l ++ List(AnnotationInfo(unknownClass.tpe, Nil, Nil))
    else l
  }

  /**
   * The inherited computation runs only when neededEffect returns None for this tree.
   */
  override def computeEffectImpl(tree: Tree, ctx: EffectContext): Effect =
    neededEffect(tree) getOrElse super.computeEffectImpl(tree, ctx)

  /**
   * Only Apply nodes are considered. Three independent checks run against buildPath(fun), and
   * their results are joined.
   */
  override def neededEffect(tree: Tree): Option[Effect] = {
    tree match {
      case Apply(fun, _) => {
        val effs1 = {
          // findAllIn(...).hasNext is true when the pattern occurs anywhere in the path, so this
          // fires on paths containing foo.bar. followed later by write, and only when explicit
          // type arguments are given.
          val wregex = "(foo\\.bar\\..*)write.*$".r
          if (wregex.findAllIn(buildPath(fun)).hasNext) {
            fun match {
              case TypeApply(_, as) =>
                List(ExampleEffect(new ExampleWritee(as.map(_.tpe))) u
                     ExampleEffect(new ExampleReade))
              case _ => Nil
            }
          } else Nil
        }

        val effs2 = {
          // For walloc[D, X](p: P) with D <: foo.bar.base, this gives alloce((D),(P)) together
          // with test(D). A missing second type argument or first parameter, or a failed bound,
          // gives Nil.
          val aregex = "walloc$".r
          if (aregex.findAllIn(buildPath(fun)).hasNext) {
            fun match {
              case TypeApply(_, as) => {
                val params = fun.symbol.paramss.flatten.map(_.tpe)
                val genericParams = as.map(_.tpe)
                (for (g1 <- genericParams.lift(0);
                      if g1 <:< rootMirror.getClassByName(newTypeName("foo.bar.base")).tpe;
                      g2 <- genericParams.lift(1);
                      p1 <- params.lift(0))
                 yield List(ExampleEffect(List(new ExampleAlloce((List(g1),List(p1))),
                                          new ExampleTest(List(g1)))))) getOrElse(Nil)
              }
              case _ => Nil
            }
          } else Nil
        }

        val effs3 = {
          // The check uses the declared type of the callee's first parameter, not the argument's
          // type, and requires it to conform to Throwable.
          val pregex = "scala.*\\.print.*$".r
          if (pregex.findAllIn(buildPath(fun)).hasNext) {
            val params = fun.symbol.paramss.flatten.map(_.tpe)
            (for (g1 <- params.lift(0);
                  if g1 <:< definitions.ThrowableClass.tpe)
             yield List(ExampleEffect(new ExampleTest(List(g1))))) getOrElse(Nil)
          } else Nil
        }

        val effs = effs1 ++ effs2 ++ effs3
        // Joining from bottom merges all matches; None lets computeEffectImpl fall back to the
        // inherited computation.
        if (effs.length > 0) {
          Some(effs.foldLeft(bottom)((feff, eff) => join(eff, feff)))
        } else None
      }
      case _ => None
    }
  }
}

abstract class ExampleLattice extends EffectLattice {
  val global: Global

  import global._

  lazy val readeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.reade"))
  lazy val writeeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.writee"))
  lazy val alloceClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.alloce"))
  lazy val emptyRefeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.emptyRefe"))
  lazy val testClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.test"))
  lazy val subClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.sub"))
  lazy val subwriteeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.subwritee"))

  /**
   * toType uses this type to write an empty type list.
   */
  lazy val nothingType = definitions.NothingClass.tpe

  type Effect = ExampleEffect

  abstract class ExampleType {
    /**
     * By default a is lte b when b's runtime class is a's class or a superclass of it, so reade
     * lte reade holds and unrelated kinds compare false.
     */
    def lte(b: ExampleType): Boolean = b.getClass.isAssignableFrom(this.getClass)

    def lteCovariant(aTp: Type, bTp: Type): Boolean = aTp <:< bTp
    def lteContravariant(aTp: Type, bTp: Type): Boolean = bTp <:< aTp
    def lteInvariant(aTp: Type, bTp: Type): Boolean = aTp =:= bTp
    def lteCoContravariant(aTp: Type, bTp: Type): Boolean =
      bTp <:< aTp || aTp <:< bTp
  }

  val ctEvidence: ClassTag[Effect] = implicitly[ClassTag[Effect]]

  /**
   * This is true when aTp relates to at least one entry of bTps; an empty bTps gives false.
   */
  def lteOneTps[T](aTp: T, bTps: List[T], lteFunc: (T, T) => Boolean): Boolean =
    bTps.exists(bTp => lteFunc(aTp, bTp))

  case class ExampleEffect(tps: List[ExampleType] = Nil,
                           override val unknown: Boolean = false) extends WithUnknownEffect {
    def this(tp: ExampleType) = this(List(tp))

    override def toString =
      tps.map("@" + _.toString).mkString(" ") + (if (unknown) "+\u00bf" else "")
  }

  class ExampleReade extends ExampleType {
    override def toString = "reade"
  }

  class ExampleWritee(val tps: List[Type]) extends ExampleType {
    override def lte(b: ExampleType): Boolean = b match {
      case w: ExampleWritee =>
        // The comparison is covariant: writee(String) is lte writee(Object) because String <:<
        // Object. An empty tps is lte any writee, because forall holds on an empty list.
        tps.forall(x => lteOneTps(x, w.tps, lteCovariant))
      case _ => false
    }

    override def toString = "writee[(" + tps.map(_.toString).mkString(",") + ")]"
  }

  object ExampleWritee {
    def apply(tps: List[Type]): ExampleWritee = new ExampleWritee(tps)
    def unapply(e: ExampleWritee): Option[List[Type]] = Some(e.tps)
  }

  class ExampleAlloce(val tps: (List[Type], List[Type])) extends ExampleType {
    override def lte(b: ExampleType): Boolean = b match {
      case a: ExampleAlloce =>
        // The first list is compared covariantly and the second contravariantly, so top's
        // alloce((Any),(Nothing)) lies above every alloce((A),(P)).
        tps._1.forall(x => lteOneTps(x, a.tps._1, lteCovariant)) &&
      tps._2.forall(x => lteOneTps(x, a.tps._2, lteContravariant))
      case _ => false
    }

    override def toString = "alloce[(" + tps._1.map(_.toString).mkString(",") +
      "),(" + tps._2.map(_.toString).mkString(",") + ")]"
  }

  object ExampleAlloce {
    def apply(tps: (List[Type], List[Type])): ExampleAlloce = new ExampleAlloce(tps)
    def unapply(e: ExampleAlloce): Option[(List[Type], List[Type])] = Some(e.tps)
  }

  class ExampleEmptyRefe extends ExampleType {
    /**
     * emptyRefe lies below every element, which is what makes bottom the least effect.
     */
    override def lte(b: ExampleType): Boolean = true

    override def toString = "emptyRefe"
  }

  class ExampleTest(val tps: List[Type]) extends ExampleType {
    override def lte(b: ExampleType): Boolean = b match {
      case t: ExampleTest =>
        // Covariant: test(IOException) is lte test(Throwable), but test(Throwable) is not lte
        // test(IOException).
        tps.forall(x => lteOneTps(x, t.tps, lteCovariant))
      case _ => false
    }

    override def toString = "test[(" + tps.map(_.toString).mkString(",") + ")]"
  }

  object ExampleTest {
    def apply(tps: List[Type]): ExampleTest = new ExampleTest(tps)
    def unapply(e: ExampleTest): Option[List[Type]] = Some(e.tps)
  }

  class ExampleSub extends ExampleType {
    /**
     * Sub is lte itself and reade.
     */
    override def lte(b: ExampleType): Boolean = b match {
      // sub is also lte reade, so elimSub drops sub whenever reade is present.
      case _: ExampleReade | _: ExampleSub => true
      case _ => false
    }

    override def toString = "sub"
  }

  class ExampleSubwritee(val tps: List[Type]) extends ExampleType {
    /**
     * subwritee lies below a writee or subwritee whose types cover its own; writee is never lte
     * subwritee.
     */
    override def lte(b: ExampleType): Boolean = b match {
      case w: ExampleWritee =>
        tps.forall(x => lteOneTps(x, w.tps, lteCovariant))
      case s: ExampleSubwritee =>
        tps.forall(x => lteOneTps(x, s.tps, lteCovariant))
      case _ => false
    }

    override def toString = "subwritee[(" + tps.map(_.toString).mkString(",") + ")]"
  }

  object ExampleSubwritee {
    def apply(tps: List[Type]): ExampleSubwritee = new ExampleSubwritee(tps)
    def unapply(e: ExampleSubwritee): Option[List[Type]] = Some(e.tps)
  }

  object ExampleEffect {
    def apply(tp: ExampleType): ExampleEffect =
      new ExampleEffect(tp)
  }

  // Lattice definition

  lazy val top: Effect = new ExampleEffect(List[ExampleType](
    new ExampleReade,
    new ExampleWritee(List(definitions.ObjectClass.tpe)),
    new ExampleAlloce((List(definitions.AnyClass.tpe), List(definitions.NothingClass.tpe))),
    new ExampleTest(List(definitions.ThrowableClass.tpe))))

  /**
   * Bottom holds a single emptyRefe element, not an empty list.
   */
  lazy val bottom: Effect = new ExampleEffect(List[ExampleType](
    new ExampleEmptyRefe))

  lazy val unknown: Effect = new ExampleEffect(List[ExampleType](
   new ExampleEmptyRefe), true)

  def default = bottom

  /**
   * Every element of a must be covered by some element of b, so an a with no elements is lte
   * anything.
   */
  def lte(a: Effect, b: Effect): Boolean = lteUnknown(a, b) || a.tps.forall(x => lteOne(x, b))

  def lteOne(aTp: ExampleType, b: Effect): Boolean = aTp match {
    // emptyRefe counts as covered even when b has no elements.
    case aTp: ExampleEmptyRefe => true
    case aTp => b.tps.exists(bTp => aTp.lte(bTp))
  }

  def lteOneOne(aTp: ExampleType, bTp: ExampleType): Boolean = aTp.lte(bTp)

  /**
   * elimSub keeps the maximal elements. Elements of ts that are lte t are dropped, and t is
   * dropped if it is lte a survivor. Tracing [sub, reade, emptyRefe]: emptyRefe is dropped under
   * sub, then sub is dropped under reade, which leaves [reade].
   */
  def elimSub(aTps: List[ExampleType]): List[ExampleType] = aTps match {
    case Nil => Nil
    case t :: ts => {
      val (subtypes, others) = ts.partition(t1 => lteOneOne(t1, t))
      val rest = elimSub(others)
      if (rest.exists(t1 => lteOneOne(t, t1))) rest else t :: rest
    }
  }

  /**
   * Removes every element that is lte tp, including tp itself.
   */
  def revoke(aTps: List[ExampleType], tp: ExampleType): List[ExampleType] =
    aTps.filterNot(t => lteOneOne(t, tp))

  def join(a: Effect, b: Effect): Effect = {
    val tps =
      // When one side is no greater than bottom, only the other side's elements are kept, so
      // bottom's emptyRefe is not added.
      if (a <= bottom) b.tps
      else if (b <= bottom) a.tps
      else {
        // We do not have unions, so we throw every thing together
        a.tps ++ b.tps
      }

    new ExampleEffect(elimSub(tps), joinUnknown(a, b))
  }

  def meet(a: Effect, b: Effect): Effect = {
    // Only elements covered by the other side survive. keepA then drops anything lte an element of
    // keepB, so for a={writee(String)} and b={writee(Object)} the result is [writee(String)].
    val keepA = a.tps.filter(x => lteOne(x, b))
    val keepB = b.tps.filter(x => lteOne(x, a))
    val aNotB = keepA.filterNot (aTp =>
      keepB.exists (bTp =>
        aTp.lte(bTp)))

    new ExampleEffect(aNotB ++ keepB, meetUnknown(a, b))
  }

  def diff(a: Effect, b: Effect): Effect = {
    // The result keeps a's elements that b does not cover, reduced to the maximal ones.
    val valid = a.tps.filter(x => !lteOne(x, b))
    new ExampleEffect(elimSub(valid), diffUnknown(a, b))
  }

  /**
   * This copies the elements and leaves unknown at its default of false.
   */
  def getStrictPrivileges(eff: Effect): Effect = new ExampleEffect(eff.tps)
}
