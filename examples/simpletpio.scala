// ./effectsc simpletpio examples/simpletpio.scala
import scala.annotation.effects._

object Console {
  def fakePrint(s: String): Unit = ()
  def readM(): Int = 42

  // passes: readM reads an Int
  def readNumber(): Int @simpleTPInput[Int] = readM()
  // error: effect mismatch, found @simpleTPOutput, required @simpleTPNoIO
  def quiet(): Unit @simpleTPNoIO = fakePrint("hello")
  // passes: twice has no annotation, and its inferred effect is @simpleTPInput[Int]
  def sum(): Int @simpleTPInput[AnyVal] = twice() + 1
  def twice() = readM() * 2
}
