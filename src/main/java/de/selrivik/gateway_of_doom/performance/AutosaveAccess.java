/*
 * Gives access to the IncrementalPlayerAutosave held by the implementing object.
 */
package de.selrivik.gateway_of_doom.performance;

public interface AutosaveAccess {
    IncrementalPlayerAutosave gateway$autosave();
}
