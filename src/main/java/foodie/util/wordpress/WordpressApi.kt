/*
 * Declares the get_page endpoint and builds its client. Requests go through OkHttp, where body
 * logging and Stetho network inspection see them. Gson turns the JSON body into
 * TransitionContentResponse, and the result comes back as an RxJava2 Single.
 */
package foodie.util.wordpress

import com.facebook.stetho.okhttp3.StethoInterceptor
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface WordpressApi {

  @GET("get_page")
  fun getTransitionContent(@Query(value = "slug", encoded = true) slug: String): Single<TransitionContentResponse>

  companion object {

    // Retrofit requires the trailing slash; "get_page" resolves under /wp/.
    private val URL = foodie.InternalConfig.WORDPRESS_URL

    fun create(): WordpressApi {
      val interceptor = HttpLoggingInterceptor().apply {
        // BODY logs the full request and response bodies.
        level = HttpLoggingInterceptor.Level.BODY
      }

      // Allows up to 40 s to connect and 50 s between reads.
      val client = OkHttpClient.Builder()
          .addInterceptor(interceptor)
          .addNetworkInterceptor(StethoInterceptor())
          .connectTimeout(40, TimeUnit.SECONDS)
          .readTimeout(50, TimeUnit.SECONDS)
          .build()

      val retrofit = Retrofit.Builder()
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .addConverterFactory(GsonConverterFactory.create())
          .client(client)
          .baseUrl(URL)
          .build()

      return retrofit.create(WordpressApi::class.java)
    }
  }
}
