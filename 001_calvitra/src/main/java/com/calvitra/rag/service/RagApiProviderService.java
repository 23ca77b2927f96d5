/*
 * Builds the requests sent to a RAG API: a multipart upload that carries a document and its JSON
 * metadata, and JSON POSTs for similarity search, the indexed-document list and index status. Each
 * builder resolves the endpoint and key through getApiEndpoint and getApiKey, so a missing setting
 * fails with a checked exception before anything is sent. The endpoint comes from a configuration
 * property and falls back to RagApiServiceInterface. Upload requests are sent by doPost through a
 * new RestTemplate. The HttpPost builders return unsent requests, and createHttpClient supplies an
 * Apache client with long timeouts and redirects turned off.
 */
package com.calvitra.rag.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.collection.domain.DocumentRagMetadata;
import com.calvitra.collection.domain.RagSourceType;
import com.calvitra.rag.exception.RagApiGetEndpointException;
import com.calvitra.rag.exception.RagApiGetKeyException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
public class RagApiProviderService {

   /**
    * Injected from configuration; a null or empty value makes getApiEndpoint fall back to the
    * settings lookup.
    */
   @Value("${vt.rag.api.endpoint}")
   private String ragApiEndpoint;
   /**
    * The key has no settings fallback; getApiKey rejects only a null value.
    */
   @Value("${vt.rag.api.key}")
   private String ragApiKey;

   private final ObjectMapper objectMapper;

   private final RagApiServiceInterface ragApiServiceInterface;

   /**
    * Header name that carries the API key on every request built here.
    */
   private static final String X_API_KEY = "x-api-key";
   /**
    * Used for both socket and connect timeouts once converted to milliseconds.
    */
   private static final int DEFAULT_TIMEOUT_IN_SECONDS = 300;
   /**
    * Default result count for similarity search when the settings give no retrieval snippet count.
    */
   private static final int LIMIT = 15;


   /**
    * The id is trimmed, so " abc " is stored as "abc", and the source type is always FILE_SYSTEM;
    * a null documentId throws NullPointerException at trim.
    */
   public String createMetadataJson(String documentId, String uploadedBy) throws JsonProcessingException {
      DocumentRagMetadata metadata = DocumentRagMetadata.builder()
         .id(documentId.trim())
         .uploadedBy(uploadedBy)
         .sourceType(RagSourceType.FILE_SYSTEM)
         .build();

      return objectMapper.writeValueAsString(metadata);
   }

   /**
    * The key is read first, so a missing key fails before the file part is built; each part
    * carries its own content type inside the multipart/form-data envelope.
    */
   public HttpEntity<MultiValueMap<String, Object>> createMultipartRequest(String filename, File documentFile,
                                                                           String metadataJson) throws RagApiGetKeyException {
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.MULTIPART_FORM_DATA);
      headers.set(X_API_KEY, getApiKey());

      MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
      body.add("document", createFileEntity(filename, documentFile));
      body.add("metadata", new HttpEntity<>(metadataJson, createJsonHeaders()));

