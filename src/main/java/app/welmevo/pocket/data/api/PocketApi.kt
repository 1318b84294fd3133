/*
 * Declares the app's HTTP surface as a Retrofit interface whose suspend functions Retrofit turns
 * into calls on the configured base URL; the relative paths have no leading slash, so they resolve
 * under the base URL's path. Each method is a separate request, and the interface holds no state,
 * so callers may invoke them in any order. Retrofit drops null @Query arguments, so calling list()
 * with its defaults sends only limit=200 among its query parameters. Methods typed to return
 * ResponseBody hand back the raw body, which the caller must read or close, while the others are
 * decoded into the named response types.
 */
package app.welmevo.pocket.data.api

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** Pocket API surface. */
interface PocketApi {

    // --- articles ---
    @GET("api/articles")
    suspend fun list(
        @Query("archived") archived: Int? = null,
        @Query("favorites") favorites: Int? = null,
        @Query("recent") recent: Int? = null,
        @Query("q") q: String? = null,
        @Query("limit") limit: Int? = 200,
        @Query("kind") kind: String? = null,
        @Query("sort") sort: String? = null,
        @Query("kinds") kinds: String? = null,
    ): ArticleListResponse

    /**
     * Retrofit URL-encodes the id before putting it into the path segment, so ids with reserved
     * characters still map to one segment.
     */
    @GET("api/articles/{id}")
    suspend fun get(@Path("id") id: String): SingleArticleResponse

    /**
     * Retrofit serializes the SaveArticleRequest as the JSON body, and the reply comes back as
     * SaveArticleResponse, the same type upload returns.
     */
    @POST("api/articles")
    suspend fun save(@Body req: SaveArticleRequest): SaveArticleResponse

    @Multipart
    @POST("api/articles/upload")
    suspend fun upload(@Part file: MultipartBody.Part): SaveArticleResponse

    /**
     * Takes both a path id and a RescrapeRequest body, so the article to rescrape and the options
     * for it travel separately.
     */
    @POST("api/articles/{id}/rescrape")
    suspend fun rescrape(
        @Path("id") id: String,
        @Body req: RescrapeRequest,
    ): RescrapeResponse

    /**
     * enrich passes an EmptyRequest as its body because it is a POST, and it returns the raw
     * ResponseBody without decoding it.
     */
    @POST("api/articles/{id}/enrich")
    suspend fun enrich(@Path("id") id: String, @Body req: EmptyRequest): ResponseBody

    /**
     * patchArticle returns a SingleArticleResponse, the type get also uses, so the edited article
     * comes back in the shape the reader already handles.
     */
    @PATCH("api/articles/{id}")
    suspend fun patchArticle(
        @Path("id") id: String,
        @Body req: PatchArticleRequest,
    ): SingleArticleResponse

    @DELETE("api/articles/{id}")
    suspend fun deleteArticle(@Path("id") id: String): ResponseBody

    /**
     * The export comes back as a raw ResponseBody, so the caller reads its bytes itself.
     */
    @POST("api/articles/{id}/export")
    suspend fun exportArticle(
        @Path("id") id: String,
        @Body req: ExportRequest,
    ): ResponseBody

    @POST("api/articles/{id}/share")
    suspend fun shareArticle(@Path("id") id: String, @Body req: ShareRequest): ShareResponse

    /**
     * articleStats takes no parameters and decodes its reply into ArticleStats.
     */
    @GET("api/articles/stats")
    suspend fun articleStats(): ArticleStats

    // --- highlights ---
    @GET("api/highlights")
    suspend fun highlightFeed(
        @Query("limit") limit: Int = 20,
        @Query("random") random: Int? = null,
        @Query("kind") kind: String = "text",
    ): HighlightFeedResponse

    // --- lookup / word lists ---
    @POST("api/pocket/lookup")
    suspend fun lookup(@Body req: LookupRequest): LookupResponse

    @GET("api/pocket/lexicon")
    suspend fun listLexicon(): LexiconResponse

    /**
     * saveLexicon returns a raw body, so the caller must call listLexicon again to see the saved
     * entry in parsed form.
     */
    @POST("api/pocket/lexicon")
    suspend fun saveLexicon(@Body req: SaveLexiconRequest): ResponseBody

    /** Drop a word-list entry. */
    @DELETE("api/pocket/lexicon/{id}")
    suspend fun deleteLexicon(@Path("id") id: String): ResponseBody

    /** All highlights for a given article. */
    @GET("api/articles/{id}/highlights")
    suspend fun listHighlights(@Path("id") id: String): HighlightsResponse

    /** Create a highlight. Body matches `CreateHighlightRequest`. */
    @POST("api/articles/{id}/highlights")
    suspend fun createHighlight(
        @Path("id") id: String,
        @Body req: CreateHighlightRequest,
    ): CreateHighlightResponse

