// Stand-in for the game's local player (class_746): its name and UUID; the real game replaces it.
package net.minecraft;

import java.util.UUID;

public record class_746(class_2561 method_5477, UUID method_5667) {
}
