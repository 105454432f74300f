/*
 * Declares the app's Retrofit HTTP API. It covers token login, the profile, schema downloads,
 * create/read/update/delete calls for yard objects, houses, territories and pictures, a restore
 * check, a push-token update, feedback and paginated lists. Each method only builds a Call, and
 * nothing is sent until the caller executes or enqueues it. Apart from the two login calls, every
 * request takes the Authorization header value as its first argument. Yard-object calls return a
 * raw ResponseBody, while most other calls return typed results produced by the converter the
 * Retrofit instance is built with.
 */
package com.jalvivia.yards.data;

import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.dto.feedback.FeedbackDTO;
import com.jalvivia.yards.dto.firebase.FirebaseToken;
import com.jalvivia.yards.dto.standard.StandardPaginatedDTO;
import com.jalvivia.yards.dto.syncforce.ForceSyncDTO;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface RestInterface {

    /**
     * Sent as a form body. Because the path starts with a slash, Retrofit resolves it against the
     * host of the base URL and drops any path the base URL has.
     */
    @FormUrlEncoded
    @POST("/api/token-auth/")
    Call<ApiAuthResult> auth(@Field("username") String username, @Field("password") String password);

    /**
     * Same endpoint as auth with an added check_activity field. Retrofit leaves out a form field
     * whose value is null, so passing null makes this request identical to auth.
     */
    @FormUrlEncoded
    @POST("/api/token-auth/")
    Call<ApiAuthResult> authCheck(@Field("username") String username, @Field("password") String password,
                             @Field("check_activity") String checkUserActivity);

    @GET("/api/profile/")
    Call<ApiProfile> profile(@Header("Authorization") String apiKey);

    /**
     * Both schema calls pass track_id as a query parameter; a null trackId is left out of the URL.
     */
    @GET("/api/class/full/")
    Call<List<ApiObjectTypeCategory>> dataScheme(@Header("Authorization") String apiKey, @Query("track_id") String trackId);

    @GET("/api/territory_types/")
    Call<List<TerritoryClassifier>> territoryScheme(@Header("Authorization") String apiKey, @Query("track_id") String trackId);

    /**
     * Retrofit throws IllegalArgumentException if a query map, one of its keys or one of its
     * values is null, so callers must pass maps with no nulls.
     */
    @GET("/api/yardobject/")
    Call<ResponseBody> getYardObjects(
            @Header("Authorization") String apiKey,
            @QueryMap Map<String, String> params);

    /**
     * The condition map becomes query parameters and objectJson becomes the request body.
     */
    @POST("/api/yardobject/")
    Call<ResponseBody> addYardObject(
            @Header("Authorization") String apiKey,
            @QueryMap Map<String, String> condition,
            @Body Map<String, Object> objectJson);

    /**
     * The id is URL-encoded into the path; a null id makes Retrofit throw
     * IllegalArgumentException.
     */
    @GET("/api/yardobject/{id}/")
    Call<ResponseBody> getYardObject(@Header("Authorization") String apiKey,
                                                 @Path("id") String id);

    /**
     * Takes the same arguments as putYardObject below; only the HTTP method differs.
     */
    @PATCH("/api/yardobject/{id}/")
    Call<ResponseBody> patchYardObject(
            @Header("Authorization") String apiKey,
            @Path("id") String id,
            @QueryMap Map<String, String> condition,
            @Body Map<String, Object> objectJson);

    @PUT("/api/yardobject/{id}/")
    Call<ResponseBody> putYardObject(
            @Header("Authorization") String apiKey,
            @Path("id") String id,
            @QueryMap Map<String, String> condition,
            @Body Map<String, Object> objectJson);

    /**
     * The delete call also carries the condition map as query parameters.
     */
    @DELETE("/api/yardobject/{id}/")
    Call<ResponseBody> deleteYardObject(
            @Header("Authorization") String apiKey,
            @Path("id") String id,
            @QueryMap Map<String, String> condition);



    /**
     * Unlike the yard-object list, houses come back as the typed ApiHouseResult.
     */
    @GET("/api/house/")
    Call<ApiHouseResult> getHouses(
            @Header("Authorization") String apiKey,
            @QueryMap Map<String, String> params);

    @GET("/api/house/{id}/")
    Call<ApiHouse> getHouse(@Header("Authorization") String apiKey,
                                 @Path("id") String id);

    /**
     * Unlike addYardObject and addYard, house creation sends no query map, and neither does
     * putHouse.
     */
    @POST("/api/house/")
    Call<ApiHouse> addHouse(
            @Header("Authorization") String apiKey,
            @Body Map<String, Object> objectJson);

    @PATCH("/api/house/{id}/")
    Call<ApiHouse> patchHouse(
            @Header("Authorization") String apiKey,
            @Path("id") String id,
            @QueryMap Map<String, String> condition,
            @Body Map<String, Object> objectJson);

    @PUT("/api/house/{id}/")
    Call<ApiHouse> putHouse(
            @Header("Authorization") String apiKey,
            @Path("id") String id,
            @Body Map<String, Object> objectJson);

    @DELETE("/api/house/{id}/")
    Call<ResponseBody> deleteHouse(
            @Header("Authorization") String apiKey,
            @Path("id") String id);



    @GET("/api/territory/")
    Call<List<ApiYard>> getYards(
            @Header("Authorization") String apiKey,
            @QueryMap Map<String, String> params);

    @GET("/api/territory/{id}/")
    Call<ApiYard> getYard(@Header("Authorization") String apiKey,
                            @Path("id") String id);

    @POST("/api/territory/")
    Call<ApiYard> addYard(
            @Header("Authorization") String apiKey,
            @QueryMap Map<String, String> condition,
            @Body Map<String, Object> objectJson);

    @PATCH("/api/territory/{id}/")
    Call<ApiYard> patchYard(
            @Header("Authorization") String apiKey,
            @Path("id") String id,
            @QueryMap Map<String, String> condition,
            @Body Map<String, Object> objectJson);

    @PUT("/api/territory/{id}/")
    Call<ApiYard> putYard(
            @Header("Authorization") String apiKey,
            @Path("id") String id,
            @QueryMap Map<String, String> condition,
            @Body Map<String, Object> objectJson);

    @DELETE("/api/territory/{id}/")
    Call<ResponseBody> deleteYard(
            @Header("Authorization") String apiKey,
            @Path("id") String id,
            @QueryMap Map<String, String> condition);



    @GET("/api/picture/")
    Call<List<ApiPicture>> getPictures(@Header("Authorization") String apiKey,
                                      @Query("hty") String hty,
                                      @Query("hty_id") String htyId,
                                      @Query("hty_field") String htyField);

    @GET("/api/picture/")
    Call<List<ApiPicture>> getPictures(@Header("Authorization") String apiKey,
                                       @Query("hty") String hty,
                                       @Query("hty_id") String htyId);

    @GET("/api/picture/")
    Call<List<ApiPicture>> getPictures(@Header("Authorization") String apiKey);

    @GET("/api/picture/{id}/")
    Call<ApiPicture> getPicture(@Header("Authorization") String apiKey,
                                      @Path("id") String id);

    /**
     * Multipart upload with three picture parts, and the next overload adds a fourth; Retrofit
     * skips a part passed as null.
     */
    @Multipart
    @POST("/api/picture/")
    Call<ApiPicture> addPicture(@Header("Authorization") String apiKey,
                                           @QueryMap Map<String, String> condition,
                                           @Part MultipartBody.Part pictureFull,
                                           @Part MultipartBody.Part pictureMedium,
                                           @Part MultipartBody.Part pictureSmall);
    
    @Multipart
    @POST("/api/picture/")
    Call<ApiPicture> addPicture(@Header("Authorization") String apiKey,
                                @QueryMap Map<String, String> condition,
                                @Part MultipartBody.Part pictureFull,
                                @Part MultipartBody.Part pictureMedium,
                                @Part MultipartBody.Part pictureSmall,
                                @Part MultipartBody.Part image);

    @DELETE("/api/picture/{id}/")
    Call<ResponseBody> deletePicture(
            @Header("Authorization") String apiKey,
            @Path("id") String id,
            @QueryMap Map<String, String> condition);

    @GET("/api/restore/")
    Call<ForceSyncDTO> getShouldRestore(@Header("Authorization") String apiKey);

    /**
     * The token object is the request body, serialised by the configured converter.
     */
    @POST("/api/update/")
    Call<ResponseBody> updateToken(@Header("Authorization") String apiKey, @Body FirebaseToken firebaseToken);

    @POST("/api/feedback/")
    Call<ResponseBody> feedback(@Header("Authorization") String apiKey, @Body FeedbackDTO body);

    /**
     * In the paginated overloads, offset, limit and my are ints, so they are always sent. Yard
     * objects come back as untyped JsonObject items, while territories come back as ApiYard.
     */
    @GET("/api/paginated/yardobject/")
    Call<StandardPaginatedDTO<JsonObject>> getYardObjects(
            @Header("Authorization") String apiKey,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("my") int my);

    @GET("/api/paginated/territory/")
    Call<StandardPaginatedDTO<ApiYard>> getYards(
            @Header("Authorization") String apiKey,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("my") int my);
}
