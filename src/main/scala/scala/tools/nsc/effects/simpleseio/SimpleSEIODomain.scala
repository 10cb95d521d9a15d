/*
 * Gives the effect domain built on SimpleSEIOLattice: it reads input/output annotations into
 * lattice effects, writes effects back as annotations, and assigns effects to trees. updateEffect,
 * updateEffectDef and neededEffect sort trees by shape. Calls and references to methods or
 * non-package modules go to obtainApply, and definitions go to obtainDef or obtainDefEffect; other
 * trees keep their effect or give None. obtain replaces the effect when the path built from the
 * symbol matches a fixed pattern.
 */
package scala.tools.nsc
package effects
package simpleseio

abstract class SimpleSEIODomain extends EffectDomain {
  /**
   * The lattice shares this domain's global, so the imported Symbol, Type and Effect types are the
   * same on both sides.
   */
  lazy val lattice: SimpleSEIOLattice { val global: SimpleSEIODomain.this.global.type } = new SimpleSEIOLattice {
    val global: SimpleSEIODomain.this.global.type = SimpleSEIODomain.this.global
  }
  import global._
  import lattice._

  lazy val annotationClasses: List[Symbol] = List(simpleSENoIOClass, simpleSEOutputClass, simpleSEInputClass, simpleSESubinputClass)

  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => Effect): Effect = {
    val anns = annots.filter(annotationClasses contains _.atp.typeSymbol)
    if (anns.isEmpty) 
      default 
    else
      anns.foldLeft(bottom) { (eff, annot) =>
        val tpe =
          annot.atp.typeSymbol match {
            case a if (a == simpleSENoIOClass) => SimpleSEIOSimpleSENoIO()
            case `simpleSEOutputClass` => SimpleSEIOSimpleSEOutput()
            case `simpleSEInputClass` => SimpleSEIOSimpleSEInput()
            // Only the subinput class reaches here, because the filter kept just the four listed
            // classes.
            case _ => SimpleSEIOSimpleSESubinput()
          }
        join(eff, SimpleSEIOEffect(tpe :: Nil, default.unknown))
      }
  }

  /**
   * One annotation per effect type, plus the unknown marker when the flag is set.
   */
  def toAnnotation(eff: Effect): List[AnnotationInfo] = {
    val l = eff.tps map toAnnotationInfo
    if (eff.unknown)
      l ++ List(AnnotationInfo(unknownClass.tpe, Nil, Nil))
    else l
  }

  override def updateEffect(tree: Tree, eff: Effect, rtpe: Type): Effect = {
    val resultType = removeAllEffectAnnotations(rtpe)
    tree match {
      case _: Apply | _: TypeApply =>
        obtainApply(tree, eff, resultType)
      // A null symbol falls through to the last case, leaving the effect unchanged.
      case i: Ident if i.symbol != null && i.symbol.isMethod =>
        obtainApply(tree, eff, resultType)
      case s: Select if s.symbol != null && s.symbol.isMethod =>
        obtainApply(tree, eff, resultType)
      case i: Ident if i.symbol != null && i.symbol.isModule && !i.symbol.isPackage =>
        obtainApply(tree, eff, resultType)
      case s: Select if s.symbol != null && s.symbol.isModule && !s.symbol.isPackage =>
        obtainApply(tree, eff, resultType)
      case (_: DefDef) =>
        obtainDef(tree, eff, resultType)
      case _ =>
        eff
    }
  }

  override def updateEffectDef(tree: Tree, effect: Effect, rtpe: Type): Option[Effect] = {
    tree match {
      case (_: DefDef) =>
        obtainDefEffect(tree)
      case _ =>
        None
    }
  }
 
  override def neededEffect(tree: Tree): Option[Effect] =
    tree match {
      case _: Apply | _: TypeApply =>
        neededEffects(tree)
      case i: Ident if i.symbol != null && i.symbol.isMethod =>
        neededEffects(tree)
      case s: Select if s.symbol != null && s.symbol.isMethod =>
        neededEffects(tree)
      case i: Ident if i.symbol != null && i.symbol.isModule && !i.symbol.isPackage =>
        neededEffects(tree)
      case s: Select if s.symbol != null && s.symbol.isModule && !s.symbol.isPackage =>
        neededEffects(tree)
      case _ =>
        None
    }

  // Utils
  private def exceptionsOf(tp: Type): List[Type] = tp match {
    case TypeRef(_, _, args @ (_ :: _)) => args flatMap exceptionsOf
    case _ => tp :: Nil
  }

  private def toAnnotationInfo(eff: SimpleSEIOType): AnnotationInfo = eff match {
    case _: SimpleSEIOSimpleSENoIO =>
      AnnotationInfo(simpleSENoIOClass.tpe, Nil, Nil)
    case _: SimpleSEIOSimpleSEOutput =>
      AnnotationInfo(simpleSEOutputClass.tpe, Nil, Nil)
    case _: SimpleSEIOSimpleSESubinput =>
      AnnotationInfo(simpleSESubinputClass.tpe, Nil, Nil)
    case _: SimpleSEIOSimpleSEInput =>
      AnnotationInfo(simpleSEInputClass.tpe, Nil, Nil)
  }

  /**
   * Nil gives Nothing, [x] gives x, and [a, b, c] gives barTrait[a, barTrait[b, c]].
   */
  private def toType(eff: List[Type], barTrait: Symbol): Type = eff match {
    case Nil =>
      nothingType
    case x :: Nil =>
      x
    case x :: xs =>
      typeRef(barTrait.tpe.prefix, barTrait, List(x, toType(xs, barTrait)))
  }

  // Effect
  private def obtainApply(tree: Tree, eff: Effect, resultType: Type): Effect = {
    // Splits the tree into function, type arguments and argument lists, then flattens the lists
    // into one list of argument types.
    val treeInfo.Applied(fun, targs, argss) = tree
    obtain("call", tree, fun, targs map (_.tpe), argss flatMap (_ map (_.tpe)), eff, resultType)
  }

  private def obtainDef(tree: Tree, eff: Effect, resultType: Type): Effect = {
    val DefDef(_, _, tparams, vparamss, _, _) = tree
    // Types come from the symbols of the definition and its parameters, with all parameter lists
    // flattened.
    val targs = tree.symbol.typeParams map (_.tpe)
    val argss = vparamss flatMap (_ map (_.symbol.tpe))
    obtain("def", tree, tree, targs, argss, eff, resultType)
  }

  /**
   * Rules run in order, and each replaces the earlier result instead of joining it, so the last
   * matching rule wins. Patterns are searched anywhere in the path, and $ anchors only the end, so
   * fakePrint$ also matches a path ending in myfakePrint.
   */
  private def obtain(operation: String, tree: Tree, fun: Tree, genericParams: List[Type], params: List[Type], eff: Effect, resultType: Type): Effect = {
    val eff0 = 
      // Matches paths ending in scala.Predef.read with no later dot, such as readLine; the Some
      // always yields.
      if (operation == "call" && "scala\\.Predef\\.read[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext) {
        for { 
          out <- Some(resultType) 
        } yield 
          SimpleSEIOEffect(SimpleSEIOSimpleSEInput() :: Nil)
      }.getOrElse(eff)
      else
        eff
    val eff1 = 
      if (operation == "call" && "fakePrint$".r.findAllIn(buildPath(fun.symbol)).hasNext) {
        for { 
          p1 <- params.lift(0)
          // Needs a first argument whose type conforms to String, or the earlier result stands.
          if p1 <:< definitions.StringClass.tpe
        } yield 
          SimpleSEIOEffect(SimpleSEIOSimpleSEOutput() :: Nil)
      }.getOrElse(eff0)
      else
        eff0
    val eff2 = 
      if (operation == "call" && "readM$".r.findAllIn(buildPath(fun.symbol)).hasNext) {
          SimpleSEIOEffect(SimpleSEIOSimpleSEInput() :: Nil)
      }
      else 
        eff1
    val eff3 = 
      // Definitions on the read pattern get input only if they have at least one parameter.
      if (operation == "def" && "scala\\.Predef\\.read[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext) {
        for { 
          p1 <- params.lift(0)
          out <- Some(resultType) 
        } yield 
          SimpleSEIOEffect(SimpleSEIOSimpleSEInput() :: Nil)
      }.getOrElse(eff2)
      else
        eff2

    eff3
  }

  /**
   * dummy apply always gets no-IO, and foo apply gets it only with at least one type parameter;
   * matches are joined from bottom, and None means no rule matched.
   */
  private def obtainDefEffect(tree: Tree): Option[Effect] = {
    val DefDef(_, _, tparams, vparamss, _, _) = tree
    val targs = tree.symbol.typeParams

    val effs1 = 
      if ("views\\.html\\.dummy\\.apply$".r.findAllIn(buildPath(tree.symbol)).hasNext)
        SimpleSEIOEffect(SimpleSEIOSimpleSENoIO() :: Nil) :: Nil
      else
        Nil
    val effs2 = 
      if ("views\\.html\\.foo\\.apply$".r.findAllIn(buildPath(tree.symbol)).hasNext) {
        val genericParams = targs map (_.tpe)
        (for { 
          p1 <- genericParams.lift(0) 
        }
        yield
          SimpleSEIOEffect(SimpleSEIOSimpleSENoIO() :: Nil) :: Nil).getOrElse(Nil)
      }
      else 
        Nil

    val effs = effs1 ++ effs2

    if (effs.length > 0) Some(effs.foldLeft(bottom)((feff, eff) => join(eff, feff)))
    else None
  }

  private def neededEffects(tree: Tree): Option[Effect] = {
    val treeInfo.Applied(fun, targs, argss) = tree
    // Todas las effs necesarias en cada uno de los args
    val effs = List()

    // Joins from bottom and returns None for an empty list.
    if (effs.length > 0) Some(effs.foldLeft(bottom)((feff, eff) => join(eff, feff)))
    else None
  }

}
