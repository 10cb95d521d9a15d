package scala.tools.nsc
package effects
package simpletpio

/** Domain of the TPIO effect system.
  * Defines how effect annotations are to be parsed/generated and when effect
  * inference should be triggered.
  */
abstract class SimpleTPIODomain extends EffectDomain {
  import global._

  /** Underlying effects lattice for this domain */
  lazy val lattice: SimpleTPIOLattice {
    // The early definition assigns global before SimpleTPIOLattice's constructor runs. The
    // refinement keeps lattice.global the same singleton type, so the lattice's Type and Symbol
    // are this domain's.
    val global: SimpleTPIODomain.this.global.type
  } = new {
    val global: SimpleTPIODomain.this.global.type = SimpleTPIODomain.this.global
  } with SimpleTPIOLattice
  /**
   * Only these four classes are parsed as effects. unknownClass is not listed, so the unknown flag
   * never comes from an annotation here, only from default.
   */
  lazy val annotationClasses: List[Symbol] = List(lattice.simpleTPNoIOClass,
    lattice.simpleTPOutputClass, lattice.simpleTPInputClass,
    lattice.simpleTPSubinputClass)

  /** Given a list of annotinfos, extract the proper effect annotations and
    * build an Effect out of them.
    * If the given list of annotinfos does not contain any effect annotations,
    * the second parameter `default` is used as the effect.
    *
    * @param annots   The annotinfos
    * @param default  Default effect to use for when there is no effect
    *                 annotations
    * @return         The effect contained in the annotinfos
    */
  def parseAnnotationInfos(annots: List[AnnotationInfo],
                           default: => lattice.Effect): lattice.Effect = {
    import lattice.{default => _, _}

    /** Flattens the chain of $ traits in `tp` into its types
      * @param tp type constructor being annotated
      */
    def exceptionsOf(tp: Type): List[Type] =
      // This is the inverse of toType in toAnnotation. $simpleTPInput[Int, $simpleTPInput[String,
      // Char]] flattens to List(Int, String, Char); any other type, List[Int] too, stays a
      // one-element list.
      tp match {
        case TypeRef(pre, sym, args) if args.size > 0 &&
          (sym == barSimpleTPInputTrait || sym == barSimpleTPSubinputTrait) => args flatMap (exceptionsOf(_))
        case _ => List(tp)
      }

    val anns = annots.filter(annot => annotationClasses.contains(annot.atp.typeSymbol))
    if (!anns.isEmpty)
      // The fold starts from bottom, and join keeps only the other side when one operand is
      // bottom. So the NoIO seed disappears once a real effect is joined in.
      anns.foldLeft(lattice.bottom)((eff, annot) => {
        val effect = annot match {
          case _ if annot.atp.typeSymbol == simpleTPNoIOClass =>
            SimpleTPIOSimpleTPNoIO()
          case _ if annot.atp.typeSymbol == simpleTPOutputClass =>
            SimpleTPIOSimpleTPOutput()
          case _ if annot.atp.typeSymbol == simpleTPInputClass =>
            // The irrefutable pattern needs exactly one type argument; any other shape throws a
            // MatchError.
            val TypeRef(_, _, List(arg)) = annot.atp
            SimpleTPIOSimpleTPInput(exceptionsOf(arg))
          // After the filter, the only class left here is simpleTPSubinputClass.
          case _ =>
            val TypeRef(_, _, List(arg)) = annot.atp
            SimpleTPIOSimpleTPSubinput(exceptionsOf(arg))
        }
        // default is by-name and is evaluated once per annotation, only to copy its unknown flag
        // onto each part.
        lattice.join(eff, SimpleTPIOEffect(List(effect), default.unknown))
      })
    else default
  }

