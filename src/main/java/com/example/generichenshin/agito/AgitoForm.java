package com.example.generichenshin.agito;

/**
 * The Agito form a henshin runs in, read from the belt's current form id by
 * {@link AgitoHenshinController}. {@code NONE} means the worn belt is not an Agito belt.
 *
 * <p>Ground, Flame, Storm and Trinity use the rider's configured timing; Shining, Burning and
 * Another get their own, longer henshin animation.
 */
public enum AgitoForm {
    /**
     * Not a form to run in. It stands for a belt that is not an Agito belt.
     */
    NONE,
    GROUND,
    FLAME,
    STORM,
    TRINITY,
    SHINING,
    BURNING,
    ANOTHER
}
