package in.pelravex.mobileriskmanager.common.annotations;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation type for the different reasons for error
 */

@Keep
@Retention(RetentionPolicy.SOURCE)
public @interface PelraVexErrorCode {

    /**
     * Compile-time int constants that callers inline, so changing a value means recompiling them;
     * the codes are not contiguous.
     */
    int QUOTA_LIMIT_EXCEEDED = 7670;

    int AUTHENTICATE_FAILED = 7671;

    int AUTHENTICATE_API_FAILED = 7672;

    int AUTHORIZATION_API_FAILED = 7673;

    int NO_ACTIVE_NETWORK = 7678;

    int NETWORK_TIME_OUT = 7679;

    int NETWORK_RESPONSE_NULL = 7681;

    int USER_TOKENS_NULL = 7682;

    int ACCESS_TOKEN_NULL = 7683;

    int REFRESH_TOKEN_NULL = 7684;

    int AUTHENTICATE_NOT_FOUND = 7685;

    int USER_DEVICE_NULL = 7686;
}
