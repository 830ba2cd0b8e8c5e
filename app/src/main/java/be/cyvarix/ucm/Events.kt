/*
 * Groups event marker classes; LightModehangedEvent carries no data.
 */
package be.cyvarix.ucm

class Events {
  class LightModehangedEvent
}
