// Stand-in for the player animation library's IAnimation: a layer that can sit in an AnimationStack.
package dev.kosmx.playerAnim.api.layered;

/**
 * Empty, unlike the library's.
 */
public interface IAnimation {
}
