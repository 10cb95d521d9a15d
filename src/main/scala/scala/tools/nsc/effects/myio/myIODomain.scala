/*
 * Models input and output effects for the effect checker. MyIODomain converts between effect
 * annotations and MyIOEffect values, and it assigns effects to calls and method definitions by
 * matching each symbol's path against regular expressions. MyIOLattice defines the effect kinds,
 * how they order against each other, and the join, meet and diff that combine them. Annotation
 * lists of types are written as nested helper traits and flattened again when read back. The
 * domain and its lattice must share one global so that their Symbols and Types can be compared.
 */
package scala.tools.nsc
package effects
package myio

import scala.reflect.ClassTag

abstract class MyIODomain extends EffectDomain {

  import global._
  import definitions._

  /**
   * The early initializer sets the lattice's global before MyIOLattice's body runs, which binds
   * its types to this domain's global.type.
   */
  lazy val lattice: MyIOLattice { val global: MyIODomain.this.global.type } = new {
    val global: MyIODomain.this.global.type = MyIODomain.this.global
  } with MyIOLattice

  import lattice._

  /**
   * Only annotations whose class is one of these six are read by parseAnnotationInfos; all other
   * annotations are ignored.
   */
  lazy val annotationClasses: List[Symbol] = List(myNoIoClass, myIoClass, mySubClass, mySmallestClass, inputClass, outputClass)

