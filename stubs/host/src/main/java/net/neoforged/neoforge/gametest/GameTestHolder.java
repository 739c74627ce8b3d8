// Stand-in for NeoForge's net.neoforged.neoforge.gametest.GameTestHolder: marks a class whose static @GameTest
// methods the host's GameTestRunner collects; value is the namespace (mod id) the tests and templates belong to.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    /** Namespace of the tests; empty means the mod id of the mod file the class was found in. */
    String value() default "";
}
