/*
 * Holds the filter groups Gson reads, alongside a crc Long.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class SearchFilters(@field:SerializedName("crc") val crc: Long,
                          @field:SerializedName("groups") val groups: List<Group>)
