package in.pelravex.mobileriskmanager.common.network;

import android.os.AsyncTask;
import android.os.SystemClock;

import in.pelravex.common.constants.ServerStatus;
import in.pelravex.common.create.model.request.FcmRequest;
import in.pelravex.common.model.request.BatchRequest;
import in.pelravex.common.model.response.StatusMessageResponse;
import in.pelravex.common.network.BaseResponseCallback;
import in.pelravex.common.utils.CommonUtil;
import in.pelravex.logger.Logger;
import in.pelravex.mobileriskmanager.devicedata.model.request.DeviceInfo;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton that sends device info, FCM tokens and batches, and retries 429 and 5xx responses on a
 * background thread.
 */
public final class ApiHelper {

    private static final String logTag = ApiHelper.class.getSimpleName();
    private final Logger logger = Logger.getLogger(logTag);
    private static volatile ApiHelper instance;
    /**
     * Retry counters keyed by request name. All requests with the same name share one entry, which
     * a successful response resets.
     */
    private static volatile Map requestCounts;

    private ApiHelper() {
    }

    /**
     * Static method for initialization of the singleton ApiHelper instance
     * @return the initialized singleton instance of the class
     */
    public static ApiHelper getInstance() {
        // The instance is volatile, so this unlocked check returns an object that is already fully
        // built; the lock only covers first creation.
        if (instance != null) {
            return instance;
        }

        synchronized (ApiHelper.class) {
            if (instance == null) {
                requestCounts = new HashMap();
                instance = new ApiHelper();
            }

            return instance;
        }
    }

    /**
     * Method for processing of the network response
     * @param requestName Name of the request
     * @param request Request payload
     * @param response Response data
     * @param callback Response callback
     */
    private void processResponse(String requestName, Object request, Response response, BaseResponseCallback callback) {
        processTaggedResponse(null, requestName, request, response, callback);
    }

    /**
     * Method for processing the network response of a tagged request
     * @param tag Unique tag
     * @param requestName Name of the request
     * @param request Request payload
     * @param response Response data
     * @param callback Response callback
     */
    private void processTaggedResponse(String tag, String requestName, Object request, Response response, BaseResponseCallback callback) {
        // A 2xx response with no body only logs, and no callback method is invoked.
        if (response.isSuccessful()) {
            requestCounts.remove(requestName);
            if (response.body() != null) {
                handleStatus((StatusMessageResponse) response.body(), callback);
            } else {
                logger.error(requestName + " Response is null");
            }
        } else {
            logErrorResponse(requestName, response);

            // Only 429 and 5xx responses are retried. Every other error, including 401, 403 and
            // 404, reports onError at once.
            if (response.code() == ServerStatus.ERROR_CODE_RATE_LIMIT || response.code() >= 500) {
                scheduleRetry(tag, requestName, request, callback);
            } else {
                callback.onError();
            }
        }
    }

