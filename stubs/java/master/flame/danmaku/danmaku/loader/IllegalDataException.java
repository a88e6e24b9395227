/*
 * Stand-in for DanmakuFlameMaster (not available): danmaku data that could not be loaded.
 */
package master.flame.danmaku.danmaku.loader;

public class IllegalDataException extends Exception {
    public IllegalDataException(Throwable cause) {
        super(cause);
    }
}
