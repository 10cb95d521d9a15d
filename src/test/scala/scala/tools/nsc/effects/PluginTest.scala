/*
 * Compiles whole sources through Compile with the plug-in and compares the errors, keyed by the
 * method named on their line, with what each case expects. A method that is absent from the map
 * compiled without error. The cases cover the domain option, effects carried to a later
 * compilation through class files, cycles of inferred methods, and each domain's own rules.
 */
package scala.tools.nsc
package effects

import java.nio.file.Files
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import Compile.mismatch

class PluginTest {
  @Test def unknownOrMissingDomainIsAnErrorAndNothingRuns(): Unit = {
    // f breaks its annotation, yet only the option error comes back, so no effect mismatch is
    // reported once init fails; the error's line holds no def, hence the empty key.
    val source = "import scala.annotation.effects._\nobject A { def f(): Int @simpleTPNoIO = A.g(); def g(): Int @simpleTPOutput = 1 }"
    def error(name: String) = Map("" ->
      s"effects: -P:effects:domain:NAME needs NAME to be one of example, myio, simpleseio, simpletpio, not '$name'")
    assertEquals(error("nope"), Compile("-P:effects:domain:nope")(source))
    // Without the option, domainName stays empty, which the message shows as ''.
    assertEquals(error(""), Compile()(source))
  }

  @Test def effectsArePublishedToOtherCompilations(): Unit = {
    val lib = Files.createTempDirectory("lib").toString
    // inferred carries no annotation, so the phase infers @simpleTPInput[Int] for it and writes
    // that onto its result type, which the class file in lib keeps.
    assertEquals(Map(), Compile("-P:effects:domain:simpletpio", "-d", lib)("""
      package lib
      object Lib {
        def in(): Int @scala.annotation.effects.simpleTPInput[Int] = 1
        def inferred() = in() + 1
      }"""))
    // Here Lib comes from the classpath, so latentEffect reads the written annotation through
    // annotatedEffect: ok passes and bad fails.
    assertEquals(Map("bad" -> mismatch("@simpleTPInput[Int]", "@simpleTPNoIO")),
      Compile("-P:effects:domain:simpletpio", "-cp", lib)("""
      import scala.annotation.effects._
      object Client {
        def ok(): Int @simpleTPInput[Int] = lib.Lib.inferred()
        def bad(): Int @simpleTPNoIO = lib.Lib.inferred()
      }"""))
  }

  /**
   * self checks count, whose recursive call arrives while count is still being inferred and so
   * gets unknown; the found effect is in()'s input with the unknown mark, shown as +?. ok passes
   * despite that mark, so a mark on the found side alone does not fail the check.
   */
  @Test def recursionGivesUnknownAndEnds(): Unit = {
    // mutual starts the inference of ping, ping starts pong, and pong's call back to ping gets
    // unknown; ping then adds out's written output to pong's input.
    assertEquals(Map(
      "self" -> mismatch("@simpleTPInput[Int]+?", "@simpleTPNoIO"),
      "mutual" -> mismatch("@simpleTPOutput @simpleTPInput[Int]+?", "@simpleTPNoIO")),
      Compile("-P:effects:domain:simpletpio")("""
      import scala.annotation.effects._
      object R {
        def self(): Int @simpleTPNoIO = count(3)
        def mutual(): Int @simpleTPNoIO = ping(3)
        def ok(): Int @simpleTPInput[Int] = count(3)
        def in(): Int @simpleTPInput[Int] = 1
        def out(): Unit @simpleTPOutput = ()
        def count(n: Int): Int = if (n > 0) count(n - 1) else in()
        def ping(n: Int): Int = { out(); pong(n) }
        def pong(n: Int): Int = if (n > 0) ping(n - 1) else in()
      }"""))
  }

  /**
   * walloc with foo.bar.derived as its first type argument yields alloce and test on that type,
   * while noAlloc, with String, passes.
   */
  @Test def exampleDomain(): Unit = {
    // refused and callerRefused fail alike, so inferred gets reade from reads. The write call on a
    // foo.bar path yields writee of its type argument plus reade; the printError call inside its
    // argument adds nothing to that, while print, given an IOException, yields
    // test[(java.io.IOException)].
    assertEquals(Map(
      "refused" -> mismatch("@reade", "@writee[(String)]"),
      "callerRefused" -> mismatch("@reade", "@writee[(String)]"),
      "write" -> mismatch("@writee[(String)] @reade", "@reade"),
      "alloc" -> mismatch("@alloce[(foo.bar.derived),(B)] @test[(foo.bar.derived)]", "@reade"),
      "print" -> mismatch("@test[(java.io.IOException)]", "@reade")),
      Compile("-P:effects:domain:example")("""
      import scala.annotation.effects._
      package foo.bar {
        class base; class derived extends base
        object Store { def write[T](x: T): Unit = (); def walloc[A, B](x: B): Unit = () }
      }
      package myscala { object Out { def printError(e: java.io.IOException): Unit = () } }
      package app {
        object Rules {
          def reads(): Int @reade = 1
          def passes(): Int @reade @writee[String] = reads()
          def refused(): Int @writee[String] = reads()
          def caller(): Int @reade = inferred()
          def callerRefused(): Int @writee[String] = inferred()
          def inferred() = reads() + 1
          def write(): Unit @reade = foo.bar.Store.write[String]({ myscala.Out.printError(null); "x" })
          def alloc(): Unit @reade = foo.bar.Store.walloc[foo.bar.derived, Int](1)
          def noAlloc(): Unit @reade = foo.bar.Store.walloc[String, Int](1)
          def print(): Unit @reade = myscala.Out.printError(new java.io.IOException)
        }
      }"""))
  }

