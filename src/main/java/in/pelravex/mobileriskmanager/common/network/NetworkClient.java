package in.pelravex.mobileriskmanager.common.network;

import in.pelravex.mobileriskmanager.BatchApiService;
import in.pelravex.mobileriskmanager.DeviceApiService;

import retrofit2.Retrofit;

public class NetworkClient extends BaseRetrofitProvider {

    private static volatile NetworkClient instance;
    /**
     * Static, so NetworkClient and RiskApiClient both use the same Retrofit once it is built.
     */
    private static Retrofit retrofit;

    /**
     * Method for creating a {@link BatchApiService} object from the Retrofit object
     * @return BatchApiService retrofit object
     */
    public BatchApiService getBatchService() {
        // Builds a new service proxy on every call from the shared Retrofit.
        return getRetrofit().create(BatchApiService.class);
    }

    /**
     * Method for creating a {@link DeviceApiService} object from the Retrofit object
     * @return DeviceApiService retrofit object
     */
    public DeviceApiService getDeviceService() {
        return getRetrofit().create(DeviceApiService.class);
    }

    /**
     * Method for getting the singleton NetworkClient instance
     * @return the singleton client instance
     */
    public static NetworkClient getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (NetworkClient.class) {
            if (instance == null) {
                instance = new NetworkClient();
            }

            return instance;
        }
    }

    public Retrofit getRetrofit() {
        // Built lazily on the first call, against the base URL from BaseComponent; later calls
        // reuse it.
        if (retrofit == null) {
            retrofit = createRetrofit(getBaseUrl());
        }

        return retrofit;
    }

}
