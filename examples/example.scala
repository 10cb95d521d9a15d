// ./effectsc example examples/example.scala
import scala.annotation.effects._

package foo.bar {
  object Store { def write[T](x: T): Unit = () }
}

package app {
  object Cells {
    def get(): Int @reade = 1

    // passes: a write[T] call on a foo.bar path is @writee[T] @reade
    def save(): Unit @writee[String] @reade = foo.bar.Store.write[String]("x")
    // error: effect mismatch, found @writee[(Int)] @reade, required @reade
    def saveInt(): Unit @reade = foo.bar.Store.write[Int](get())
    // passes: both has no annotation, and its inferred effect is @reade
    def sum(): Int @reade = both() + 1
    def both() = get() + get()
  }
}