  /** Return the list of annotinfos corresponding to the given effect
    *
    * @param eff  The effect
    */
  def toAnnotation(eff: lattice.Effect): List[AnnotationInfo] = {
    def toAnnotationInfo(eff: lattice.SimpleTPIOType): AnnotationInfo = {
      import lattice._
      eff match {
        case SimpleTPIOSimpleTPNoIO() => 
          AnnotationInfo(simpleTPNoIOClass.tpe, Nil, Nil)
        case SimpleTPIOSimpleTPOutput() =>
          AnnotationInfo(simpleTPOutputClass.tpe, Nil, Nil)
        case SimpleTPIOSimpleTPSubinput(tps) =>
          // Nested pairs encode the list as a union: List(A, B, C) becomes $simpleTPSubinput[A,
          // $simpleTPSubinput[B, C]], and Nil becomes Nothing.
          def toType(eff: List[Type]): Type = eff match {
            case Nil => nothingType
            case x :: Nil => x
            case x :: xs => 
              typeRef(barSimpleTPSubinputTrait.tpe.prefix, barSimpleTPSubinputTrait,
                List(x, toType(xs)))
          }
          AnnotationInfo(typeRef(simpleTPSubinputClass.tpe.prefix, simpleTPSubinputClass,
            List(toType(tps))), Nil, Nil)
        case SimpleTPIOSimpleTPInput(tps) => 
          def toType(eff: List[Type]): Type = eff match {
            case Nil => nothingType
            case x :: Nil => x
            case x :: xs => 
              typeRef(barSimpleTPInputTrait.tpe.prefix, barSimpleTPInputTrait,
                List(x, toType(xs)))
          }
          AnnotationInfo(typeRef(simpleTPInputClass.tpe.prefix, simpleTPInputClass,
            List(toType(tps))), Nil, Nil)
      }
    }
    val infos = eff.tps.map(toAnnotationInfo)
    // The unknown flag has no type of its own, so it is written as an extra unknownClass
    // annotation after the others.
    if (!eff.unknown) infos
    else
      infos ++
        List(AnnotationInfo(unknownClass.tpe, Nil, Nil))
  }

  /** Decide whether inference should be performed for the given tree and
    * effect and return the resulting effect.
    *
    * @param   tree       The tree to perform inference over
    * @param   eff        Inferred effect so far
    * @param   rtpe       Return type of the tree
    * @return  The new effect obtained for the tree
    */
  override def updateEffect(tree: Tree, eff: lattice.Effect, rtpe: Type): lattice.Effect = {
    // Effect annotations are stripped so that typeSymbol below sees the plain result type.
    val resultType = removeAllEffectAnnotations(rtpe)

    def obtain(operation: String, tree: Tree, fun: Tree,
               genericParams: List[Type], params: List[Type],
               eff: lattice.Effect, resultType: Type): lattice.Effect = {

      // Calling one of Predef's read methods reads a value of the result type
      val eff0: lattice.Effect = if (operation == "call" && ("scala\\.Predef\\.read[^.]*$".r).findAllIn(buildPath(fun.symbol)).hasNext) {
        // typeSymbol.tpe keeps only the class, so type arguments of the result type are replaced
        // by the class's own parameters.
        Some(resultType).map(r => lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPInput(List(r.typeSymbol.tpe))))).getOrElse(eff)
      } else {
        eff
      }

