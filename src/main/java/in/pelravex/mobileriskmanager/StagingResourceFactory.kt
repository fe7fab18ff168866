package `in`.pelravex.mobileriskmanager

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.HttpMethod
import com.facebook.GraphRequest
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

object StagingResourceFactory {
    /**
     * Create a request for performing the POST task of staging the image specified by the provided file.
     *
     * @param accessToken  the access token to use, or null
     * @param imageFile the file pointing to the image to be staged
     * @param callback  a callback that will be called when the request is completed to handle success or error conditions
     * @return the newly created request
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createRequestForFile(
        accessToken: AccessToken?,
        imageFile: File?,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        // ParcelFileDescriptor.open throws FileNotFoundException when the file can't be opened,
        // which is why the method declares it.
        val fileDescriptor =
            ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.MODE_READ_ONLY)
        // The MIME type is always sent as "image/png", whatever the file actually holds.
        val resource = GraphRequest.ParcelableResourceWithMimeType(fileDescriptor, "image/png")
        val parameters = Bundle(1)
        parameters.putParcelable("file", resource)
        return GraphRequest(
            accessToken,
            "me/staging_resources",
            parameters,
            HttpMethod.POST,
            callback
        )
    }

    /**
     * Create a request for performing the POST task of staging the image specified by the provided image URI.
     *
     * @param accessToken  the access token to use, or null
     * @param imageUri the URI of the image to be staged
     * @param callback  a callback that will be called when the request is completed to handle success or error conditions
     * @return the newly created request
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createRequestForUri(
        accessToken: AccessToken?,
        imageUri: Uri,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        val uriPath = imageUri.path
        // A file Uri without a path skips this branch and is checked as a content Uri next.
        return if (Utility.isFileUri(imageUri) && uriPath != null) {
            createRequestForFile(accessToken, File(uriPath), callback)
        } else if (Utility.isContentUri(imageUri)) {
            // The content Uri is wrapped as is and not opened here, so this branch raises no
            // FileNotFoundException.
            val resource = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
            val parameters = Bundle(1)
            parameters.putParcelable("file", resource)
            GraphRequest(
                accessToken,
                "me/staging_resources",
                parameters,
                HttpMethod.POST,
                callback
            )
        } else {
            // Any other scheme is rejected before a request is built.
            throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }
    }
}
