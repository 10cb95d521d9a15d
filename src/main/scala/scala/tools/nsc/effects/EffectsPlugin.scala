package scala.tools.nsc
package effects

import scala.collection.mutable
import plugins.{Plugin, PluginComponent}

/**
 * The scalac plug-in `effects`. Its phase runs the domain that -P:effects:domain:NAME names: it
 * checks the methods whose result type carries the domain's effect annotations, and infers and
 * publishes the effect of the others.
 */
class EffectsPlugin(val global: Global) extends Plugin {
  import global._

  val name = "effects"
  val description = "checks and infers effects"

  type Domain = EffectDomain { val global: EffectsPlugin.this.global.type }

  private val domains: List[(String, () => Domain)] = List(
    "example" -> (() => new example.ExampleDomain { val global: EffectsPlugin.this.global.type = EffectsPlugin.this.global }),
    "myio" -> (() => new myio.MyIODomain { val global: EffectsPlugin.this.global.type = EffectsPlugin.this.global }),
    "simpleseio" -> (() => new simpleseio.SimpleSEIODomain { val global: EffectsPlugin.this.global.type = EffectsPlugin.this.global }),
    "simpletpio" -> (() => new simpletpio.SimpleTPIODomain { val global: EffectsPlugin.this.global.type = EffectsPlugin.this.global }))

  private def domainNames = domains.map(_._1).mkString(", ")

  override val optionsHelp = Some("  -P:effects:domain:NAME   the effect domain: " + domainNames)

  private var domainName = ""

  lazy val domain: Domain = domains.toMap.apply(domainName)()

  override def init(options: List[String], error: String => Unit): Boolean = {
    options.foreach(o => if (o.startsWith("domain:")) domainName = o.stripPrefix("domain:"))
    val known = domains.exists(_._1 == domainName)
    if (!known)
      error("effects: -P:effects:domain:NAME needs NAME to be one of " + domainNames + ", not '" + domainName + "'")
    known
  }

  val components = List[PluginComponent](Component)

  private object Component extends PluginComponent {
    val global: EffectsPlugin.this.global.type = EffectsPlugin.this.global
    val phaseName = "effects"
    // Before pickler, so that the effects it publishes go into the class files.
    val runsAfter = List("typer")
    override val runsRightAfter = Some("typer")
    def newPhase(prev: Phase) = new EffectsPhase(prev)
  }

  private class EffectsPhase(prev: Phase) extends Phase(prev) {
    def name = Component.phaseName

    def run(): Unit = {
      val d = domain
      import d.lattice.EffectOps
      val ctx = new d.EffectContext

      // The effect annotations that the user wrote on the method's result type.
      def written(dd: DefDef): List[AnnotationInfo] = dd.tpt match {
        case tpt: TypeTree if tpt.wasEmpty => Nil
        case tpt => tpt.tpe.annotations
      }
      def isChecked(dd: DefDef) = written(dd).exists(a => d.annotationClasses.contains(a.atp.typeSymbol))

      def found(dd: DefDef): d.lattice.Effect = d.updateEffect(dd, d.computeEffectImpl(dd.rhs, ctx), dd.tpt.tpe)

      def withFinalResult(tp: Type, f: Type => Type): Type = tp match {
        case PolyType(tparams, res) => PolyType(tparams, withFinalResult(res, f))
        case MethodType(params, res) => MethodType(params, withFinalResult(res, f))
        case NullaryMethodType(res) => NullaryMethodType(withFinalResult(res, f))
        case _ => f(tp)
      }

      val defs = currentRun.units.toList.flatMap(_.body.collect {
        case dd: DefDef if !dd.rhs.isEmpty && !dd.symbol.isConstructor => dd
      })
      // Methods whose effect is inferred when it is first needed, and those being inferred.
      val pending = mutable.Map(defs.filterNot(isChecked).map(dd => dd.symbol -> dd): _*)
      val inferring = mutable.Set[Symbol]()

      def infer(dd: DefDef): d.lattice.Effect = {
        inferring += dd.symbol
        val f = found(dd)
        val eff = d.updateEffectDef(dd, f, dd.tpt.tpe) getOrElse f
        inferring -= dd.symbol
        dd.symbol.modifyInfo(withFinalResult(_, t => d.removeAllEffectAnnotations(t).withAnnotations(d.toAnnotation(eff))))
        eff
      }

      // A call that closes a cycle of inferred methods gives unknown.
      d.inferInRun = sym => if (inferring(sym)) Some(d.lattice.unknown) else pending.remove(sym).map(infer)

      for (dd <- defs) {
        if (isChecked(dd)) {
          val eff = found(dd)
          val expected = d.annotatedEffect(written(dd))
          if (!(eff <= expected))
            reporter.error(dd.pos, "effect mismatch\n found   : " + eff + "\n required: " + expected)
        } else pending.remove(dd.symbol).foreach(infer)
      }
    }
  }
}