  /**
   * These helper traits nest a list of types into one type argument: $myIo[A, $myIo[B, C]] stands
   * for A, B and C. There is one trait per argument slot, so mySub needs three and mySmallest
   * needs two.
   */
  lazy val barMyIoTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$myIo"))
  lazy val barMySub1Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$mySub1"))
  lazy val barMySub2Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$mySub2"))
  lazy val barMySub3Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$mySub3"))
  lazy val barMySmallest1Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$mySmallest1"))
  lazy val barMySmallest2Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$mySmallest2"))
  lazy val barInputTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$input"))
  lazy val barOutputTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$output"))

  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => Effect): Effect = {
    val anns = annots.filter(annotationClasses contains _.atp.typeSymbol)
    if (anns.isEmpty) default
    else
      (lattice.bottom /: anns) {
        // Each annotation becomes a single-element MyIOEffect, so join's elimSub drops kinds
        // already covered by earlier ones.
        case (eff, annot) =>
          // Flattens the nesting traits only: $myIo[A, $myIo[B, C]] gives List(A, B, C), and
          // List[Int] stays List[Int].
          def exceptionsOf(tp: Type): List[Type] = tp match {
            case TypeRef(_, s, args) if args.size > 0 && List(barMyIoTrait, barMySub1Trait, barMySub2Trait, barMySub3Trait,
                barMySmallest1Trait, barMySmallest2Trait, barInputTrait, barOutputTrait).contains(s) => args flatMap exceptionsOf
            case _ => List(tp)
          }
          // The unknown flag comes from default, so an annotated effect is unknown exactly when
          // default is.
          lattice.join(eff,
            MyIOEffect(List(
              annot.atp.typeSymbol match {
                case s if s == myNoIoClass =>
                  new MyIOMyNoIo()
                case s if annot.atp.typeSymbol == myIoClass =>
                  annot.atp match {
                    case TypeRef(pre, sym, List(arg)) =>
                      new MyIOMyIo(exceptionsOf(arg))
                  }
                case io if annot.atp.typeSymbol == mySubClass =>
                  annot.atp match {
                    case TypeRef(pre, sym, List(arg1, arg2, arg3)) =>
                      new MyIOMySub((exceptionsOf(arg1), exceptionsOf(arg2), exceptionsOf(arg3)))
                  }
                case io if annot.atp.typeSymbol == mySmallestClass =>
                  annot.atp match {
                    case TypeRef(pre, sym, List(arg1, arg2)) =>
                      new MyIOMySmallest((exceptionsOf(arg1), exceptionsOf(arg2)))
                  }
                case io if annot.atp.typeSymbol == inputClass =>
                  annot.atp match {
                    case TypeRef(pre, sym, List(arg)) =>
                      new MyIOInput(exceptionsOf(arg))
                  }
                // The list was filtered to annotationClasses and the other five classes are
                // matched above, so this branch only sees output.
                case _ =>
                  annot.atp match {
                    case TypeRef(pre, sym, List(arg)) =>
                      new MyIOOutput(exceptionsOf(arg))
                  }
              }), default.unknown))
      }
  }

  /**
   * Reverses parseAnnotationInfos: each kind becomes one annotation, and type lists are rebuilt
   * with the nesting traits that exceptionsOf flattens.
   */
  def toAnnotation(eff: Effect): List[AnnotationInfo] = {
    // nests a list of types into the given trait, ending with the last type
    def toType(tps: List[Type], barTrait: Symbol): Type = tps match {
      // An empty list is written as Nothing, which reads back as List(Nothing) and not as an empty
      // list.
      case Nil => nothingType
      case x :: Nil => x
      // For example, List(A, B, C) with $myIo becomes $myIo[A, $myIo[B, C]], and the last type
      // sits unwrapped in the second slot.
      case x :: xs => typeRef(barTrait.tpe.prefix, barTrait, List(x, toType(xs, barTrait)))
    }

    def toAnnotationInfo(tp: MyIOType): AnnotationInfo = tp match {
      case MyIOMySmallest(tps) =>
        AnnotationInfo(typeRef(mySmallestClass.tpe.prefix, mySmallestClass, List(toType(tps._1, barMySmallest1Trait), toType(tps._2, barMySmallest2Trait))), Nil, Nil)
      case MyIOMySub(tps) =>
        AnnotationInfo(typeRef(mySubClass.tpe.prefix, mySubClass, List(toType(tps._1, barMySub1Trait), toType(tps._2, barMySub2Trait), toType(tps._3, barMySub3Trait))), Nil, Nil)
      case MyIOMyIo(tps) =>
        AnnotationInfo(typeRef(myIoClass.tpe.prefix, myIoClass, List(toType(tps, barMyIoTrait))), Nil, Nil)
      case MyIOInput(tps) =>
        AnnotationInfo(typeRef(inputClass.tpe.prefix, inputClass, List(toType(tps, barInputTrait))), Nil, Nil)
      case MyIOOutput(tps) =>
        AnnotationInfo(typeRef(outputClass.tpe.prefix, outputClass, List(toType(tps, barOutputTrait))), Nil, Nil)
      case _: MyIOMyNoIo =>
        AnnotationInfo(myNoIoClass.tpe, Nil, Nil)
    }

    val l = eff.tps map toAnnotationInfo
    // The unknown flag has no MyIOType of its own, so it is added as a separate unknownClass
    // annotation at the end.
    if (eff.unknown) l ++ List(AnnotationInfo(unknownClass.tpe, Nil, Nil))
    else l
  }

  /**
   * Sets the effect of calls, method references, module references and method definitions from
   * path-based rules. Every other tree keeps the effect it was given.
   */
  override def updateEffect(tree: Tree, eff: Effect, rtpe: Type): Effect = {
    // resultType has its effect annotations removed, so the input types built from it carry none.
    val resultType = removeAllEffectAnnotations(rtpe)

    def obtainApply(tree: Tree, eff: Effect): Effect = {
      // Applied splits a possibly curried call into its function, type arguments and value
      // arguments; all argument lists are flattened into one.
      val treeInfo.Applied(fun, tparams, vparamss) = tree
      val targs = tparams map (_.tpe)
      val argss = vparamss.flatten map (_.tpe)
      obtainEffect("call", tree, fun, targs, argss, eff)
    }
    def obtainDef(tree: Tree, eff: Effect): Effect = {
      val targs = tree.symbol.typeParams map (_.tpe)
      // For a definition, the parameter types come from the parameter symbols, because no call
      // site exists.
      val DefDef(_, _, _, vparamss, _, _) = tree
      val argss = vparamss.flatten map (_.symbol.tpe)
      obtainEffect("def", tree, tree, targs, argss, eff)
    }
    // Runs the rules in order, each rule starting from the previous rule's result, so when several
    // rules match, the later one wins. The patterns are found anywhere in the path and are not
    // anchored at the start: "println$" matches any path that ends in println.
    def obtainEffect(operation: String, tree: Tree, fun: Tree, genericParams: List[Type], params: List[Type], eff: Effect): Effect = {
      // Some(resultType) is always defined, so a matching read call always replaces eff with input
      // of its result type's symbol type.
      val eff0 = if (operation == "call" && "scala\\.Predef\\.read[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        Some(resultType).map(r => MyIOEffect(List(new MyIOInput(List(r.typeSymbol.tpe))))).getOrElse(eff)
      else eff

      // Fires only when the first argument is a String subtype. A println with no argument, or a
      // non-String one, keeps eff0.
      val eff1 = if (operation == "call" && "println$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        (for (
            p1 <- params.lift(0)
            if p1 <:< StringClass.tpe
          ) yield MyIOEffect(List(new MyIOOutput(List(p1.typeSymbol.tpe))))).getOrElse(eff0)
      else eff0

      // Runs after the read rule, so a path like scala.Predef.readM, which both patterns match,
      // ends up as input[Int].
      val eff2 = if (operation == "call" && "readM$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        MyIOEffect(List(new MyIOInput(List(IntClass.tpe))))
      else eff1

      // The definition-side read rule needs at least one parameter; with none, eff2 passes through
      // unchanged.
      val eff3 = if (operation == "def" && "scala\\.Predef\\.read[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        (for (
            p1 <- params.lift(0);
            r <- Some(resultType)
          ) yield MyIOEffect(List(new MyIOInput(List(r.typeSymbol.tpe))))).getOrElse(eff2)
      else eff2

      // Joins, not replaces: the prior effect is united with input of the first argument's type
      // and output of the first type argument. It needs both to exist, otherwise eff3 stays.
      val eff4 = if (operation == "call" && "models\\..*\\.insert$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        (for (
            p1 <- params.lift(0);
            g1 <- genericParams.lift(0)
          ) yield (lattice.EffectOps(eff3) u MyIOEffect(List(new MyIOInput(List(p1.typeSymbol.tpe)), new MyIOOutput(List(g1.typeSymbol.tpe)))))).getOrElse(eff3)
      else eff3

      // Any other call under models is no-IO; insert keeps the effect of the rule above.
      val eff5 = if (operation == "call" && "models\\..*\\.(?!insert$)[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        MyIOEffect(List(new MyIOMyNoIo()))
      else eff4

      // Definitions whose path ends in .Action are set to no-IO, overriding every call rule above.
      val eff6 = if (operation == "def" && ".*\\.Action$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        MyIOEffect(List(new MyIOMyNoIo()))
      else eff5

      eff6
    }

    // Method and non-package module references go through obtainApply too, so a bare reference
    // such as a parameterless call also gets matched against the rules.
    tree match {
      case Apply(_, _) | TypeApply(_, _) =>
        obtainApply(tree, eff)

      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod =>
        obtainApply(tree, eff)

      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage =>
        obtainApply(tree, eff)

      case DefDef(_, _, _, _, _, _) =>
        obtainDef(tree, eff)

      case _ =>
        eff
    }    
  }

  /**
   * For definitions only, returns Some of the joined effect when any path rule matches, and None
   * when none does.
   */
  override def updateEffectDef(tree: Tree, effect: Effect, rtpe: Type): Option[Effect] = {
    def obtainEffect(tree: Tree): Option[Effect] = {
      val targs = tree.symbol.typeParams

      val effs1 = if ("views\\.html\\.dummy\\.apply$".r.findAllIn(buildPath(tree.symbol)).hasNext)
        List(MyIOEffect(List(new MyIOMyNoIo())))
      else Nil

      // foo.apply gets no-IO only if it has at least one type parameter; the first parameter's
      // value is never used.
      val effs2 = if ("views\\.html\\.foo\\.apply$".r.findAllIn(buildPath(tree.symbol)).hasNext) {
        val genericParams = targs map (_.tpe)
        (for (
            g1 <- genericParams.lift(0)
          ) yield List(MyIOEffect(List(new MyIOMyNoIo())))).getOrElse(Nil)
      } else Nil

      val effs3 = if (".*\\.EffectController\\.[^.]*$".r.findAllIn(buildPath(tree.symbol)).hasNext)
        List(MyIOEffect(List(new MyIOMyNoIo())))
      else Nil

      val effs = effs1 ++ effs2 ++ effs3

      // All matching rules are joined from bottom, so several no-IO matches still give just
      // @myNoIo.
      if (effs.length > 0)
        Some((bottom /: effs) {
          case (feff, eff) => lattice.join(eff, feff)
        })
      else None

    }

    tree match {
      case DefDef(_, _, _, _, _, _) =>
        obtainEffect(tree)

      case _ =>
        None
    }
  }

  /**
   * Computes a needed effect for calls and references from path rules, joining every match. A tree
   * with no matching rule gives None.
   */
  override def neededEffect(tree: Tree): Option[Effect] = {
    def obtainApply(tree: Tree): Option[Effect] = {
      val treeInfo.Applied(fun, targs, argss) = tree

      // Any member under scala.slick.backend needs both output[Any] and input[Any].
      val effs1 = if ("scala\\.slick\\.backend\\..*\\.[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        List(MyIOEffect(List(new MyIOOutput(List(AnyClass.tpe)), new MyIOInput(List(AnyClass.tpe)))))
      else Nil

      // insert needs input of its first value argument's type. With no value argument this rule
      // adds nothing.
      val effs2 = if ("scala\\.slick\\..*\\.insert$".r.findAllIn(buildPath(fun.symbol)).hasNext) {
        val params = argss.flatten.map(t => t.tpe)
        (for (
            p1 <- params.lift(0)
          ) yield List(MyIOEffect(List(new MyIOInput(List(p1.typeSymbol.tpe)))))).getOrElse(Nil)
      } else Nil

      val effs3 = if (".*\\.Action$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        List(MyIOEffect(List(new MyIOMyNoIo())))
      else Nil

      val effs = effs1 ++ effs2 ++ effs3

      if (effs.length > 0)
        Some((bottom /: effs) {
          case (feff, eff) => lattice.join(eff, feff)
        })
      else None      
    }

    tree match {
      case Apply(_, _) | TypeApply(_, _) =>
        obtainApply(tree)
          
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod =>
        obtainApply(tree)

      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage =>
        obtainApply(tree)

      case _ =>
        None
    }
  }
}

/**
 * Defines the effect kinds and how they order: an effect is a list of kinds plus an unknown flag,
 * and a ≤ b when each kind of a is covered by some kind of b.
 */
abstract class MyIOLattice extends EffectLattice {
  val global: Global
  import global._
  import definitions._

  lazy val myNoIoClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.myNoIo"))
  lazy val myIoClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.myIo"))
  lazy val mySubClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.mySub"))
  lazy val mySmallestClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.mySmallest"))
  lazy val inputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.input"))
  lazy val outputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.output"))

  /**
   * Used as the written form of an empty type list in toAnnotation.
   */
  lazy val nothingType = definitions.NothingClass.tpe

  type Effect = MyIOEffect
  
  abstract class MyIOType {
    /**
     * By default a kind is ≤ b when b's class is this class or one of its superclasses. All the
     * concrete kinds below override it.
     */
    def lte(b: MyIOType): Boolean =
      b.getClass.isAssignableFrom(this.getClass)
    def lteCovariant(aTp: Type, bTp: Type): Boolean =
      aTp <:< bTp
    def lteContravariant(aTp: Type, bTp: Type): Boolean =
      bTp <:< aTp
    def lteInvariant(aTp: Type, bTp: Type): Boolean =
      aTp =:= bTp
    /**
     * Accepts a relation in either direction, e.g. String with Any or Any with String, but not
     * String with Int.
     */
    def lteCoContravariant(aTp: Type, bTp: Type): Boolean =
      aTp <:< bTp || bTp <:< aTp
  }

  /**
   * Gives the generic effect framework a runtime class tag for MyIOEffect.
   */
  val ctEvidence: ClassTag[Effect] = implicitly[ClassTag[Effect]]
  
  /**
   * True when aTp relates to at least one of bTps. An empty bTps gives false.
   */
  def lteOneTps[T](aTp: T, bTps: List[T], lteFunc: (T, T) => Boolean): Boolean = {
    bTps exists { bTp => lteFunc(aTp, bTp) }
  }
  
  /**
   * The least kind: it is ≤ every kind, and lteOne treats it as always covered.
   */
  class MyIOMyNoIo extends MyIOType {
    override def lte(b: MyIOType) =
      true
    override def toString = "myNoIo"
  }

  /**
   * unapply always succeeds, so the pattern MyIOMyNoIo() matches every instance.
   */
  object MyIOMyNoIo { def apply() = new MyIOMyNoIo(); def unapply(a: MyIOMyNoIo): Boolean = true }

  class MyIOMyIo(val tps: List[Type]) extends MyIOType {
    /**
     * Only compares with another myIo. For example, myIo[String] ≤ myIo[Any] because String <:<
     * Any, while myIo[Any] ≤ myIo[String] is false.
     */
    override def lte(b: MyIOType) = b match {
      case other: MyIOMyIo =>
        tps forall { x => lteOneTps(x, other.tps, lteCovariant _) }
      case _ =>
        false
    }
    override def toString = "myIo[" + (tps map (_.toString) mkString "|") + "]"
  }

  object MyIOMyIo { def apply(tps: List[Type]) = new MyIOMyIo(tps); def unapply(e: MyIOMyIo): Option[List[Type]] = Some(e.tps) }

  class MyIOMySub(val tps: (List[Type], List[Type], List[Type])) extends MyIOType {
    /**
     * Against another mySub, the first slot is compared covariantly and the second and third
     * contravariantly. Against myIo, only the second slot is checked, in either direction.
     */
    override def lte(b: MyIOType) = b match {
      case other: MyIOMySub =>
        (tps._1 forall { x => lteOneTps(x, other.tps._1, lteCovariant _) }) &&
        (tps._2 forall { x => lteOneTps(x, other.tps._2, lteContravariant _) }) &&
        (tps._3 forall { x => lteOneTps(x, other.tps._3, lteContravariant _) })
      case io: MyIOMyIo =>
        tps._2 forall { x => lteOneTps(x, io.tps, lteCoContravariant _) }
      case _ =>
        false
    }
    override def toString = "mySub[" + (tps._1 map (_.toString) mkString "|") + ", " + (tps._2 map (_.toString) mkString "|") + ", " + (tps._3 map (_.toString) mkString "|") + "]"
  }

  object MyIOMySub { def apply(tps: (List[Type], List[Type], List[Type])) = new MyIOMySub(tps); def unapply(e: MyIOMySub): Option[(List[Type], List[Type], List[Type])] = Some(e.tps) }

  class MyIOMySmallest(val tps: (List[Type], List[Type])) extends MyIOType {
    /**
     * Against another mySmallest, both slots are covariant. Against mySub or myIo, only the second
     * slot is compared, with mySub accepting either direction.
     */
    override def lte(b: MyIOType) = b match {
      case other: MyIOMySmallest =>
        (tps._1 forall { x => lteOneTps(x, other.tps._1, lteCovariant _) }) &&
        (tps._2 forall { x => lteOneTps(x, other.tps._2, lteCovariant _) })
      case sub: MyIOMySub =>
        tps._2 forall { x => lteOneTps(x, sub.tps._2, lteCoContravariant _) }
      case io: MyIOMyIo =>
        tps._2 forall { x => lteOneTps(x, io.tps, lteCovariant _) }
      case _ =>
        false
    }
    override def toString = "mySmallest[" + (tps._1 map (_.toString) mkString "|") + ", " + (tps._2 map (_.toString) mkString "|") + "]"
  }

  object MyIOMySmallest { def apply(tps: (List[Type], List[Type])) = new MyIOMySmallest(tps); def unapply(e: MyIOMySmallest): Option[(List[Type], List[Type])] = Some(e.tps) }

  /**
   * input and output are each ≤ only their own kind, covariantly in their types. An empty type
   * list is ≤ any input.
   */
  class MyIOInput(val tps: List[Type]) extends MyIOType {
    override def lte(b: MyIOType) = b match {
      case other: MyIOInput =>
        tps forall { x => lteOneTps(x, other.tps, lteCovariant _) }
      case _ =>
        false
    }
    override def toString = "input[" + (tps map (_.toString) mkString "|") + "]"
  }

  object MyIOInput { def apply(tps: List[Type]) = new MyIOInput(tps); def unapply(e: MyIOInput): Option[List[Type]] = Some(e.tps) }

  class MyIOOutput(val tps: List[Type]) extends MyIOType {
    override def lte(b: MyIOType) = b match {
      case other: MyIOOutput =>
        tps forall { x => lteOneTps(x, other.tps, lteCovariant _) }
      case _ =>
        false
    }
    override def toString = "output[" + (tps map (_.toString) mkString "|") + "]"
  }

  object MyIOOutput { def apply(tps: List[Type]) = new MyIOOutput(tps); def unapply(e: MyIOOutput): Option[List[Type]] = Some(e.tps) }

  /**
   * The unknown flag is separate from the kinds; the lattice operations combine it through the
   * inherited *Unknown helpers.
   */
  case class MyIOEffect(tps: List[MyIOType] = Nil, override val unknown: Boolean = false) extends WithUnknownEffect with Serializable {
    def this(tp: MyIOType) = this(List(tp))
    override def toString = (tps map ("@" + _) mkString " ") + (if (unknown) "+?" else "")
  }

  object MyIOEffect {
    def apply(tp: MyIOType): MyIOEffect = new MyIOEffect(tp)
  }

  /**
   * Top holds all three open kinds at Any: myIo, input and output.
   */
  lazy val top = MyIOEffect(List(new MyIOMyIo(List(AnyClass.tpe)), new MyIOInput(List(AnyClass.tpe)), new MyIOOutput(List(AnyClass.tpe))))

  lazy val bottom = MyIOEffect(List(new MyIOMyNoIo()))

  /**
   * Same kinds as bottom, but with the unknown flag set.
   */
  lazy val unknown = new Effect(List(new MyIOMyNoIo()), true)

  def default: Effect = bottom

  /**
   * An empty a.tps is ≤ any b. Otherwise each kind of a must be myNoIo or ≤ some kind of b.
   */
  def lte(a: Effect, b: Effect): Boolean =
    lteUnknown(a, b) || (a.tps forall { lteOne(_, b) })

  def lteOne(aTp: MyIOType, b: Effect): Boolean =
    aTp match {
      case _: MyIOMyNoIo => 
        true
      case _ =>
        b.tps exists { bTp =>
          aTp lte bTp
        }
    }

  def lteOneOne(aTp: MyIOType, bTp: MyIOType): Boolean =
    aTp lte bTp

  /**
   * Drops kinds covered by another kind in the list. [input[Any], input[String], output[Int]]:
   * input[String] ≤ input[Any] is dropped, and input[Any] stays because it is not ≤ output[Int].
   * myNoIo is ≤ everything, so it is dropped whenever another kind remains.
   */
  def elimSub(aTps: List[MyIOType]): List[MyIOType] = aTps match {
    case Nil => Nil
    case t :: ts =>
      val (subtypes, others) = ts partition (lteOneOne(_, t))
      val rest = elimSub(others)
      if (rest exists (lteOneOne(t, _))) rest else t :: rest
  }

  /**
   * Removes, one tp after another, every kind in aTps that is ≤ that tp.
   */
  def revoke(aTps: List[MyIOType], tps: List[MyIOType]): List[MyIOType] =
    (aTps /: tps) { (atps, tp) => revoke(atps, tp) }

  def revoke(aTps: List[MyIOType], tp: MyIOType): List[MyIOType] =
    aTps.filterNot(lteOneOne(_, tp))

  /**
   * When one side is at or below bottom, only the other side's kinds are kept, so joining with
   * bottom leaves no stray myNoIo.
   */
  def join(a: Effect, b: Effect): Effect = {
    val tps = {
      if (EffectOps(a) <= bottom) b.tps
      else if (EffectOps(b) <= bottom) a.tps
      else a.tps ++ b.tps
    }
    MyIOEffect(elimSub(tps), joinUnknown(a, b))
  }

  def meet(a: Effect, b: Effect): Effect = {
    val keepA = a.tps filter { x => lteOne(x, b) }
    val keepB = b.tps filter { x => lteOne(x, a) }
    val aNotB = keepA filterNot { aTp => keepB exists { aTp lte _ } }
    MyIOEffect(aNotB ++ keepB, meetUnknown(a, b))
  }

  /**
   * Keeps the kinds of a that b does not cover, then removes redundant ones with elimSub.
   */
  def diff(a: Effect, b: Effect): Effect = {
    val valid = a.tps filter { x => !lteOne(x, b) }
    MyIOEffect(elimSub(valid), diffUnknown(a, b))
  }

  /**
   * Copies the kinds and resets unknown to its default of false.
   */
  def getStrictPrivileges(eff: Effect): Effect =
    MyIOEffect(eff.tps)
}