    /**
     * patchHighlight decodes into CreateHighlightResponse, the same type creation returns.
     */
    @PATCH("api/highlights/{id}")
    suspend fun patchHighlight(
        @Path("id") id: String,
        @Body req: PatchHighlightRequest,
    ): CreateHighlightResponse

    @DELETE("api/highlights/{id}")
    suspend fun deleteHighlight(@Path("id") id: String): ResponseBody

    /** Multipart upload of a highlight image. */
    @Multipart
    @PUT("api/highlights/{id}/image")
    suspend fun updateHighlightImage(
        @Path("id") id: String,
        @Part image: MultipartBody.Part,
    ): ResponseBody

    /** Create an image highlight from a multipart `image` part. */
    @Multipart
    @POST("api/articles/{id}/highlights/image")
    suspend fun uploadHighlightImage(
        @Path("id") id: String,
        @Part image: MultipartBody.Part,
    ): CreateHighlightResponse

    // --- settings ---
    @GET("api/pocket/settings")
    suspend fun getSettings(): SettingsResponse

    /**
     * PUT sends a PutSettingsRequest, while PATCH sends a PatchSettingsRequest made of separate
     * data and meta JSON objects. Both are decoded into SettingsResponse.
     */
    @PUT("api/pocket/settings")
    suspend fun putSettings(@Body req: PutSettingsRequest): SettingsResponse

    @PATCH("api/pocket/settings")
    suspend fun patchSettings(@Body req: PatchSettingsRequest): SettingsResponse

    // --- page cache ---
    @POST("api/pocket/page-cache")
    suspend fun feedPageCache(@Body req: PageCacheRequest): PageCacheResponse

    // --- text-to-speech ---
    @POST("api/tts")
    suspend fun tts(@Body req: TtsRequest): TtsResponse

    /** List installed voices. */
    @GET("api/tts/voices")
    suspend fun ttsVoices(): List<TtsVoice>

    // --- collections ---
    @GET("api/collections")
    suspend fun listCollections(): CollectionsResponse

    /**
     * createCollection and patchCollection share the CreateCollectionRequest body type, and both
     * return raw bodies.
     */
    @POST("api/collections")
    suspend fun createCollection(@Body req: CreateCollectionRequest): ResponseBody

    @PATCH("api/collections/{id}")
    suspend fun patchCollection(
        @Path("id") id: String,
        @Body req: CreateCollectionRequest,
    ): ResponseBody

    @DELETE("api/collections/{id}")
    suspend fun deleteCollection(@Path("id") id: String): ResponseBody

    /**
     * collectionItems reuses ArticleListResponse, so a collection's items parse the same way as
     * the main article list.
     */
    @GET("api/collections/{id}/items")
    suspend fun collectionItems(@Path("id") id: String): ArticleListResponse

    @POST("api/collections/{id}/items")
    suspend fun addCollectionItem(
        @Path("id") id: String,
        @Body req: AddCollectionItemRequest,
    ): ResponseBody

    /**
     * Both the collection id and the article id are path segments, so this request carries no
     * body.
     */
    @DELETE("api/collections/{id}/items/{articleId}")
    suspend fun removeCollectionItem(
        @Path("id") id: String,
        @Path("articleId") articleId: String,
    ): ResponseBody

    // --- notes ---
    @POST("api/notes/notebooks")
    suspend fun createNotebook(
        @Body body: CreateNotebookRequest = CreateNotebookRequest(),
    ): CreateNotebookResponse

    @GET("api/notes/pages/{id}")
    suspend fun getNotePage(@Path("id") id: String): NotePageResponse

    /**
     * patchNotePage returns the page as a NotePageResponse, the same type getNotePage returns.
     */
    @PATCH("api/notes/pages/{id}")
    suspend fun patchNotePage(
        @Path("id") id: String,
        @Body body: PatchNotePageRequest,
    ): NotePageResponse

    /** Multipart page image sent for recognition. */
    @Multipart
    @POST("api/notes/pages/{id}/recognize")
    suspend fun recognizeNotePage(
        @Path("id") id: String,
        @Part image: MultipartBody.Part,
    ): RecognizeResponse

    // --- ink ---
    /** Stored ink for an article. */
    @GET("api/articles/{id}/ink")
    suspend fun getInk(@Path("id") id: String): InkResponse

    /** Save / overwrite ink. */
    @PUT("api/articles/{id}/ink")
    suspend fun putInk(
        @Path("id") id: String,
        @Body req: PutInkRequest,
    ): InkResponse

    // --- app updates ---
    @GET("api/pocket/apk/version")
    suspend fun appVersion(): AppVersion
}