      // Printing a String is output
      val eff1: lattice.Effect = if (operation == "call" && ("fakePrint$".r).findAllIn(buildPath(fun.symbol)).hasNext) {
        (for(
          p1 <- params.lift(0)
          if p1 <:< global.definitions.StringClass.tpe
        ) yield {
          // With no arguments, or a first argument not conforming to String, the previous rule's
          // effect is kept.
          lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPOutput()))
        }).getOrElse(eff0)
      } else {
        eff0
      }

      // readM reads an Int
      val eff2: lattice.Effect = if (operation == "call" && ("readM$".r).findAllIn(buildPath(fun.symbol)).hasNext) {
        // This matches any symbol path ending in readM, whatever its owner.
        lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPInput(List(global.definitions.IntClass.tpe))))
      } else {
        eff1
      }

      // Defining a Predef read method with a parameter reads a value of the result type
      val eff3: lattice.Effect = if (operation == "def" && ("scala\\.Predef\\.read[^.]*$".r).findAllIn(buildPath(fun.symbol)).hasNext) {
        (for(
          p1 <- params.lift(0);
          r <- Some(resultType)
        ) yield lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPInput(List(r.typeSymbol.tpe))))).getOrElse(eff2)
      } else {
        eff2
      }

      // Rules run in order, and a matching rule replaces the effect instead of joining with it.
      // When several rules match, the last one wins.
      eff3
    }

    // Get some info about the applied function
    tree match {
      case Apply(_, _) | TypeApply(_, _) =>
        // Applied unwraps nested applications: for f[T](a)(b), fun is f, targs is List(T) and
        // argss is List(List(a), List(b)). params are the argument types, not the declared ones.
        val global.treeInfo.Applied(fun, targs, argss) = tree
        obtain("call", tree, fun, targs map (_.tpe), argss.flatten map (_.tpe), eff, resultType)

      // A method referenced without arguments, such as a bare readInt, is treated as a call with
      // no parameters.
      case Ident(_) | Select(_,_) if (tree.symbol != null && tree.symbol.isMethod) =>
        val targs = Nil
        val global.treeInfo.Applied(fun, _, argss) = tree
        obtain("call", tree, fun, targs, argss.flatten map (_.tpe), eff, resultType)

      // A reference to an object (but not a package) is also treated as a call.
      case Ident(_) | Select(_,_) if (tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage) =>
        val targs = Nil
        val global.treeInfo.Applied(fun, _, argss) = tree
        obtain("call", tree, fun, targs, argss.flatten map (_.tpe), eff, resultType)

      // For a definition the tree is its own fun, so the path rules match the method being
      // defined, and params are the declared parameter types.
      case DefDef(_, _, _, vparamss, _, _) =>
        val targs = tree.symbol.typeParams.map(_.tpe)
        val argss = vparamss.flatten.map(_.symbol.tpe)
        obtain("def", tree, tree, targs, argss, eff, resultType)

      case _ => eff
    }
  }

  /** Decide whether inference should be performed for the given def tree and
    * return the effect to be added.
    *
    * @param   tree       The tree to perform inference over
    * @param   effect     The effect to be added
    * @param   rtpe       Return type of the tree
    */
  override def updateEffectDef(tree: Tree, effect: lattice.Effect, rtpe: Type) = {
    def obtain: Option[lattice.Effect] = {
      tree match {
        case DefDef(_, _, _, _, _, _) =>
          val effs1 = if (("views\\.html\\.dummy\\.apply$".r).findAllIn(buildPath(tree.symbol)).hasNext) {
            List(lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPNoIO())))
          } else {
            Nil
          }
          // foo.apply gets NoIO only when it declares at least one type parameter.
          val effs = effs1 ++ (if(("views\\.html\\.foo\\.apply$".r).findAllIn(buildPath(tree.symbol)).hasNext) {
            tree.symbol.typeParams.map(_.tpe).lift(0).map(_ => List(lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPNoIO())))).getOrElse(Nil)
          } else {
            Nil
          })
          // None means no effect is added for this definition.
          if (effs.length > 0) {
            val flattenedEffect = effs.foldLeft(lattice.bottom){
              (feff, eff) => lattice.join(eff, feff)
            }
            Some(flattenedEffect)
          } else {
            None
          }
        case _ => None
      }
    }
    obtain
  }

  override def neededEffect(tree: Tree) = {
    def obtain: Option[lattice.Effect] = {
      tree match {
        case Apply(_,_) | TypeApply(_,_) =>
          val global.treeInfo.Applied(fun, targs, argss) = tree
          val effs = Nil
          if (effs.length > 0) {
            val flattenedEffect = effs.foldLeft(lattice.bottom){
              (feff, eff) => lattice.join(eff, feff)
            }
            Some(flattenedEffect)
          } else {
            None
          }

        case Ident(_) | Select(_,_) if (tree.symbol != null && tree.symbol.isMethod) =>
          val targs = Nil
          val global.treeInfo.Applied(fun, _, argss) = tree
          val effs = Nil
          if (effs.length > 0) {
            val flattenedEffect = effs.foldLeft(lattice.bottom){
              (feff, eff) => lattice.join(eff, feff)
            }
            Some(flattenedEffect)
          } else {
            None
          }

        case Ident(_) | Select(_,_) if (tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage) =>
          val targs = Nil
          val global.treeInfo.Applied(fun, _, argss) = tree
          val effs = Nil
          if (effs.length > 0) {
            val flattenedEffect = effs.foldLeft(lattice.bottom){
              (feff, eff) => lattice.join(eff, feff)
            }
            Some(flattenedEffect)
          } else {
            None
          }

        case _ => None
      }
    }
    obtain
  }

  /**
   * This binary type constructor chains input types into the single type argument that
   * simpleTPInput takes.
   */
  lazy val barSimpleTPInputTrait = global.rootMirror.getClassByName(global.newTypeName("scala.annotation.effects.$simpleTPInput"))

  lazy val barSimpleTPSubinputTrait = global.rootMirror.getClassByName(global.newTypeName("scala.annotation.effects.$simpleTPSubinput"))

}
