/*
 * Builds a component entry that wraps a new anonymous MarkerComponent, registered under the
 * MarkerComponent type.
 */
package providers;

import components.ComponentEntry;

public abstract class ModuleProvider {
    public static ComponentEntry create() {
        return ComponentEntry.ofInstance(new MarkerComponent() {}, MarkerComponent.class);
    }
}
