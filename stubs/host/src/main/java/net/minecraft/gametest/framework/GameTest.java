// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTest: marks a static method taking a
// GameTestHelper as one game test, with its structure template, time limit, batch and set-up delay.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** Structure template name; empty means the method name in lower case. */
    String template() default "";

    /** Ticks the test may run (after its set-up) before it fails as timed out. */
    int timeoutTicks() default 100;

    /** Tests of one batch run together; batches run one after another. */
    String batch() default "defaultBatch";

    /** Ticks to wait after the region is prepared before the test method is called. */
    long setupTicks() default 0L;

    /** A failing test that is not required is reported but does not count as a failure. */
    boolean required() default true;
}
