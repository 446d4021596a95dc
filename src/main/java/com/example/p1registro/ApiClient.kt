/*
 * Declares the Retrofit endpoints for races, rally points and subida phases, and hands out one
 * ApiService built for the current server. Callers read ApiClient.api for each request. The getter
 * compares ServerConfig.baseUrl with the URL the cached service was built for, and rebuilds only
 * when they differ, so a server change takes effect on the next call. Every build shares one
 * OkHttpClient, and Gson maps the JSON bodies.
 */
package com.example.p1registro

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Each method is suspend and returns the decoded body itself, so an HTTP error status or a network
 * failure reaches the caller as an exception to catch.
 */
interface ApiService {
    @GET("api/carreras/codigo/{codigo}")
    suspend fun getCarreraByCode(@Path("codigo") codigo: String): CarreraDto

    @GET("api/rally/{idCarrera}/itinerario")
    suspend fun getRallyItinerario(@Path("idCarrera") idCarrera: Int): RallyItinerarioResponse

    /**
     * Posts RallyRegistroControlBody to the control point named by codigoPunto within race
     * idCarrera.
     */
    @POST("api/rally/{idCarrera}/puntos/{codigoPunto}/registro")
    suspend fun registrarControlRally(
        @Path("idCarrera") idCarrera: Int,
        @Path("codigoPunto") codigoPunto: String,
        @Body body: RallyRegistroControlBody
    ): RallyRegistroResponse

    @GET("api/rally/{idCarrera}/carnet/{dorsal}")
    suspend fun getRallyCarnet(@Path("idCarrera") idCarrera: Int, @Path("dorsal") dorsal: Int): RallyCarnetResponse

    @GET("api/rally/{idCarrera}/panel")
    suspend fun getRallyPanelControl(@Path("idCarrera") idCarrera: Int): RallyPanelControlResponse

    @GET("api/subida/{idCarrera}/fases")
    suspend fun getFases(@Path("idCarrera") idCarrera: Int): List<FaseDto>

    /**
     * Pag3 calls this once per queued record when it sends the SALIDA queue.
     */
    @POST("api/subida/{idCarrera}/fases/{codigoFase}/salida")
    suspend fun registrarSalida(
        @Path("idCarrera") idCarrera: Int,
        @Path("codigoFase") codigoFase: String,
        @Body body: SalidaBody
    ): ResultadoDto

    @POST("api/subida/{idCarrera}/fases/{codigoFase}/estado")
    suspend fun cambiarEstado(
        @Path("idCarrera") idCarrera: Int,
        @Path("codigoFase") codigoFase: String,
        @Body body: EstadoBody
    ): ResultadoDto

    @GET("api/subida/{idCarrera}/fases/{codigoFase}/resultados")
    suspend fun getResultados(
        @Path("idCarrera") idCarrera: Int,
        @Path("codigoFase") codigoFase: String
    ): ResultadosResponse
}

object ApiClient {
    // Un solo cliente reusado
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Starts as null, so the first read of api builds the service.
     */
    private var builtFor: String? = null
    private var service: ApiService? = null

    // Se rehace solo si cambia el servidor (ServerConfig)
    val api: ApiService
        /**
         * Synchronized so that two threads cannot rebuild at once and leave builtFor and service
         * describing different servers.
         */
        @Synchronized get() {
            val url = ServerConfig.baseUrl
            if (url != builtFor) {
                // Retrofit resolves the relative "api/..." paths against this base URL and rejects
                // a base URL without a trailing slash. If the build throws, builtFor keeps its old
                // value and the next read tries again.
                service = Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
                builtFor = url
            }
            // Both fields are assigned in the same branch, so service is set whenever builtFor has
            // matched a URL.
            return service!!
        }
}
