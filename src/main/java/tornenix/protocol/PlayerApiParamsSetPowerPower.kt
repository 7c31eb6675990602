/*
 * Two power states, which serialize as the lowercase strings given by SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiParamsSetPowerPower {

  @SerialName("on")
  On,

  @SerialName("standby")
  Standby,
  ;

}
