/*
 * Lists the kinds of weather condition. Each kind carries a @SerialName, so kotlinx.serialization
 * reads and writes it as a lowercase hyphenated string rather than as its Kotlin name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DataWeatherCondition {
    @SerialName("clear")
    Clear,

    @SerialName("mostly-clear")
    MostlyClear,

    @SerialName("partly-cloudy")
    PartlyCloudy,

    @SerialName("cloudy")
    Cloudy,

    @SerialName("fog")
    Fog,

    @SerialName("drizzle")
    Drizzle,

    @SerialName("freezing-drizzle")
    FreezingDrizzle,

    @SerialName("rain")
    Rain,

    @SerialName("freezing-rain")
    FreezingRain,

    @SerialName("snow")
    Snow,

    @SerialName("snow-grains")
    SnowGrains,

    @SerialName("showers")
    Showers,

    @SerialName("snow-showers")
    SnowShowers,

    @SerialName("thunderstorm")
    Thunderstorm,

    @SerialName("hail-thunderstorm")
    HailThunderstorm,

    /**
     * Unknown has its own serial name, like the other entries; nothing here maps unmatched strings
     * to it.
     */
    @SerialName("unknown")
    Unknown,
}
