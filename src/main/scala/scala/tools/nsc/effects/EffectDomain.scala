package scala.tools.nsc
package effects

/**
 * An effect domain: how its effects are read from and written to annotations, and the effect of
 * evaluating a tree.
 */
abstract class EffectDomain {
  val global: Global
  import global._

  val lattice: EffectLattice { val global: EffectDomain.this.global.type }

  def annotationClasses: List[Symbol]

  /**
   * The effect that the given annotations hold; `default` when they hold none of this domain.
   */
  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => lattice.Effect): lattice.Effect

  def toAnnotation(eff: lattice.Effect): List[AnnotationInfo]

  lazy val unknownClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.unknown"))

  /**
   * The type without this domain's effect annotations and without @unknown.
   */
  def removeAllEffectAnnotations(tpe: Type): Type =
    tpe.filterAnnotations(a => a.atp.typeSymbol != unknownClass && !annotationClasses.contains(a.atp.typeSymbol))

  /**
   * The full dotted name of a symbol, such as scala.Predef.println.
   */
  def buildPath(sym: Symbol): String = sym.fullName
  def buildPath(tree: Tree): String = buildPath(tree.symbol)

  /**
   * An effect that a pattern gives to the tree in place of the generic computation.
   */
  def neededEffect(tree: Tree): Option[lattice.Effect] = None

  /**
   * The effect of a call, or of a method definition, given the effect found for it so far.
   */
  def updateEffect(tree: Tree, eff: lattice.Effect, rtpe: Type): lattice.Effect = eff

  /**
   * The effect that a method definition publishes in place of the one found for it.
   */
  def updateEffectDef(tree: Tree, effect: lattice.Effect, rtpe: Type): Option[lattice.Effect] = None

  class EffectContext

  /**
   * The effect of the given annotations, read as toAnnotation wrote them.
   */
  def annotatedEffect(annots: List[AnnotationInfo]): lattice.Effect =
    parseAnnotationInfos(annots,
      if (annots.exists(_.atp.typeSymbol == unknownClass)) lattice.unknown else lattice.default)

  /**
   * The effect inferred for a method of this run that has none written, if it is one. The plug-in's
   * phase sets it.
   */
  var inferInRun: Symbol => Option[lattice.Effect] = sym => None

  /**
   * The effect of calling the symbol.
   */
  def latentEffect(sym: Symbol, ctx: EffectContext): lattice.Effect =
    inferInRun(sym) getOrElse annotatedEffect(sym.info.finalResultType.annotations)

  private def isCall(tree: Tree): Boolean = tree match {
    case _: Apply | _: TypeApply => true
    case _: Ident | _: Select =>
      tree.symbol != null && (tree.symbol.isMethod || tree.symbol.isModule && !tree.symbol.isPackage)
    case _ => false
  }

  /**
   * The effect of evaluating the tree.
   */
  def computeEffectImpl(tree: Tree, ctx: EffectContext): lattice.Effect = neededEffect(tree) getOrElse {
    def joinAll(eff: lattice.Effect, trees: List[Tree]) =
      (eff /: trees)((e, t) => lattice.join(e, computeEffectImpl(t, ctx)))
    tree match {
      // Their bodies run when they are called.
      case _: DefDef | _: ClassDef | _: ModuleDef => lattice.bottom
      case _ if isCall(tree) =>
        val treeInfo.Applied(fun, _, argss) = tree
        val receiver = fun match {
          case Select(qual, _) => List(qual)
          case _ => Nil
        }
        joinAll(updateEffect(tree, latentEffect(fun.symbol, ctx), tree.tpe), receiver ++ argss.flatten)
      case _ => joinAll(lattice.bottom, tree.children)
    }
  }
}
