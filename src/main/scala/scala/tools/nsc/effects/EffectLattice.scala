package scala.tools.nsc
package effects

/**
 * The lattice of one effect domain: its effects, their order and their join.
 */
abstract class EffectLattice {
  val global: Global

  /**
   * Base of each lattice's effect. An effect marked unknown means "at least this, and something
   * that could not be seen".
   */
  trait WithUnknownEffect {
    def unknown: Boolean = false
  }

  type Effect <: WithUnknownEffect

  def bottom: Effect
  def unknown: Effect
  def default: Effect
  def lte(a: Effect, b: Effect): Boolean
  def join(a: Effect, b: Effect): Effect

  /**
   * An unknown bound admits any effect.
   */
  def lteUnknown(a: Effect, b: Effect): Boolean = b.unknown
  def joinUnknown(a: Effect, b: Effect): Boolean = a.unknown || b.unknown
  def meetUnknown(a: Effect, b: Effect): Boolean = a.unknown && b.unknown
  def diffUnknown(a: Effect, b: Effect): Boolean = a.unknown && !b.unknown

  implicit class EffectOps(a: Effect) {
    def <=(b: Effect): Boolean = lte(a, b)
    def u(b: Effect): Effect = join(a, b)
  }
}
