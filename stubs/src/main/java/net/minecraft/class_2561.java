// Stand-in for the game's text (class_2561); the real game replaces it.
package net.minecraft;

public record class_2561(String getString) {
}
