// Stand-in for FML's ModContainer: a loaded mod (only passed around here, e.g. to IConfigScreenFactory).
package net.neoforged.fml;

public abstract class ModContainer {
}
