/*
 * Implements a document-repository connector over SharePoint REST endpoints. It builds the OAuth
 * authorize URL, exchanges an authorization code for tokens, and then lists sites, lists, folders
 * and files, downloads file bytes, reads file hashes and runs paged searches. Each data method
 * first builds a RefreshTokenRequest from the caller's credentials and fills a URL template from
 * the site host and path. It then calls RequestHelper.executeGetRequestWithRetry, which returns
 * the body with a token triple. That triple is copied into the response so the caller can keep the
 * latest tokens. JsonHelper turns the bodies into DTOs, and an IOException is rethrown as
 * ApiRequestException. The login base URL is a static value set through a Spring setter, so the
 * OAuth methods depend on that injection having happened first.
 */
package com.calvitra.connector.sharepoint;

import com.calvitra.connector.sharepoint.entity.EntityResponse;
import com.calvitra.connector.sharepoint.entity.FileErrorDescriptionEnum;
import com.calvitra.connector.sharepoint.entity.ResponseWithToken;
import com.calvitra.connector.sharepoint.helper.JsonHelper;
import com.calvitra.connector.sharepoint.helper.RequestHelper;
import com.calvitra.connector.sharepoint.helper.SearchQueryBuilder;
import com.calvitra.connector.sharepoint.util.JsonUtil;
import com.calvitra.docrepostarter.DocumentConnector;
import com.calvitra.docrepostarter.dto.SearchItem;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.AccessTokenRequest;
import com.calvitra.docrepostarter.requests.AuthorizationUrlRequest;
import com.calvitra.docrepostarter.requests.CollectionsRequest;
import com.calvitra.docrepostarter.requests.DocumentRequest;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.FoldersRequest;
import com.calvitra.docrepostarter.requests.RefreshTokenRequest;
import com.calvitra.docrepostarter.requests.SearchRequest;
import com.calvitra.docrepostarter.requests.SitesRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.CollectionsResponse;
import com.calvitra.docrepostarter.responses.DocumentResponse;
import com.calvitra.docrepostarter.responses.File;
import com.calvitra.docrepostarter.responses.FilesResponse;
import com.calvitra.docrepostarter.responses.FoldersResponse;
import com.calvitra.docrepostarter.responses.HashResponse;
import com.calvitra.docrepostarter.responses.SearchResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;

import jakarta.validation.Valid;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.olingo.odata2.api.batch.BatchException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * The only instance state is the two helpers, set once in the constructor. The login base URL is
 * shared by every instance through a static field.
 */
public class SharepointConnector implements DocumentConnector {

