/*
 * Runs computeEffectImpl on typer output in the simpletpio domain: a call joins its own latent
 * effect with those of its receiver and arguments, and a nested def adds nothing.
 */
package scala.tools.nsc
package effects

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DomainTest {
  @Test def callJoinsItsArgumentsAndNestedDefsDoNotCount(): Unit = {
    val defs = Domains.typedDefs("""
      import scala.annotation.effects._
      class Reader { def in(): Int @simpleTPInput[Int] = 1 }
      object Calls {
        def reader(): Reader @simpleTPInput[String] = new Reader
        def out(x: Int): Unit @simpleTPOutput = ()
        def outOfIn() = out(reader().in())
        def nested() = { def later() = out(0); 1 }
      }""")
    val d = Domains.simpleTPDomain
    def effectOf(name: String) = d.computeEffectImpl(defs(name).rhs, new d.EffectContext).toString
    // out gives @simpleTPOutput, its argument in() adds @simpleTPInput[Int], and in's receiver
    // reader() adds @simpleTPInput[String].
    assertEquals("@simpleTPOutput @simpleTPInput[Int] @simpleTPInput[String]", effectOf("outOfIn"))
    assertEquals("@simpleTPNoIO", effectOf("nested"))
  }
}
