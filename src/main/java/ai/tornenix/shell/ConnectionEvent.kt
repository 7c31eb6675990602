/*
 * Connection edges are singleton objects, so a when over them needs no else branch.
 */
package ai.tornenix.shell

/** Connection edges the shell reports. */
public sealed interface ConnectionEvent {
  public data object Connected : ConnectionEvent

  public data object Reconnected : ConnectionEvent

  public data object Disconnected : ConnectionEvent

  public data object Refused : ConnectionEvent

  public data object Closed : ConnectionEvent
}
