/*
 * Retrofit service for Google sign-in: a GET fetches a client id, and a suspend POST sends the
 * login request.
 */
package app.welmevo.pocket.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {
    @GET("auth/google/client-id")
    suspend fun googleClientId(): GoogleClientIdResponse

    /**
     * The request object is serialized as the JSON body.
     */
    @POST("auth/google")
    suspend fun googleLogin(@Body req: GoogleLoginRequest): GoogleLoginResponse
}
