/*
 * Serializable record of counts split by gender and by age, each with an unknown count.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Demographics(
    val female: Long,
    val male: Long,
    val genderUnknown: Long,
    val age: List<Long>,
    val ageUnknown: Long,
)
