/* Stand-in for the Kyoto Cabinet Java binding (lastcommons-kyoto), whose native library no registry serves. */
package fm.last.commons.kyoto;

public enum Synchronization {
    PHYSICAL
}
