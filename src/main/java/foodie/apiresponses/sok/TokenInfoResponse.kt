/*
 * Holds the decoded JSON body of a token-info lookup, which Gson fills by matching each property's
 * SerializedName key; the class has no behaviour of its own beyond the equals, hashCode, toString
 * and copy that a data class generates.
 */
package foodie.apiresponses.sok

import com.google.gson.annotations.SerializedName

/**
 * Gson builds instances reflectively without calling this constructor, so a key missing from the
 * JSON leaves its non-null property null; list properties expect JSON arrays, the dotted and
 * hyphenated keys match only through SerializedName, and exp, iat and auth_time must fit a 32-bit
 * Int.
 */
data class TokenInfoResponse(
    @SerializedName("sub")
    val sub: String,
    @SerializedName("iss")
    val iss: String,
    @SerializedName("aud")
    val aud: List<String>,
    @SerializedName("exp")
    val exp: Int,
    @SerializedName("iat")
    val iat: Int,
    @SerializedName("auth_time")
    val authTime: Int,
    @SerializedName("acr")
    val acr: String,
    @SerializedName("amr")
    val amr: List<String>,
    @SerializedName("azp")
    val azp: String,
    @SerializedName("session_index")
    val sessionIndex: String,
    @SerializedName("stunnus.AUTHLEVEL")
    val stunnusAUTHLEVEL: List<String>,
    @SerializedName("stunnus.SALATTU_BOA-ID")
    val stunnusSALATTUBOAID: List<String>,
    @SerializedName("stunnus.KAYTTAJATUNNUS")
    val stunnusKAYTTAJATUNNUS: List<String>,
    @SerializedName("stunnus.TUNNISTUSVAHVUUS")
    val stunnusTUNNISTUSVAHVUUS: List<String>,
    @SerializedName("stunnus.BOA-ID")
    val stunnusBOAID: List<String>,
    @SerializedName("stunnus.SSOSESSIONID")
    val stunnusSSOSESSIONID: List<String>,
    @SerializedName("stunnus.REKVAHVUUS")
    val stunnusREKVAHVUUS: List<String>,
    @SerializedName("stunnus.LAHDE")
    val stunnusLAHDE: List<String>,
    @SerializedName("spankkisso.TICKET")
    val spankkissoTICKET: List<String>,
    @SerializedName("stunnus.AUTHKEY")
    val stunnusAUTHKEY: List<String>,
    @SerializedName("tupas.nimi")
    val tupasnimi: List<String>,
    @SerializedName("tupas.hetu")
    val tupashetu: List<String>,
    @SerializedName("stunnus.VERKKOPALVELULIITOS")
    val stunnusVERKKOPALVELULIITOS: List<String>,
    @SerializedName("stunnus.NIMIMERKKI")
    val stunnusNIMIMERKKI: List<String>,
    @SerializedName("stunnus.TYYPPI")
    val stunnusTYYPPI: List<String>,
    @SerializedName("active")
    val active: Boolean,
    @SerializedName("scope")
    val scope: String,
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("token_type")
    val tokenType: String
)
