package scala.annotation.effects

import scala.annotation.StaticAnnotation

// Effect annotations, written on a method's result type: def f(): Int @simpleTPInput[Int].
// The $ classes chain a list of types into one type argument: $writee[A, $writee[B, C]].

/** The effect holds something more that could not be seen. */
class unknown extends StaticAnnotation

// example
class reade extends StaticAnnotation
class emptyRefe extends StaticAnnotation
class sub extends StaticAnnotation
class writee[T] extends StaticAnnotation
class test[T] extends StaticAnnotation
class subwritee[T] extends StaticAnnotation
class alloce[A, B] extends StaticAnnotation
trait $writee[A, B]
trait $alloce1[A, B]
trait $alloce2[A, B]
trait $test[A, B]
trait $subwritee[A, B]

// myio
class myNoIo extends StaticAnnotation
class myIo[T] extends StaticAnnotation
class input[T] extends StaticAnnotation
class output[T] extends StaticAnnotation
class mySmallest[A, B] extends StaticAnnotation
class mySub[A, B, C] extends StaticAnnotation
trait $myIo[A, B]
trait $mySub1[A, B]
trait $mySub2[A, B]
trait $mySub3[A, B]
trait $mySmallest1[A, B]
trait $mySmallest2[A, B]
trait $input[A, B]
trait $output[A, B]

// simpleseio
class simpleSENoIO extends StaticAnnotation
class simpleSEOutput extends StaticAnnotation
class simpleSEInput extends StaticAnnotation
class simpleSESubinput extends StaticAnnotation

// simpletpio
class simpleTPNoIO extends StaticAnnotation
class simpleTPOutput extends StaticAnnotation
class simpleTPInput[T] extends StaticAnnotation
class simpleTPSubinput[T] extends StaticAnnotation
trait $simpleTPInput[A, B]
trait $simpleTPSubinput[A, B]