    private static final Logger LOGGER = LoggerFactory.getLogger(SharepointConnector.class);
    /**
     * Written only by setSharepointLoginMicrosoftUrl. Until that runs it is null, and
     * String.format would then put the text "null" into the OAuth URLs.
     */
    private static String SHAREPOINT_LOGIN_MICROSOFT_URL;
    /**
     * Filled with the login base URL and then the tenant id. Public and static so other classes
     * can build the same token endpoint.
     */
    public static final String LOGIN_MICROSOFT_BASE_TOKEN_URL = "%s/%s/oauth2/v2.0/token";
    /**
     * Each doubled percent sign is a String.format escape, so the output keeps URL-encoded
     * characters such as %2A and %24. Only %d, the page size, is substituted.
     */
    private static final String SHAREPOINT_GET_PAGINATED_SITES_URL = "/_api/v2.0/sites?search=%%2A&%%24select=id%%2CwebUrl%%2ClastModifiedDateTime%%2Ctitle&%%24orderby=lastModifiedDateTime%%20desc&%%24top=%d";
    /**
     * Same query as the plain paginated form, with the continuation token from the previous page
     * appended unencoded through the final %s.
     */
    private static final String SHAREPOINT_GET_PAGINATED_SITES_URL_WITH_SKIPTOKEN = "/_api/v2.0/sites?search=%%2A&%%24select=id%%2CwebUrl%%2ClastModifiedDateTime%%2Ctitle&%%24orderby=lastModifiedDateTime%%20desc&%%24top=%d&%%24skiptoken=%s";
    /**
     * Relative path, so the caller's site URL is prepended at the call site and the site id is
     * inserted as given.
     */
    private static final String SHAREPOINT_GET_SITE_BY_ID_URL = "/_api/v2.0/sites/%s";
    /**
     * Host and site path are joined with no separator, so the site path must begin with a slash or
     * be empty. A path such as "sites/x" would run into the host name.
     */
    public static final String SHAREPOINT_GET_COLLECTIONS_URL = "https://%s%s/_api/web/lists";
    /**
     * The third placeholder sits inside single quotes. Callers pass a server-relative path already
     * run through encodeUriForSharepoint.
     */
    public static final String SHAREPOINT_GET_FILES_URL = "https://%s%s/_api/web/GetFolderByServerRelativeUrl('%s')/Files";
    /**
     * Returns a file's property bag, which getHash reads for the document hash.
     */
    public static final String SHAREPOINT_GET_FILE_PROPERTIES_URL = "https://%s%s/_api/Web/GetFileByServerRelativePath(decodedurl='%s')/Properties";
    /**
     * The $value segment returns the raw file content rather than metadata, which is why
     * getDocument reads bytes.
     */
    public static final String SHAREPOINT_GET_DOCUMENT_URL = "https://%s%s/_api/web/GetFileByServerRelativePath(DecodedUrl='%s')/$value";
    public static final String SHAREPOINT_GET_FOLDERS_URL = "https://%s%s/_api/web/GetFolderByServerRelativeUrl('%s')/Folders";
    /**
     * The escaped %20 appends offline_access to the caller's scope, which is the OAuth scope that
     * asks for a refresh token.
     */
    private static final String LOGIN_MICROSOFT_BASE_URL = "%s/%s/oauth2/v2.0/authorize?client_id=%s&response_type=%s&redirect_uri=%s&scope=%s%%20offline_access&response_mode=%s";
    private static final String GRANT_TYPE_AUTHORIZATION = "authorization_code";
    /**
     * Used when a SitesRequest carries no limit.
     */
    private static final int DEFAULT_SITE_PAGE_LIMIT = 50;
    /**
     * Largest number of files whose hashes are requested in one batch POST in getFiles.
     */
    public static final int DEFAULT_BATCH_PAGE_LIMIT = 100;
    private static final String APPLICATION_JSON = "application/json";
    private final JsonHelper jsonHelper;
    private final RequestHelper requestHelper;

    public SharepointConnector(JsonHelper jsonHelper, RequestHelper requestHelper) {
        this.jsonHelper = jsonHelper;
        this.requestHelper = requestHelper;
    }

    @Override
    public String getAuthorizationUrl(@Valid AuthorizationUrlRequest request) {
        return String.format(LOGIN_MICROSOFT_BASE_URL,
            getSharepointLoginMicrosoftUrl(),
            request.getTenantId(),
            request.getClientId(),
            request.getResponseType(),
            request.getRedirectUrl(),
            request.getScope(),
            request.getResponseMode());
    }

