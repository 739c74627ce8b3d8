// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException: the exception a failed
// assertion (or GameTestHelper.fail) throws; the runner turns it into the test's failure message.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
