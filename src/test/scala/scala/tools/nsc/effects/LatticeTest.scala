/*
 * Checks each domain's lattice on effects parsed from annotations built by Domains.annot: the
 * order through <=, join, meet, diff, top and bottom, and how the unknown mark spreads. The last
 * test checks that toAnnotation followed by annotatedEffect prints an effect back unchanged. All
 * four domains share the one compiler in Domains, so their annotation classes resolve from the
 * classpath.
 */
package scala.tools.nsc
package effects

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import Domains._
import Domains.global._
import definitions._

class LatticeTest {
  @Test def exampleLattice(): Unit = {
    import exampleDomain._, exampleDomain.lattice._
    // default comes back only when no annotation belongs to the domain; the annotations carry type
    // arguments but no values.
    def eff(annots: AnnotationInfo*) = parseAnnotationInfos(annots.toList, default)
    val reade = eff(annot(readeClass))
    val wString = eff(annot(writeeClass, StringTpe))
    val wObject = eff(annot(writeeClass, ObjectTpe))
    assertTrue(wString <= wObject)
    assertFalse(wObject <= wString)
    assertFalse(reade <= wObject)
    assertTrue(eff(annot(subwriteeClass, StringTpe)) <= wObject)
    // alloce compares its first argument covariantly and its second contravariantly: (String, Any)
    // <= (Object, String) holds, while on the next line (String, String) <= (Object, Any) fails on
    // the second argument.
    assertTrue(eff(annot(alloceClass, StringTpe, AnyTpe)) <= eff(annot(alloceClass, ObjectTpe, StringTpe)))
    assertFalse(eff(annot(alloceClass, StringTpe, StringTpe)) <= eff(annot(alloceClass, ObjectTpe, AnyTpe)))
    assertTrue(eff(annot(emptyRefeClass)) <= bottom)
    assertTrue(join(reade, wString) <= top)
    assertFalse(top <= join(reade, wObject))
    // Joining two writee effects keeps the wider type, Object, rather than listing both.
    assertEquals("@writee[(Object)]", join(wString, wObject).toString)
    assertEquals("@reade @writee[(String)]", join(reade, wString).toString)
    assertEquals("@writee[(String)]", meet(join(reade, wObject), wString).toString)
    // diff drops the writee[String] part, which writee[Object] covers, and keeps reade.
    assertEquals("@reade", diff(join(reade, wString), wObject).toString)
    // unknown lies above top; join keeps the unknown mark of either side, while meet keeps it only
    // when both sides have it.
    assertTrue(top <= unknown)
    assertTrue(join(reade, unknown).unknown)
    assertFalse(meet(reade, unknown).unknown)
  }

  @Test def exampleLatticeSlips(): Unit = {
    import exampleDomain._, exampleDomain.lattice._
    def eff(annots: AnnotationInfo*) = parseAnnotationInfos(annots.toList, default)
    val sub = eff(annot(subClass))
    assertTrue(sub <= sub)
    // sub lies below reade, and on the lines after, test[T] compares its type covariantly.
    assertTrue(sub <= eff(annot(readeClass)))
    assertEquals("@sub", join(sub, sub).toString)
    val ioException = eff(annot(testClass, classType("java.io.IOException")))
    val throwable = eff(annot(testClass, ThrowableTpe))
    assertTrue(ioException <= top)
    assertTrue(ioException <= throwable)
    assertFalse(throwable <= ioException)
    // diff keeps the left side's unknown mark when the right side has none.
    assertTrue(diff(join(sub, unknown), bottom).unknown)
    assertEquals("@emptyRefe", bottom.toString)
  }

  @Test def myIOLattice(): Unit = {
    import myIODomain._, myIODomain.lattice._
    def eff(annots: AnnotationInfo*) = parseAnnotationInfos(annots.toList, default)
    val inString = eff(annot(inputClass, StringTpe))
    val inAny = eff(annot(inputClass, AnyTpe))
    val outString = eff(annot(outputClass, StringTpe))
    assertTrue(inString <= inAny)
    assertFalse(inAny <= inString)
    assertFalse(inString <= eff(annot(outputClass, AnyTpe)))
    // mySub is covariant in its first argument and contravariant in the other two, so (String,
    // Any, Any) sits below (Any, String, String).
    assertTrue(eff(annot(mySubClass, StringTpe, AnyTpe, AnyTpe)) <= eff(annot(mySubClass, AnyTpe, StringTpe, StringTpe)))
    assertFalse(eff(annot(mySubClass, AnyTpe, StringTpe, StringTpe)) <= eff(annot(mySubClass, StringTpe, AnyTpe, AnyTpe)))
    assertTrue(eff(annot(mySubClass, IntTpe, StringTpe, IntTpe)) <= eff(annot(myIoClass, AnyTpe)))
    assertTrue(eff(annot(mySmallestClass, IntTpe, StringTpe)) <= eff(annot(mySmallestClass, AnyTpe, AnyTpe)))
    // mySmallest fails here on its first argument alone: Any is not below Int.
    assertFalse(eff(annot(mySmallestClass, AnyTpe, StringTpe)) <= eff(annot(mySmallestClass, IntTpe, AnyTpe)))
    assertTrue(eff(annot(myNoIoClass)) <= bottom)
    assertTrue(join(inAny, outString) <= top)
    assertFalse(top <= inAny)
    assertEquals("@input[Any]", join(inString, inAny).toString)
    assertEquals("@input[String] @output[String]", join(inString, outString).toString)
    assertEquals("@input[String]", meet(inAny, join(inString, outString)).toString)
    assertEquals("@output[String]", diff(join(inString, outString), inAny).toString)
    assertTrue(inAny <= unknown)
    assertTrue(diff(join(unknown, inAny), bottom).unknown)
    // With unknown on both sides, diff clears the mark.
    assertFalse(diff(unknown, unknown).unknown)
  }

