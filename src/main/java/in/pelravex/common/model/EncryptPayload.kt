package `in`.pelravex.common.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.Expose

/**
 * {@hide}
 *
 * cipher text as serialized object
 */
@Keep
data class EncryptPayload(
    @SerializedName("padding_length") @Expose val length: String?,
    @SerializedName("ciphertext") @Expose val ciphertext: String,
    @SerializedName("iv") @Expose val iv: String
)
