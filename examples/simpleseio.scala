// ./effectsc simpleseio examples/simpleseio.scala
import scala.annotation.effects._

object Console {
  def fakePrint(s: String): Unit = ()
  def readM(): Int = 42

  // passes: fakePrint(String) is output
  def greet(): Unit @simpleSEOutput = fakePrint("hello")
  // error: effect mismatch, found @simpleSEInput, required @simpleSESubinput
  def readNumber(): Int @simpleSESubinput = readM()
  // passes: echo has no annotation, and its inferred effect is @simpleSEOutput @simpleSEInput
  def run(): Unit @simpleSEInput @simpleSEOutput = echo()
  def echo() = fakePrint(readM().toString)
}
