// ./effectsc myio examples/myio.scala
import scala.annotation.effects._

object Console {
  def readM(): Int = 42

  // passes: println(String) is @output[String]
  def greet(): Unit @output[String] = println("hello")
  // error: effect mismatch, found @input[Int], required @output[Any]
  def readNumber(): Int @output[Any] = readM()
  // passes: echo has no annotation, and its inferred effect is @output[String] @input[Int]
  def run(): Unit @input[Any] @output[Any] = echo()
  def echo() = println(readM().toString)
}