  @Test def simpleSELattice(): Unit = {
    import simpleSEDomain._, simpleSEDomain.lattice._
    // The simpleseio annotations take no type arguments, so eff needs only the class.
    def eff(cls: Symbol) = parseAnnotationInfos(List(annot(cls)), default)
    val in = eff(simpleSEInputClass)
    val sub = eff(simpleSESubinputClass)
    val out = eff(simpleSEOutputClass)
    assertTrue(sub <= in)
    assertFalse(in <= sub)
    assertFalse(out <= in)
    assertTrue(eff(simpleSENoIOClass) <= bottom)
    assertTrue(join(in, out) <= top)
    assertFalse(top <= in)
    assertEquals("@simpleSEInput", join(sub, in).toString)
    assertEquals("@simpleSEInput @simpleSEOutput", join(in, out).toString)
    // The meet of input and its subinput gives the subinput.
    assertEquals("@simpleSESubinput", meet(in, sub).toString)
    assertEquals("@simpleSEOutput", diff(join(in, out), in).toString)
    assertTrue(top <= unknown)
    assertTrue(meet(unknown, join(unknown, out)).unknown)
  }

  @Test def simpleTPLattice(): Unit = {
    import simpleTPDomain._, simpleTPDomain.lattice._
    def eff(annots: AnnotationInfo*) = parseAnnotationInfos(annots.toList, default)
    val inInt = eff(annot(simpleTPInputClass, IntTpe))
    val inAny = eff(annot(simpleTPInputClass, AnyTpe))
    val subInt = eff(annot(simpleTPSubinputClass, IntTpe))
    val out = eff(annot(simpleTPOutputClass))
    assertTrue(inInt <= inAny)
    assertFalse(inAny <= inInt)
    assertTrue(subInt <= inAny)
    assertFalse(inInt <= eff(annot(simpleTPSubinputClass, AnyTpe)))
    assertTrue(eff(annot(simpleTPNoIOClass)) <= bottom)
    assertTrue(join(inAny, out) <= top)
    // Inputs of Int and String, neither below the other, stay as two entries after the join.
    assertEquals("@simpleTPInput[Int] @simpleTPInput[String]",
      join(inInt, eff(annot(simpleTPInputClass, StringTpe))).toString)
    // subInt is absorbed into inAny, and out stays beside it.
    assertEquals("@simpleTPOutput @simpleTPInput[Any]", join(out, join(subInt, inAny)).toString)
    assertEquals("@simpleTPSubinput[Int]", meet(inAny, join(subInt, out)).toString)
    assertEquals("@simpleTPOutput", diff(join(out, inInt), inAny).toString)
    assertTrue(join(inInt, unknown).unknown)
    assertTrue(diff(join(inInt, unknown), out).unknown)
  }

  @Test def annotationsComeBackEqual(): Unit = {
    val unknownAnnot = annot(exampleDomain.unknownClass)
    def roundTrip(d: EffectDomain { val global: Domains.global.type })(annots: AnnotationInfo*): String = {
      // Adding @unknown to every list marks each effect unknown, so the round trip covers the mark
      // too.
      val eff = d.annotatedEffect(annots.toList :+ unknownAnnot)
      assertEquals(eff.toString, d.annotatedEffect(d.toAnnotation(eff)).toString)
      eff.toString
    }
    val list = List(IntTpe, StringTpe, ObjectTpe, appliedType(ListClass, IntTpe))
    // Nests the list right to left in the given $ trait: for a trait B it gives B[Int, B[String,
    // B[Object, List[Int]]]].
    def chain(bar: Symbol) = list.reduceRight((a, b) => appliedType(bar, a, b))
    // The example domain prints the chained list in parentheses split by commas, while the myio
    // and simpletpio expectations below join it with bars.
    assertEquals("@writee[(Int,String,Object,List[Int])] @alloce[(Int,String,Object,List[Int]),(Nothing)]+\u00bf",
      roundTrip(exampleDomain)(annot(exampleDomain.lattice.writeeClass, chain(exampleDomain.barWriteeTrait)),
        annot(exampleDomain.lattice.alloceClass, chain(exampleDomain.barAlloce1Trait), NothingTpe)))
    assertEquals("@mySub[Int|String|Object|List[Int], Int, String]+?",
      roundTrip(myIODomain)(annot(myIODomain.lattice.mySubClass, chain(myIODomain.barMySub1Trait), IntTpe, StringTpe)))
    assertEquals("@simpleSEOutput @simpleSEInput+?",
      roundTrip(simpleSEDomain)(annot(simpleSEDomain.lattice.simpleSEOutputClass), annot(simpleSEDomain.lattice.simpleSEInputClass)))
    assertEquals("@simpleTPSubinput[Int|String|Object|List[Int]]+?",
      roundTrip(simpleTPDomain)(annot(simpleTPDomain.lattice.simpleTPSubinputClass, chain(simpleTPDomain.barSimpleTPSubinputTrait))))
  }
}
