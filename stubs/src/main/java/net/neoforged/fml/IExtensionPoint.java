// Stand-in for FML's IExtensionPoint: marker for the extensions registered through ModLoadingContext.
package net.neoforged.fml;

public interface IExtensionPoint {
}
