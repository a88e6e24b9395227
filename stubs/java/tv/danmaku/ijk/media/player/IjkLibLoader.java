/*
 * Stand-in for ijkplayer (not available): how the player's native libraries get loaded (the
 * stand-in has none to load).
 */
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