    /**
     * Method for logging the erroneous responses
     * @param requestName Name of the request
     * @param response Response data
     */
    private void logErrorResponse(String requestName, Response response) {
        String errorMessage = CommonUtil.errorMessage(response.errorBody(), response.message());

        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            logger.error(requestName + " Failed Authentication", errorMessage);
        } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
            logger.error(requestName + " Failed Authorization", errorMessage);
        } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
            logger.error(requestName + " Endpoint not found on the server");
        } else if (response.code() == ServerStatus.ERROR_CODE_RATE_LIMIT) {
            logger.error(requestName + " Rate Limit", errorMessage);
        } else {
            logger.error(requestName + " Error Message", errorMessage);
        }
    }

    /**
     * Method for handling of the network response
     * @param response Response data
     * @param callback Response callback
     */
    private void handleStatus(StatusMessageResponse response, BaseResponseCallback callback) {
        String status = response.getStatus();

        // Only the exact string "OK" counts as success. A null status or any other text, such as
        // "ok", calls onFail.
        if (status != null && status.equals("OK")) {
            callback.onSuccess();
        } else {
            callback.onFail();
            logger.error("Status", status);
            logger.error("Message", response.getMessage());
        }
    }

    /**
     * Method for scheduling a network retry when there is 429 or >=500 response from the server
     * @param tag Unique tag
     * @param requestName Name of the request
     * @param request Request payload
     * @param callback Response callback
     */
    private void scheduleRetry(String tag, String requestName, Object request, BaseResponseCallback callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Counts 1 and 2 wait 2 s and 4 s and resend, count 3 gives 0 and reports onError,
                // and count 4 starts over at 2 s; a success resets the count.
                int count = incrementCount(requestName) % 3;

                if (count == 0) {
                    callback.onError();
                } else {
                    // This sleep blocks the AsyncTask worker thread, which is why the retry runs
                    // off the calling thread.
                    SystemClock.sleep(count * 2000);

                    // The resend path is chosen from the tag and the payload type. A payload
                    // matching none of these branches is dropped without any callback.
                    if (tag == null && request instanceof DeviceInfo) {
                            sendDeviceInfo((DeviceInfo) request, requestName, callback);

                    } else if (tag == null && request instanceof FcmRequest) {
                            sendFcmToken((FcmRequest) request, requestName, callback);

                    } else if (tag != null && request instanceof BatchRequest) {
                            sendBatchRequest(tag, (BatchRequest) request, requestName, callback);
                    }
                }
            }
        });
    }

    /**
     * Method for sending a batch request to the batch service
     * @param tag Tag for the request
     * @param request Request payload
     * @param requestName Name of the request
     * @param callback Response callback
     */
    public void sendBatchRequest(String tag, BatchRequest request, String requestName, BaseResponseCallback callback) {
        // Passing the tag into BatchCallback lets a retry route back here with the same tag.
        NetworkClient.getInstance().getBatchService().sendBatch(tag, request, request.getId()).enqueue(new BatchCallback(tag, requestName, request, callback));
    }

    /**
     * Callback handling the response of a batch request
     */
    public class BatchCallback implements Callback {
        private final String tag;
        private final String requestName;
        private final BatchRequest request;
        private final BaseResponseCallback callback;

        public BatchCallback(String tag, String requestName, BatchRequest request, BaseResponseCallback callback) {
            this.tag = tag;
            this.requestName = requestName;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            // Transport failures are logged and reported through onError, without a retry.
            if (t instanceof SocketTimeoutException) {
                logger.error(requestName + " Network Timeout");
            } else {
                logger.error(requestName + " Failure Message", CommonUtil.parseFailureResponse(t.getMessage()));
            }
            callback.onError();
        }

        @Override
        public void onResponse(Call call, Response response) {
            processTaggedResponse(tag, requestName, request, response, callback);
        }
    }

    /**
     * Method for sending the device specific information via the Device API
     * @param deviceInfo DeviceInfo data
     * @param requestName Name of the request
     * @param callback Response callback
     */
    public void sendDeviceInfo(DeviceInfo deviceInfo, String requestName, BaseResponseCallback callback) {
        NetworkClient.getInstance().getDeviceService().sendDeviceInfo(deviceInfo, deviceInfo.getId()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    logger.error(requestName + " Network Timeout");
                } else {
                    logger.error(requestName + " Failure Message", CommonUtil.parseFailureResponse(t.getMessage()));
                }
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                processResponse(requestName, deviceInfo, response, callback);
            }
        });
    }

    /**
     * Method for sending the FCM token information via the token API
     * @param request FCM request
     * @param requestName Name of the request
     * @param callback Response callback
     */
    public void sendFcmToken(FcmRequest request, String requestName, BaseResponseCallback callback) {
        UserRetrofitProvider.getInstance().getTokenApiService().sendTokenData(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    logger.error(requestName + " Network Timeout");
                } else {
                    logger.error(requestName + " Failure Message", CommonUtil.parseFailureResponse(t.getMessage()));
                }
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                processResponse(requestName, request, response, callback);
            }
        });
    }

    /**
     * Method for incrementing the value of the counter for a particular request
     * @param key name of the key for which the request is sent
     * @return the incremented number of attempts for the key
     */
    private int incrementCount(String key) {
        // A missing key counts as 0, so the first call for a name returns 1.
        Integer count = (Integer) requestCounts.get(key);

        if (count == null) {
            count = 0;
        }

        requestCounts.put(key, ++count);
        return count;
    }

}
