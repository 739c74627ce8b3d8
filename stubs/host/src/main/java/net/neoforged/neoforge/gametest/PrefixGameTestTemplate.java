// Stand-in for NeoForge's net.neoforged.neoforge.gametest.PrefixGameTestTemplate: whether a test's template name
// gets the lower-cased class name in front ("<ns>:<class>.<template>") or not ("<ns>:<template>").
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PrefixGameTestTemplate {
    boolean value() default true;
}
