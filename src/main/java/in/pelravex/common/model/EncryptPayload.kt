package `in`.pelravex.common.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as fo0
import com.google.gson.annotations.Expose as qA

/**
 * {@hide}
 *
 * cipher text as serialized object
 */
@Keep
data class EncryptPayload(
    @fo0("padding_length") @qA val length: String?,
    @fo0("ciphertext") @qA val ciphertext: String,
    @fo0("iv") @qA val iv: String
)
