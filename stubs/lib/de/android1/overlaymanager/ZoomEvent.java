// Stand-in for the overlay manager library (de.android1.overlaymanager), which no registry serves:
// only the members the app calls, written from its calls.
package de.android1.overlaymanager;

public class ZoomEvent {
}