      return new HttpEntity<>(body, headers);
   }

   /**
    * A new RestTemplate is made per call and the response body is read as a Boolean; with the
    * default error handler, 4xx and 5xx responses throw instead of returning.
    */
   public ResponseEntity<Boolean> doPost(String url, HttpEntity<MultiValueMap<String, Object>> requestEntity) {
      RestTemplate restTemplate = new RestTemplate();

      return restTemplate.postForEntity(url, requestEntity, Boolean.class);
   }

   /**
    * A non-empty property wins, then the settings value, and otherwise the call throws.
    */
   public String getApiEndpoint() throws RagApiGetEndpointException {
      if (ragApiEndpoint != null && !ragApiEndpoint.isEmpty()) {
         return ragApiEndpoint;
      }

      Optional<String> ragEndpointFromSettings = ragApiServiceInterface.getRagEndpoint();
      if (ragEndpointFromSettings.isPresent()) {
         return ragEndpointFromSettings.get();
      }

      throw new RagApiGetEndpointException("No RAG endpoint configured");
   }

   public String getApiKey() throws RagApiGetKeyException {
      if (ragApiKey != null) {
         return ragApiKey;
      }

      throw new RagApiGetKeyException(("No RAG API key configured"));
   }

   /**
    * The form-data name "document" plus the filename make the part an uploaded file;
    * FileSystemResource reads the file only when the request body is written, so the file must
    * still exist when doPost runs.
    */
   private HttpEntity<FileSystemResource> createFileEntity(String filename, File documentFile) {
      HttpHeaders fileHeaders = new HttpHeaders();
      fileHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
      fileHeaders.setContentDispositionFormData("document", filename);
      return new HttpEntity<>(new FileSystemResource(documentFile), fileHeaders);
   }

   private HttpHeaders createJsonHeaders() {
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);
      return headers;
   }

   /**
    * With redirect handling off, a 3xx response is returned to the caller instead of being
    * followed.
    */
   public CloseableHttpClient createHttpClient(){
      return HttpClients.custom()
         .setDefaultRequestConfig(getHttpRequestConfig())
         .disableRedirectHandling()
         .build();
   }

   private RequestConfig getHttpRequestConfig() {
      // 300 seconds becomes 300000 ms, which fits in an int.
      int timeout = (int) TimeUnit.MILLISECONDS.convert(DEFAULT_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
      return RequestConfig.custom()
         .setSocketTimeout(timeout)
         .setConnectTimeout(timeout)
         .setCookieSpec(CookieSpecs.STANDARD)
         .build();
   }

   /**
    * LinkedHashMap keeps the JSON keys in the order prompt, limit, documentIds; a null list
    * becomes [], null entries are dropped and the rest trimmed, so [" a ", null] is sent as ["a"].
    */
   public HttpPost createSimilaritySearchPost(
      String prompt,
      List<String> documentIds
   ) throws RagApiGetEndpointException, RagApiGetKeyException, JsonProcessingException {
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("prompt", prompt);
      body.put("limit", getLimit());
      body.put("documentIds", documentIds == null ? List.of() : documentIds.stream()
         .filter(Objects::nonNull)
         .map(String::trim)
         .toList());

      HttpPost httpPost = new HttpPost(getApiEndpoint() + "/similaritySearch");
      httpPost.setHeader(X_API_KEY, getApiKey());
      httpPost.setHeader("Content-Type", "application/json");
      httpPost.setEntity(new StringEntity(objectMapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
      return httpPost;
   }

   /**
    * Returns the settings count when present, otherwise 15.
    */
   private Integer getLimit() {
      Optional<Integer> retrievalSnippetCount = ragApiServiceInterface.getRetrievalSnippetCount();
      return retrievalSnippetCount.orElse(LIMIT);
   }

   /**
    * Carries only the key and content-type headers; no body is set.
    */
   public HttpPost createIndexedListPost() throws RagApiGetEndpointException, RagApiGetKeyException {
      HttpPost httpPost = new HttpPost(getApiEndpoint() + "/indexed/list");
      httpPost.setHeader(X_API_KEY, getApiKey());
      httpPost.setHeader("Content-Type", "application/json");
      return httpPost;
   }

   /**
    * The ids are serialised as a bare JSON array, for example ["a","b"]; a null list is written as
    * null.
    */
   public HttpPost createRagStatusListPost(List<String> docIds) throws RagApiGetEndpointException, RagApiGetKeyException, JsonProcessingException {
      HttpPost httpPost = new HttpPost(getApiEndpoint() + "/index/status/list");
      httpPost.setHeader(X_API_KEY, getApiKey());
      httpPost.setHeader("Content-Type", "application/json");
      httpPost.setEntity(new StringEntity(objectMapper.writeValueAsString(docIds), ContentType.APPLICATION_JSON));
      return httpPost;
   }
}
