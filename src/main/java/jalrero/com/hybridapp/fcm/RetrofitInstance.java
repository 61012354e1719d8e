/*
 * Builds one shared Retrofit client the first time it is asked for, with the base URL and Gson
 * conversion.
 */
package jalrero.com.hybridapp.fcm;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitInstance {

    private static Retrofit retrofit;

    /**
     * 서비스 주소: 시스템 속성 service.url, 없으면 서비스 자체 주소
     */
    public static String getBaseUrl() {
        return System.getProperty("service.url", "https://service.example/");
    }

    /**
     * The base URL is read only on the first call, so a later change to service.url reaches
     * getBaseUrl callers but not this client.
     */
    public static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
