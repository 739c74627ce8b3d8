// Stand-in for Minecraft's net.minecraft.gametest.framework.TestFunction: one discovered game test - its name,
// batch, resolved template id, limits and the static method the runner calls with a GameTestHelper.
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;

public record TestFunction(String name, String batch, String template, int timeoutTicks, long setupTicks,
        boolean required, Method method) {
}
