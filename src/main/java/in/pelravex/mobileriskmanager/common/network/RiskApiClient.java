package in.pelravex.mobileriskmanager.common.network;

import in.pelravex.mobileriskmanager.RiskApiService;

/**
 * Shares NetworkClient's static Retrofit but keeps its own singleton in riskApiInstance, separate
 * from NetworkClient's instance.
 */
public class RiskApiClient extends NetworkClient {

    private static volatile RiskApiClient riskApiInstance;

    /**
     * Method for creating a {@link RiskApiService} object from the Retrofit object
     * @return RiskApiService retrofit object
     */
    public RiskApiService getRiskApiService() {
        // Builds a new service proxy on every call.
        return getRetrofit().create(RiskApiService.class);
    }

    private RiskApiClient() {
    }

    /**
     * Method for getting a singleton RiskApiClient instance
     * @return the singleton RiskApiClient instance
     */
    public static RiskApiClient getRiskApiInstance() {
        if (riskApiInstance != null) {
            return riskApiInstance;
        }

        synchronized (RiskApiClient.class) {
            if (riskApiInstance == null) {
                riskApiInstance = new RiskApiClient();
            }

            return riskApiInstance;
        }
    }

}