  @Test def myIODomain(): Unit = {
    // Of the views.html objects only bar is reported, and the controllers call passes; the two
    // scala.slick calls give output[Any] input[Any] and input[String]. Neither Rules.Action nor
    // action appears in the map, though both print.
    assertEquals(Map(
      "refused" -> mismatch("@output[String]", "@myNoIo"),
      "callerRefused" -> mismatch("@input[Int]", "@myNoIo"),
      "model" -> mismatch("@output[String] @input[Int]", "@myNoIo"),
      "notAView" -> mismatch("@output[String]", "@myNoIo"),
      "backend" -> mismatch("@output[Any] @input[Any]", "@myNoIo"),
      "slickInsert" -> mismatch("@input[String]", "@myNoIo")),
      Compile("-P:effects:domain:myio")("""
      import scala.annotation.effects._
      package models { object Users { def insert[T](x: Int): Unit = println("insert"); def find(): Int = app.Rules.readM() } }
      package views.html {
        object dummy { def apply(): Unit = println("page") }
        object foo { def apply[T](x: T): Unit = println("page") }
        object bar { def apply(): Unit = println("page") }
      }
      package controllers { object EffectController { def index(): Unit = println("index") } }
      package scala.slick.backend { object Session { def run(): Int = 1 } }
      package scala.slick.lifted { object Table { def insert(x: Any): Unit = () } }
      package app {
        object Ctl { def Action(body: => Unit): Unit = body }
        object Rules {
          def readM(): Int = 1
          def passes(): Int @output[String] @input[Int] = { println("hi"); readM() }
          def refused(): Unit @myNoIo = println("hi")
          def caller(): Int @input[Int] = inferred()
          def callerRefused(): Int @myNoIo = inferred()
          def inferred() = readM() + 1
          def model(): Unit @myNoIo = models.Users.insert[String](1)
          def otherModel(): Int @myNoIo = models.Users.find()
          def Action(): Unit @myNoIo = println("x")
          def pages(): Unit @myNoIo = { views.html.dummy(); views.html.foo(1); controllers.EffectController.index() }
          def notAView(): Unit @myNoIo = views.html.bar()
          def backend(): Int @myNoIo = scala.slick.backend.Session.run()
          def slickInsert(): Unit @myNoIo = scala.slick.lifted.Table.insert("x")
          def action(): Unit @myNoIo = Ctl.Action(println("x"))
        }
      }"""))
  }

  /**
   * callerRefused shows inferred getting simpleSEInput, which is not below simpleSESubinput;
   * predefRead gets input from myscala.Predef.readName, while view passes though dummy calls
   * fakePrint.
   */
  @Test def simpleSEDomain(): Unit = {
    assertEquals(Map(
      "refused" -> mismatch("@simpleSEOutput", "@simpleSENoIO"),
      "callerRefused" -> mismatch("@simpleSEInput", "@simpleSESubinput"),
      "predefRead" -> mismatch("@simpleSEInput", "@simpleSENoIO")),
      Compile("-P:effects:domain:simpleseio")("""
      import scala.annotation.effects._
      package myscala { object Predef { def readName(): String = "n" } }
      package views.html { object dummy { def apply(): Unit = app.Rules.fakePrint("page") } }
      package app {
        object Rules {
          def fakePrint(s: String): Unit = ()
          def readM(): Int = 1
          def passes(): Int @simpleSEOutput @simpleSEInput = { fakePrint("hi"); readM() }
          def refused(): Unit @simpleSENoIO = fakePrint("hi")
          def caller(): Int @simpleSEInput = inferred()
          def callerRefused(): Int @simpleSESubinput = inferred()
          def inferred() = readM() + 1
          def predefRead(): String @simpleSENoIO = myscala.Predef.readName()
          def view(): Unit @simpleSENoIO = views.html.dummy()
        }
      }"""))
  }

  @Test def simpleTPDomain(): Unit = {
    assertEquals(Map(
      "refused" -> mismatch("@simpleTPOutput", "@simpleTPNoIO"),
      "callerRefused" -> mismatch("@simpleTPInput[Int]", "@simpleTPInput[String]"),
      "predefRead" -> mismatch("@simpleTPInput[String]", "@simpleTPNoIO")),
      Compile("-P:effects:domain:simpletpio")("""
      import scala.annotation.effects._
      package myscala { object Predef { def readName(): String = "n" } }
      package views.html { object foo { def apply[T](x: T): Unit = app.Rules.fakePrint("page") } }
      package app {
        object Rules {
          def fakePrint(s: String): Unit = ()
          def readM(): Int = 1
          def passes(): Int @simpleTPOutput @simpleTPInput[AnyVal] = { fakePrint("hi"); readM() }
          def refused(): Unit @simpleTPNoIO = fakePrint("hi")
          def caller(): Int @simpleTPInput[Int] = inferred()
          def callerRefused(): Int @simpleTPInput[String] = inferred()
          def inferred() = readM() + 1
          def predefRead(): String @simpleTPNoIO = myscala.Predef.readName()
          def view(): Unit @simpleTPNoIO = views.html.foo(1)
        }
      }"""))
  }
}
