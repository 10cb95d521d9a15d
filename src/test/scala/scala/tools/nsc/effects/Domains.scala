package scala.tools.nsc
package effects

import scala.reflect.internal.util.BatchSourceFile
import scala.tools.nsc.reporters.StoreReporter

/**
 * The four domains on one compiler, the project's classes on its classpath, as the plug-in
 * creates them. Sources compile through the typer only.
 */
object Domains {
  val global: Global = {
    val settings = new Settings
    settings.usejavacp.value = true
    settings.stopAfter.value = List("typer")
    new Global(settings, new StoreReporter)
  }
  import global._
  new Run

  val exampleDomain = new example.ExampleDomain { val global: Domains.global.type = Domains.global }
  val myIODomain = new myio.MyIODomain { val global: Domains.global.type = Domains.global }
  val simpleSEDomain = new simpleseio.SimpleSEIODomain { val global: Domains.global.type = Domains.global }
  val simpleTPDomain = new simpletpio.SimpleTPIODomain { val global: Domains.global.type = Domains.global }

  def annot(cls: Symbol, args: Type*): AnnotationInfo = AnnotationInfo(appliedType(cls, args.toList), Nil, Nil)

  def classType(name: String): Type = rootMirror.getClassByName(newTypeName(name)).tpe

  /** The typed method definitions of the source, by name. */
  def typedDefs(code: String): Map[String, DefDef] = {
    val run = new Run
    run.compileSources(List(new BatchSourceFile("source.scala", code)))
    run.units.flatMap(_.body.collect { case d: DefDef => d.name.toString -> d }).toMap
  }
}
