package scala.tools.nsc
package effects

import java.nio.file.Files
import scala.reflect.internal.util.BatchSourceFile
import scala.tools.nsc.reporters.StoreReporter

/**
 * Compiles a source in-process with EffectsPlugin in the compiler's plug-in list, as -Xplugin:
 * loads it.
 */
object Compile {
  /** The compiler's errors, each by the name of the method at whose line it stands. */
  def apply(options: String*)(code: String): Map[String, String] = {
    val settings = new Settings
    settings.usejavacp.value = true
    settings.outdir.value = Files.createTempDirectory("effects").toString
    settings.processArguments(options.toList, true)
    val reporter = new StoreReporter
    val global = new Global(settings, reporter) {
      override protected def loadRoughPluginsList() = List(new EffectsPlugin(this))
    }
    new global.Run().compileSources(List(new BatchSourceFile("source.scala", code)))
    reporter.infos.toList.filter(_.severity == reporter.ERROR).map { info =>
      val method = "def (\\w+)".r.findFirstMatchIn(info.pos.lineContent).fold("")(_.group(1))
      method -> info.msg.replaceAll("\\s+", " ")
    }.toMap
  }

  def mismatch(found: String, required: String) = s"effect mismatch found : $found required: $required"
}
