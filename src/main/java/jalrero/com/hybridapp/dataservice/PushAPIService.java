/*
 * Retrofit declarations for two form-encoded POSTs, relative to RetrofitInstance's base URL. Each
 * reply becomes a ResponseModel through that client's Gson converter.
 */
package jalrero.com.hybridapp.dataservice;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PushAPIService {

    String TRKLNK = "api/push/trklnk";
    String UPDATE_USER = "api/push/updateUser";

    @FormUrlEncoded
    @POST(TRKLNK)
    Call<ResponseModel> trklnk(@Field("trkcode") long trkcode);

    @FormUrlEncoded
    @POST(UPDATE_USER)
    Call<ResponseModel> updateUser(@Field("deviceId") String deviceId, @Field("userId") String userId);
}