    /**
     * Exchanges an authorization code for tokens by POSTing form parameters to the tenant's token
     * endpoint. Transport errors, non-200 statuses and unparseable bodies each become an
     * ApiRequestException.
     */
    @Override public AccessTokenResponse getAccessToken(@Valid AccessTokenRequest accessTokenRequest)
        throws ApiRequestException {

        String url = String.format(LOGIN_MICROSOFT_BASE_TOKEN_URL,
            getSharepointLoginMicrosoftUrl(),
            accessTokenRequest.getTenantId());

        // These are positional String arguments, so their order must match addParameters' own
        // parameter order. Swapping scope and code, for example, would still compile.
        List<NameValuePair> parameters = requestHelper.addParameters(accessTokenRequest.getClientId(),
                GRANT_TYPE_AUTHORIZATION,
                accessTokenRequest.getScope(),
                accessTokenRequest.getCode(),
                accessTokenRequest.getRedirectUrl(),
                accessTokenRequest.getClientSecret());

        HttpResponse response;
        try {
            response = requestHelper.executePostRequest(url, parameters);
        } catch (IOException e) {
            throw new ApiRequestException("Failed to execute request to get Sharepoint Auth Token", e);
        }

        // Any status other than 200, including other 2xx codes, is treated as failure. The status
        // and reason are carried in the thrown exception.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // The guard avoids building the status-code string concatenation when error logging is
            // disabled.
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Failed to get Sharepoint Auth Token - HTTP error: code {} reason {}",
                    response.getStatusLine().getStatusCode() + "",
                    response.getStatusLine().getReasonPhrase());
            }
            throw new ApiRequestException("Failed to get Sharepoint Auth Token - HTTP error",
                response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
        }

        try {
            EntityResponse entityResponse = requestHelper.getEntityFromResponse(response);
            AccessTokenResponse tokenResponse = jsonHelper.mapJsonToConnectorAuth(entityResponse.getStringContent());
            // The label "initial" tells this code-exchange grant apart in the log.
            logTokenAcquisition(tokenResponse, "initial");
            return tokenResponse;
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ApiRequestException("Failed to get authentication token from response", e);
        }
    }

    /**
     * Both the site list and the pagination data are parsed from the same response body, and the
     * tokens reported by the retrying request are returned with them. The third
     * RefreshTokenRequest argument is passed as null in every method here.
     */
    public SitesResponse getPaginatedSites(SitesRequest sitesRequest) throws ApiRequestException {
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(sitesRequest.getTenantId(),
            sitesRequest.getClientId(), null, sitesRequest.getRefreshToken(), sitesRequest.getClientSecret());

        try {
            String sitesUrl = generateSitesRequestUrl(sitesRequest);
            // This overload is given an explicit application/json content type, while the list,
            // folder, file and document calls use the shorter overload.
            ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
                sitesUrl, sitesRequest.getAccessToken(), refreshTokenRequest, APPLICATION_JSON);

            String result = responseWithRefresh.getEntityResponse().getStringContent();
            return new SitesResponse(
                jsonHelper.mapJsonToSites(result),
                jsonHelper.mapJsonToPagination(result),
                responseWithRefresh.getAccessToken(), responseWithRefresh.getRefreshToken(), responseWithRefresh.getExpiresIn());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ApiRequestException("Could not get sites from Sharepoint", e);
        }
    }

    /**
     * The site id is formatted into the path unencoded. The single parsed site is wrapped in a
     * one-element list, and pagination is null because there is no further page.
     */
    public SitesResponse getSiteById(SitesRequest sitesRequest, String siteId) throws ApiRequestException {
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(sitesRequest.getTenantId(),
            sitesRequest.getClientId(), null, sitesRequest.getRefreshToken(), sitesRequest.getClientSecret());
        try {
            String url = sitesRequest.getSiteUrl() + String.format(SHAREPOINT_GET_SITE_BY_ID_URL, siteId);
            ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
                url, sitesRequest.getAccessToken(), refreshTokenRequest, APPLICATION_JSON);

            String result = responseWithRefresh.getEntityResponse().getStringContent();
            return new SitesResponse(Collections.singletonList(jsonHelper.mapJsonToSite(result)),
                null, responseWithRefresh.getAccessToken(), responseWithRefresh.getRefreshToken(),
                responseWithRefresh.getExpiresIn());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ApiRequestException("Could not get site from Sharepoint with ID: " + siteId, e);
        }
    }

    /**
     * Reads the lists of one site. The site path is passed to the mapper with the body, and the
     * site name appears in the error message on failure.
     */
    public CollectionsResponse getCollections(CollectionsRequest collectionsRequest) throws ApiRequestException {
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(collectionsRequest.getTenantId(),
            collectionsRequest.getClientId(), null, collectionsRequest.getRefreshToken(), collectionsRequest.getClientSecret());

        try {
            String collectionsUrl = String.format(SHAREPOINT_GET_COLLECTIONS_URL, collectionsRequest.getSite().getHost(),
                collectionsRequest.getSite().getPath());

            ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
                collectionsUrl, collectionsRequest.getAccessToken(), refreshTokenRequest);
            String result = responseWithRefresh.getEntityResponse().getStringContent();
            return new CollectionsResponse(
                jsonHelper.mapJsonToCollections(result, collectionsRequest.getSite().getPath()),
                responseWithRefresh.getAccessToken(), responseWithRefresh.getRefreshToken(),
                responseWithRefresh.getExpiresIn());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ApiRequestException("Could not get collections for site - " + collectionsRequest.getSite().getName(), e);
        }
    }

    /**
     * Get a document from Sharepoint
     *
     * @param documentRequest - the document request object
     * @return - the document response object
     * @throws ApiRequestException - if the request fails
     */
    @Override
    public DocumentResponse getDocument(DocumentRequest documentRequest) throws ApiRequestException {
        // The server-relative path is site path plus file path before encoding. For example,
        // "/sites/hr" and "/Docs/a.pdf" give "/sites/hr/Docs/a.pdf".
        RefreshTokenRequest refreshTokenRequest =
            new RefreshTokenRequest(documentRequest.getTenantId(), documentRequest.getClientId(), null,
                documentRequest.getRefreshToken(), documentRequest.getClientSecret());

        try {
            String getDocumentUrl = String.format(SHAREPOINT_GET_DOCUMENT_URL, documentRequest.getSite().getHost(), documentRequest.getSite().getPath(),
                RequestHelper.encodeUriForSharepoint(documentRequest.getSite().getPath() + documentRequest.getFilePath()));

            ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(getDocumentUrl,
                documentRequest.getAccessToken(), refreshTokenRequest);
            // Reads the body as bytes rather than a string, since the $value endpoint returns file
            // content.
            byte[] documentBytes = responseWithRefresh.getEntityResponse().getByteContent();
            return new DocumentResponse(documentBytes, responseWithRefresh.getAccessToken(),
                responseWithRefresh.getRefreshToken(), responseWithRefresh.getExpiresIn());
        } catch (IOException e) {
            // A transport failure has no HTTP status, so it always gets the generic file error
            // message.
            ApiRequestException apiRequestException = new ApiRequestException(
                    "Could not get document from " + documentRequest.getSite().getName() + " - " + documentRequest.getFilePath(), e);
            apiRequestException.setErrorMessage(FileErrorDescriptionEnum.FILE_GENERIC_ERROR.getMessage());
            LOGGER.error("Error getting document from Sharepoint IOException: {}, exception message: {}, site: {}, path: {} ",
                    e, e.getMessage(), documentRequest.getSite().getName(), documentRequest.getFilePath());
            throw apiRequestException;
        } catch (ApiRequestException e) {
            // An ApiRequestException raised by the request helper is logged with its status and
            // then given a user-facing message by status code.
            LOGGER.error("Error getting document from Sharepoint ApiRequestException: {}, response code: {}, site: {}, path: {} ",
                e.getMessage(), e.getResponseCode(), documentRequest.getSite().getName(), documentRequest.getFilePath());
            throw setErrorMessageFromResponseCode(e);
        }
    }

    /**
     * Mutates and returns the same exception so the caller can throw it in one expression. Only
     * 403 and 404 get specific messages, and every other code, including 0, gets the generic one.
     */
    private ApiRequestException setErrorMessageFromResponseCode(ApiRequestException e) {
        if (e.getResponseCode() == 403) {
            e.setErrorMessage(FileErrorDescriptionEnum.FILE_NO_PERMISSION.getMessage());
            return e;
        } else if (e.getResponseCode() == 404) {
            e.setErrorMessage(FileErrorDescriptionEnum.FILE_NOT_FOUND.getMessage());
            return e;
        } else {
            e.setErrorMessage(FileErrorDescriptionEnum.FILE_GENERIC_ERROR.getMessage());
            return e ;
        }
    }

    @Override
    public HashResponse getHash(DocumentRequest documentRequest) throws ApiRequestException {
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(documentRequest.getTenantId(),
            documentRequest.getClientId(), null, documentRequest.getRefreshToken(), documentRequest.getClientSecret());

        try {
            String propertiesUrl = String.format(SHAREPOINT_GET_FILE_PROPERTIES_URL, documentRequest.getSite().getHost(),
                documentRequest.getSite().getPath(), RequestHelper.encodeUriForSharepoint(documentRequest.getSite().getPath()
                + documentRequest.getFilePath()));

            ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(propertiesUrl,
                documentRequest.getAccessToken(), refreshTokenRequest);
            String propertiesResult = responseWithRefresh.getEntityResponse().getStringContent();
            String documentHash = JsonUtil.extractHashFromProperties(new JSONObject(propertiesResult));
            return new HashResponse(documentHash, responseWithRefresh.getAccessToken(),
                responseWithRefresh.getRefreshToken(),
                responseWithRefresh.getExpiresIn());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ApiRequestException("Could not get hash for document from " + documentRequest.getSite().getName()
                + " - " + documentRequest.getFilePath(), e);
        }
    }

    /**
     * Lists the files in one folder and then requests their hashes in batches. A failure in any
     * batch aborts the whole call, and the files fetched so far are not returned. The response's
     * expiresIn is always null here.
     */
    public FilesResponse getFiles(FilesRequest filesRequest) throws ApiRequestException {
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(filesRequest.getTenantId(),
            filesRequest.getClientId(), null, filesRequest.getRefreshToken(), filesRequest.getClientSecret());

        try {
            String filesUrl = String.format(SHAREPOINT_GET_FILES_URL, filesRequest.getSite().getHost(), filesRequest.getSite().getPath(),
                RequestHelper.encodeUriForSharepoint(filesRequest.getSite().getPath() + filesRequest.getPath()));

            ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(filesUrl,
                filesRequest.getAccessToken(), refreshTokenRequest);

            String result = responseWithRefresh.getEntityResponse().getStringContent();
            FilesResponse filesResponse = new FilesResponse(jsonHelper.mapJsonToFiles(result, filesRequest),
                responseWithRefresh.getAccessToken(), responseWithRefresh.getRefreshToken(), null);

            // When requesting the files, we also send batch requests for the file hashes
            if (!filesResponse.getFiles().isEmpty()) {
                // Splits by DEFAULT_BATCH_PAGE_LIMIT so that each batch POST covers at most that
                // many files.
                List<List<File>> filesGroupedByBatchSize = JsonHelper.splitToBatches(filesResponse.getFiles(),
                        DEFAULT_BATCH_PAGE_LIMIT);
                // Uses the token reported by the retrying GET when there is one, otherwise the
                // caller's original token. The batch requests are then authorized with whichever
                // is newest.
                String accessToken =
                    filesResponse.getAccessToken() == null ? filesRequest.getAccessToken() : filesResponse.getAccessToken();

                // Batches run one after another. The same file list is handed to both the request
                // builder and the response processor, so each processed response lines up with the
                // files it was built from.
                for (List<File> fileBatches : filesGroupedByBatchSize) {
                    HttpPost request =  requestHelper.buildBatchRequestForFileHashes(filesRequest, fileBatches, accessToken);
                    requestHelper.processFileHashes(request, fileBatches);

                }
            }

            return filesResponse;
        } catch (IOException | BatchException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ApiRequestException(String.format("Could not get files from Sharepoint folder %s", filesRequest.getPath()), e);
        }
    }

    /**
     * Lists the subfolders of one folder. The mapper receives the request path rather than the
     * site path.
     */
    public FoldersResponse getFolders(FoldersRequest foldersRequest) throws ApiRequestException {
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(foldersRequest.getTenantId(),
            foldersRequest.getClientId(), null, foldersRequest.getRefreshToken(), foldersRequest.getClientSecret());

        try {
            String foldersURL = String.format(SHAREPOINT_GET_FOLDERS_URL, foldersRequest.getSite().getHost(),
                foldersRequest.getSite().getPath(), RequestHelper.encodeUriForSharepoint(foldersRequest.getSite().getPath()
                + foldersRequest.getPath()));

            ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(foldersURL,
                foldersRequest.getAccessToken(), refreshTokenRequest);
            String result = responseWithRefresh.getEntityResponse().getStringContent();
            return new FoldersResponse(jsonHelper.mapJsonToFolders(result, foldersRequest.getPath()),
                responseWithRefresh.getAccessToken(), responseWithRefresh.getRefreshToken(),
                responseWithRefresh.getExpiresIn());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ApiRequestException("Could not get folders from Sharepoint Site", e);
        }
    }

    /**
     * Gathers search results batch by batch until the requested page size is reached or the
     * service stops returning items. The paging offset is used as the starting document id, and
     * the tokens from the last batch are returned.
     */
    public SearchResponse search(List<Site> pinnedSites, SearchRequest searchRequest) throws ApiRequestException {
        List<SearchItem> results = new ArrayList<>();
        int requestedPageLimit = searchRequest.getPaging().getLimit();
        String startDocId = searchRequest.getPaging().getOffset();
        int totalAvailable = 0;

        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(searchRequest.getTenantId(),
                searchRequest.getClientId(), null, searchRequest.getRefreshToken(), searchRequest.getClientSecret());

        // These hold the newest tokens across batches. expiresIn starts as null and always takes
        // the latest batch's value, even a null one.
        String lastAccessToken = searchRequest.getAccessToken();
        String lastRefreshToken = searchRequest.getRefreshToken();
        String lastExpiresIn = null;

        String currentStartDocId = startDocId;

        try {
            // A limit of zero or below skips the loop entirely, giving an empty result with
            // nextStartRow "-1".
            while (results.size() < requestedPageLimit) {
                // Execute search and process result
                SearchBatchResult searchBatchResult = executeSearchBatch(pinnedSites, searchRequest,
                        currentStartDocId, lastAccessToken, refreshTokenRequest);

                List<SearchItem> currentBatchResults = searchBatchResult.searchItems;
                // Always use the last tokens
                lastAccessToken = searchBatchResult.accessToken != null ? searchBatchResult.accessToken : lastAccessToken;
                lastRefreshToken = searchBatchResult.refreshToken != null ? searchBatchResult.refreshToken : lastRefreshToken;
                lastExpiresIn = searchBatchResult.expiresIn;

                // Takes the total row count from the first batch that reports a non-zero value.
                // Later batches do not change it.
                if (totalAvailable == 0) {
                    totalAvailable = searchBatchResult.totalAvailable;
                }

                // An empty or null batch means no further rows, which ends the loop even below the
                // limit.
                if (currentBatchResults == null || currentBatchResults.isEmpty()) {
                    break;
                }

                // Add new, unique results
                results.addAll(currentBatchResults.stream()
                        .filter(item -> results.stream()
                                .noneMatch(existing -> existing.getId().equals(item.getId())))
                        .toList());

                // Stops once the page is full, or when the total fits in one page. For example,
                // limit 10 with a total of 8 stops after the first batch even if deduplication
                // left fewer than 8 items.
                if (results.size() >= requestedPageLimit || totalAvailable <= requestedPageLimit) {
                    break;
                }

                // Prepare for next batch
                currentStartDocId = currentBatchResults.get(currentBatchResults.size() - 1).getDocId();
                // Rebuilt with the newest refresh token so that a retry in the next batch uses the
                // rotated token instead of the caller's original.
                refreshTokenRequest = new RefreshTokenRequest(searchRequest.getTenantId(),
                        searchRequest.getClientId(), null, lastRefreshToken, searchRequest.getClientSecret());
            }

            SearchResponse.Pagination pagination = calculatePagination(
                searchRequest, results, requestedPageLimit, currentStartDocId);

            // If more than the limit were gathered, only the first limit items are returned, as a
            // subList view of the collected list.
            return SearchResponse.builder()
                    .results(results.size() > requestedPageLimit ? results.subList(0, requestedPageLimit) : results)
                    .appliedFilters(getAppliedFilters(searchRequest))
                    .pagination(pagination)
                    .accessToken(lastAccessToken)
                    .refreshToken(lastRefreshToken)
                    .expiresIn(lastExpiresIn)
                    .build();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ApiRequestException(
                    "Could not search folders, documents, collections and / or sites from Sharepoint", e);
        }
    }

    /**
     * Runs one search call starting at the given document id. It returns the parsed items, the
     * total row count and the token triple reported by the retrying request.
     */
    private SearchBatchResult executeSearchBatch(List<Site> pinnedSites, SearchRequest searchRequest,
                                                 String currentStartDocId, String accessToken, RefreshTokenRequest refreshTokenRequest)
            throws IOException, ApiRequestException {
        // Filters, paging, site URL and the current start id together determine the query, so each
        // loop pass changes only the start id.
        String searchURL = SearchQueryBuilder.buildCustomSearchQuery(searchRequest.getFilters(), searchRequest.getPaging(),
                searchRequest.getSiteUrl(), currentStartDocId);

        ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(searchURL,
                accessToken, refreshTokenRequest);

        String result = responseWithRefresh.getEntityResponse().getStringContent();
        List<SearchItem> searchItems = jsonHelper.extractSearchItems(result, searchRequest, pinnedSites);
        return new SearchBatchResult(searchItems, jsonHelper.extractTotalRows(result),
                responseWithRefresh.getAccessToken(), responseWithRefresh.getRefreshToken(), responseWithRefresh.getExpiresIn());
    }

    /**
     * Rules: fewer than limit items gives nextStartRow "-1" with hasMore false. Exactly limit
     * items gives the last item's docId. More than limit gives the docId of the
     * item at position limit. For example, limit 10 with 13 items gives the 10th item's docId.
     */
    private SearchResponse.Pagination calculatePagination(SearchRequest searchRequest,
                                                          List<SearchItem> results,
                                                          int requestedPageLimit,
                                                          String currentStartDocId) {
        // The isEmpty check still applies when the limit is zero or below. For example, an empty
        // list with limit 0 gives "-1" and false.
        if (results.isEmpty() || results.size() < requestedPageLimit) {
            return getPagination(searchRequest, "-1", false);
        }

        if (results.size() == requestedPageLimit) {
            return getPagination(searchRequest, results.get(requestedPageLimit - 1).getDocId(), true);
        }

        // If we have more results than the limit, take only up to the limit
        List<SearchItem> trimmedResults = results.subList(0, requestedPageLimit);
        String nextStartDocId = trimmedResults.get(trimmedResults.size() - 1).getDocId();
        return getPagination(searchRequest, nextStartDocId, true);
    }

    /**
     * Log the token acquisition details including expiration time
     */
    private void logTokenAcquisition(AccessTokenResponse tokenResponse, String grantType) {
        if (tokenResponse != null && tokenResponse.getExpiresIn() != null) {
            try {
                long expiresInSeconds = Long.parseLong(tokenResponse.getExpiresIn());
                Instant expiryTime = Instant.now().plusSeconds(expiresInSeconds);
                LOGGER.info("SharePoint token acquired via {} grant. Token expires at {} (in {} seconds)",
                    grantType, expiryTime, expiresInSeconds);
            } catch (NumberFormatException e) {
                LOGGER.info("SharePoint token acquired via {} grant. ExpiresIn value: {}",
                    grantType, tokenResponse.getExpiresIn());
            }
        }
    }

    @Value("${sharepoint.login.microsoft.url}")
    public void setSharepointLoginMicrosoftUrl(String sharepointLoginMicrosoftUrl) {
        SHAREPOINT_LOGIN_MICROSOFT_URL = sharepointLoginMicrosoftUrl;
    }

    public static String getSharepointLoginMicrosoftUrl() {
        return SHAREPOINT_LOGIN_MICROSOFT_URL;
    }

    /**
     * The default page size of 50 applies when limit is null. A null or empty skip token selects
     * the first-page template; otherwise the token is inserted unencoded.
     */
    private String generateSitesRequestUrl(SitesRequest sitesRequest) {
        int limit = (sitesRequest.getLimit() != null) ? sitesRequest.getLimit() : DEFAULT_SITE_PAGE_LIMIT;
        String url;

        if (sitesRequest.getSkipToken() != null && !sitesRequest.getSkipToken().isEmpty()) {
            url = sitesRequest.getSiteUrl() + String.format(SHAREPOINT_GET_PAGINATED_SITES_URL_WITH_SKIPTOKEN, limit, sitesRequest.getSkipToken());
        } else {
            url = sitesRequest.getSiteUrl() + String.format(SHAREPOINT_GET_PAGINATED_SITES_URL, limit);
        }
        return url;
    }

    /**
     * The limit echoes the request's paging limit, not the number of results returned.
     */
    private SearchResponse.Pagination getPagination(SearchRequest searchRequest, String nextStartDocId,
                boolean hasMore) {
        return SearchResponse.Pagination.builder()
            .nextStartRow(nextStartDocId)
            .hasMore(hasMore)
            .limit(searchRequest.getPaging().getLimit())
            .build();
    }

    /**
     * Copies the request's filters into the response. If a date is absent (null), String.valueOf
     * turns it into the text "null". hasActiveFilters is set to true whatever filters were given.
     */
    private SearchResponse.AppliedFilters getAppliedFilters(SearchRequest searchRequest) {
        return SearchResponse.AppliedFilters.builder()
            .search(searchRequest.getFilters().getSearch())
            .itemTypes(searchRequest.getFilters().getItemTypes())
            .dateFrom(String.valueOf(searchRequest.getFilters().getDateFrom()))
            .dateTo(String.valueOf(searchRequest.getFilters().getDateTo()))
            .authorName(searchRequest.getFilters().getAuthor())
            .hasActiveFilters(true)
            .build();
    }

    /**
     * Carries one search batch's items, its total row count and the token triple from its request,
     * so search can merge them.
     */
    private record SearchBatchResult(List<SearchItem> searchItems, int totalAvailable, String accessToken,
                                     String refreshToken, String expiresIn) {}
}
