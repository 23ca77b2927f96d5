/*
 * Builds the data for the terms, themes, headings and dictionary-term reports of a folder or a
 * single document, and streams stored files back over HTTP. Report methods read request parameters
 * through ReportContext or HttpServletRequest and pull rows from DocumentStore or from repository
 * beans looked up through ApplicationContextUtils. They turn those rows into JSON strings,
 * GroupResponse lists or a DOM Document. Per-document work such as term instances, headings,
 * numbering symbols and paragraph text goes to a TermInstanceHelper chosen by file type in
 * createTermInstanceHelper. A missing documentId parameter, or a docId of -1, selects folder-wide
 * mode. Heading colours come from a static term-to-colour map shared by all instances and are
 * shaded per heading level through the HTML_COLOURS table.
 */
package com.calvitra.report;

import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.ExcelRow;
import com.calvitra.analysisschema.entity.FolderDictionaryTermIdAsAttribute;
import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.common.ContextManager;
import com.calvitra.common.WebServiceHelper;
import com.calvitra.db.DocumentAnalysisLoader;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.service.DictionaryHomePageService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.discovery.enums.DiscoveryFilter;
import com.calvitra.discovery.repository.DiscoveryRepository;
import com.calvitra.discovery.utils.DiscoveryJsonBuilder;
import com.calvitra.document.repository.CellRepository;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.repository.ParagraphRepository;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.dto.GroupViewItem;
import com.calvitra.exception.DatabaseConnectionException;
import com.calvitra.exception.JsonBuilderException;
import com.calvitra.folder.FolderRepository;
import com.calvitra.macros.service.MacroService;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.parse.parsers.DocumentAnalysisJsonEventParser;
import com.calvitra.parse.parsers.ExcelAnalysisJsonEventParser;
import com.calvitra.parse.parsers.ParagraphAnalysisJsonEventParser;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.response.GroupResponse;
import com.calvitra.security.XSS;
import com.calvitra.service.dictionary.model.DictionaryContent;
import com.calvitra.settings.dto.DiscoveryIgnoreList;
import com.calvitra.settings.repository.DiscoveryIgnoreListRepository;
import com.calvitra.terms.DocumentTerms;
import com.calvitra.terms.ExcelTermInstanceHelper;
import com.calvitra.terms.HeatMapHelper;
import com.calvitra.terms.NextgenTermInstanceParams;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TermInstanceHelper;
import com.calvitra.terms.WordTermInstanceHelper;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.utils.FileTypeUtils.DocType;
import com.calvitra.utils.XMLUtils;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.util.Map.entry;

/**
 * This class is responsible for creating the Terms Report.
 *
 */
@Slf4j
public class TermListManager {

    /**
     * Request parameter names and JSON keys shared by the report methods; when the documentId
     * parameter is absent, those methods switch to folder-wide mode.
     */
    public static final String DOCUMENT_ID = "documentId";
    public static final String DOC_SET_ID = "docSetId";

    /**
     * Used as the occurrence key in JSON rows and XML attributes, and with a document id prefix
     * such as "12-Occurences" for per-document cells, so changing its spelling changes the emitted
     * format.
     */
    public static final String OCCURENCES = "Occurences";

    /**
     * Numeric sort companion of Occurences in group rows; the no-grouping row gets 0 here but
     * keeps its real total under Occurences.
     */
    public static final String OCCURENCES_FOR_SORT = "OccurencesForSort";

    /**
     * Label shown in place of an empty group name, in both term rows and group rows.
     */
    public static final String NO_LOGICAL_GROUPING = "(no logical grouping)";
    public static final String GROUP_DISPLAY_NAME = "GroupDisplayName";

    public static final String THEME_ITEM_COUNT = "ThemeItemCount";

    public static final String GROUP_NAME = "GroupName";

    public static final String LEVEL = "level";
    public static final String STATUS = "status";

    public static final String ICON_CLS = "iconCls";

    /**
     * Columns that getGroups may pass to the store as a sort clause. Any other value drops sorting
     * entirely, because the value is concatenated into the clause string.
     */
    private static final Set<String> ALLOWED_GROUP_SORT_COLUMNS = Set.of(
        "group_name", "group_total", "group_count", "group_sort"
    );

    /**
     * The matching whitelist for getTerms, checked after UI column names have been mapped to
     * database column names.
     */
    private static final Set<String> ALLOWED_TERMS_SORT_COLUMNS = Set.of(
        "concept", "occurrences", "folder_count", "group_name", "group_sort", "group_count"
    );

    /**
     * Directions accepted in the dir parameter, compared in lower case; any other value falls back
     * to asc.
     */
    private static final Set<String> ALLOWED_SORT_DIRECTIONS = Set.of("asc", "desc");

    /**
     * Stores the given username as it is, with no lookup or check.
     */
    public TermListManager(final String username) {
        this.username = username;
    }

    /**
     * Takes the username from the request cookie named username, URL-decoded. If several such
     * cookies exist, the last one wins. With no match or a null array, the field stays null.
     */
    public TermListManager(final Cookie[] requestCookies) {
        if (requestCookies != null) {
            for (final Cookie requestCookie : requestCookies) {
                if (requestCookie.getName().equals("username")) {
                    username = getCookieValue(requestCookie);
                }
            }
        }
    }

    /**
     * Uses the authenticated principal's name, or null when the request carries no principal.
     */
    public TermListManager(final HttpServletRequest request) {
        username = Optional.ofNullable(request.getUserPrincipal()).map(Principal::getName).orElse(null);
    }

    public TermListManager(final String username, final Cookie[] requestCookies) {
        this.username = username;
    }

    /**
     * Decodes the value with UTF-8 form decoding, so "j%40x+y" becomes "j@x y".
     */
    public static String getCookieValue(final Cookie cookie) {
        return URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8);
    }

    /**
     * Brings the stored views up to date before group data is read. The noun-phrase step runs
     * first because the group-view step sets the discovery-ignore-list flag that the noun-phrase
     * step tests. Then only the folder group view or only the document group view is refreshed,
     * depending on isFolderTerms.
     */
    private static void refreshMaterializedViews(final boolean isFolderTerms, final int workspaceId, final int folderId) throws SQLException {
        final var folderRepository = ApplicationContextUtils.getApplicationContext().getBean(FolderRepository.class);
        final var documentRepository = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class);

        refreshFolderNounPhrase(workspaceId, folderId, folderRepository, documentRepository);

        if (isFolderTerms) {
            refreshFolderGroupView(folderId, folderRepository);
        } else {
            refreshDocGroupView(folderId, documentRepository);
        }
    }

    /**
     * Applies the workspace's discovery ignore list to the folder's noun phrases. This happens
     * only while neither the folder flag nor the document flag marks the ignore list as already
     * applied for this folder.
     */
    private static void refreshFolderNounPhrase(final int workspaceId, final int folderId, final FolderRepository folderRepository, final DocumentRepository documentRepository) throws SQLException {
        final boolean shouldRefreshFolderNounPhrase = !folderRepository.hasDiscoveryIgnoreListBeenUpdated(folderId) && !documentRepository.hasDiscoveryIgnoreListBeenUpdated(folderId);
        if (shouldRefreshFolderNounPhrase) {
            final var discoveryIgnoreListRepository = ApplicationContextUtils.getApplicationContext().getBean(DiscoveryIgnoreListRepository.class);
            final DiscoveryIgnoreList discoveryIgnoreList = discoveryIgnoreListRepository.getDiscoveryIgnoreList(workspaceId);
            discoveryIgnoreListRepository.ignoreNounPhrases(folderId, discoveryIgnoreList.getIgnoreList());
        }
    }

    /**
     * Rebuilds the per-document group view when it has no data for the folder or the ignore-list
     * flag is unset. It then sets the flag, so later calls skip the rebuild while data exists and
     * the flag stays set.
     */
    private static void refreshDocGroupView(final int folderId, final DocumentRepository documentRepository) throws SQLException {
        final boolean shouldRefreshDocGroupView = !documentRepository.hasDocumentGroupViewData(folderId) || !documentRepository.hasDiscoveryIgnoreListBeenUpdated(folderId);
        if (shouldRefreshDocGroupView) {
            documentRepository.refreshDocGroupView(folderId);
            documentRepository.updateDiscoveryIgnoreListUpdated(folderId);
        }
    }

    /**
     * Folder counterpart of refreshDocGroupView, with the same two triggers and the same flag
     * update after the refresh.
     */
    private static void refreshFolderGroupView(final int folderId, final FolderRepository folderRepository) throws SQLException {
        final boolean shouldRefreshFolderGroupView = !folderRepository.hasFolderGroupViewData(folderId) || !folderRepository.hasDiscoveryIgnoreListBeenUpdated(folderId);
        if (shouldRefreshFolderGroupView) {
            folderRepository.refreshFolderGroupView(folderId);
            folderRepository.updateDiscoveryIgnoreListUpdated(folderId);
        }
    }

    /**
     * Picks the helper from the document name alone: Excel names get ExcelTermInstanceHelper and
     * every other name gets WordTermInstanceHelper.
     */
    public static TermInstanceHelper createTermInstanceHelper(final String docRef){
         return FileTypeUtils.isExcelFile(docRef)
        		 ? new ExcelTermInstanceHelper()
                 : new WordTermInstanceHelper();
    }

    /**
     * Returns group summaries from the discovery filter view, limited to the given document ids.
     * docIds must not be null, because it both restricts the repository query and filters the
     * folder's document list.
     */
    public List<GroupResponse> getDBGroupsForDBTerms(final int folderId, final List<Integer> docIds, final String[] groupNames, final String searchTerm, final DiscoveryFilter discoveryFilter) throws SQLException, JsonBuilderException {
        final var workspaceId = ContextManager.getContext().getWorkspaceId();
        final var discoveryRepository = ApplicationContextUtils.getApplicationContext().getBean(DiscoveryRepository.class);
        final List<GroupViewItem> groups = discoveryRepository.getTermFilterView(workspaceId, folderId, groupNames, searchTerm, docIds, discoveryFilter);

        // With no groups there is nothing to summarise, so the document lookup is skipped and an
        // empty mutable list is returned.
        if (groups.isEmpty()) {
            return new ArrayList<>();
        }

        final var documentRepository = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class);
        // Keeps only the folder documents whose id appears in docIds, so the snapshot describes
        // just the selected documents.
        final List<VTDocument> documents = documentRepository.getDocumentsInFolder(workspaceId, folderId)
                .stream()
                .filter(doc -> docIds.contains(doc.getId()))
                .toList();

        return DiscoveryJsonBuilder.buildGroupSnapshot(documents, groups);
    }

    /**
     * Term-level counterpart of getDBGroupsForDBTerms. It fetches term rows for the selected
     * groups, search text and documents, then rewrites theme names to the caller's spelling before
     * building the snapshot.
     */
    public List<GroupResponse> getDBTerms(final int folderId, final List<Integer> docIds, final String[] groupNames, final String searchTerm, final DiscoveryFilter discoveryFilter) throws SQLException, DatabaseConnectionException, JsonBuilderException, NamingException {
        final var discoveryRepository = ApplicationContextUtils.getApplicationContext().getBean(DiscoveryRepository.class);
        final var workspaceId = ContextManager.getContext().getWorkspaceId();
        final List<GroupViewItem> terms = discoveryRepository.getTermView(workspaceId, folderId, groupNames, searchTerm, docIds, discoveryFilter);

        if (terms.isEmpty()) {
            return new ArrayList<>();
        }

        // Runs before the snapshot is built, so the built responses carry group names exactly as
        // the caller passed them.
        updateGroupNames(groupNames, terms);

        return DiscoveryJsonBuilder.buildTermSnapshot(terms);
    }

    /**
     * For each term whose theme equals a requested group name, ignoring case, replaces the theme
     * with the requested spelling. For example, theme "payment terms" with groupNames ["Payment
     * Terms"] becomes "Payment Terms"; themes with no match are left as stored. groupNames must
     * not be null, since it is streamed once per term.
     */
    private void updateGroupNames(final String[] groupNames, final List<GroupViewItem> terms) {
        terms.forEach(term -> {
            final String groupNameFromDatabase = term.getTheme();
            final Optional<String> givenGroupName = Arrays.stream(groupNames).filter(popularGroupName -> popularGroupName.equalsIgnoreCase(groupNameFromDatabase)).findFirst();
            givenGroupName.ifPresent(term::setTheme);
        });
    }

    /**
     * Builds the legacy paged terms-grid JSON for a folder (no documentId parameter) or for one
     * document. The output holds TotalCount, a Terms array with one object per term, and
     * AlignmentStat with summary counts. docSetId, and documentId when present, must be numeric or
     * parsing throws NumberFormatException.
     */
    @Deprecated
    public String getTerms(final ReportContext reportContext) throws SQLException {
        final int folderId = Integer.parseInt(reportContext.getParameter(DOC_SET_ID));
        final boolean isFolderTerms = reportContext.getParameter(DOCUMENT_ID) == null;
        final int docId = isFolderTerms ? -1: Integer.parseInt(reportContext.getParameter(DOCUMENT_ID));
        final String[] filter = reportContext.getParameterValues("filter");
        String sort = reportContext.getParameter("sort");
        String sortDir = reportContext.getParameter("dir");

        if (sort != null) {
            // Maps UI column names to database column names. In folder mode occurences sorts by
            // folder_count; for a single document it sorts by occurrences.
            sort = sort.equals("displaytext") ? "concept" : sort;
            sort = sort.equals("occurences") ? (isFolderTerms ? "folder_count": "occurrences") : sort;
            sort = sort.equals("group") ? "group_name" : sort;
            // whitelist sort columns and directions
            if (!ALLOWED_TERMS_SORT_COLUMNS.contains(sort.toLowerCase())) {
                sort = null;
            }
            // An unknown direction becomes asc, while a known one keeps its original case. In
            // folder mode, sort=occurences with dir=DESC yields "folder_count DESC", and dir=up
            // yields "folder_count asc".
            if (sortDir != null && !ALLOWED_SORT_DIRECTIONS.contains(sortDir.toLowerCase())) {
                sortDir = "asc";
            }
            if (sort != null) {
                sort = sort + " " + (sortDir != null ? sortDir : "asc"); // only allow asc and desc
            }
        }

        // Paging values go straight into the store query; a missing or non-numeric start or limit
        // makes parsing throw.
        final long offset = Long.parseLong(reportContext.getParameter("start"));
        final int limit = Integer.parseInt(reportContext.getParameter("limit"));

        JSONStringer json;

        json = new JSONStringer();

        json.object();

        DocumentStore store = new DocumentStore(folderId);

        // Fetch all the documents first
        List<VTDocument> docIdList = store.getDocumentsInFolder(folderId);
        // docIds records each document's position in the folder listing, and the trend calculation
        // below uses that position as its index into docOccurrences.
        List<Integer> docIds = new ArrayList<>();
        final Map<String, Integer> docNameIdMap = new HashMap<>();
        for (final VTDocument vtDocument : docIdList) {
            docNameIdMap.put(vtDocument.getName(), vtDocument.getId());
            docIds.add(vtDocument.getId());
        }
        // Fetch the term count min and max for generating the heat map
        Object[] minMax = isFolderTerms ? store.getFolderTermCountMinMax(folderId) : store.getDocumentTermCountMinMax(docId);
        // Retrieve the list of terms for this doc set or document
        final AbstractMap.SimpleEntry<Long[], List<Object[]>> countAndTerms = isFolderTerms
                ? store.getFolderTerms(folderId, offset, limit, filter, sort)
                : store.getDocumentTerms(docId, offset, limit, filter, sort);

        // The key array carries three counts in a fixed order: total rows, terms found in all
        // documents, and unique terms. The last two go into AlignmentStat.
        final long totalCount = countAndTerms.getKey()[0];
        final long commonCount = countAndTerms.getKey()[1];
        final long uniqueCount = countAndTerms.getKey()[2];
        json.key("TotalCount").value(totalCount);
        final List<Object[]> terms = countAndTerms.getValue();

        json.key("Terms").array();

        for (final Object[] termInfo : terms) {
            json.object();

            // Per-term scratch array of counts, indexed by document position and zeroed first, so
            // a zero means no earlier count is recorded for that position.
            final Integer[] docOccurrences = new Integer[docIds.size()];
            for (int i = 0; i < docOccurrences.length; i++) {
                docOccurrences[i] = 0;
            }

            // Row layout from the store: [0] term text, [2] occurrences as Long, [3] group name,
            // [4] group count as Long, and in folder mode [5] the per-document entries as a String
            // array.
            final String term = (String) termInfo[0];
            final int occurrences = ((Long) termInfo[2]).intValue();
            final String group = (String) termInfo[3];
            final long groupCount = (Long) termInfo[4];

            // DisplayText is HTML-escaped for rendering, while Text keeps the raw term.
            json.key("DisplayText").value(XSS.escapeHtml(term));
            json.key("Text").value(term);
            json.key("GroupByWord").value(group.isEmpty() ? NO_LOGICAL_GROUPING : XSS.escapeHtml(group));
            json.key("GroupTotalCount").value(groupCount);
            // Ungrouped terms get the string "0" here instead of their count, so they sort apart
            // from grouped terms.
            json.key("GroupTotalCountForSort").value(group.isEmpty() ? "0" : groupCount);
            json.key(OCCURENCES).value(occurrences);

            if (isFolderTerms) {
                // Each entry has the form "docId-count", for example "12-4". The split below takes
                // the part before the first hyphen as the id and the part after it as the count.
                final List<String> docs = Arrays.asList((String[]) termInfo[5]);
                // OccursInAll is true only when the term has an entry for every document in the
                // folder and the folder holds more than one document, so a one-document folder
                // always reports false.
                final boolean foundInDoc = docs.size() == docIdList.size() && docs.size() > 1;

                for (final String docInfo : docs) {
                    final String[] docIdCount = docInfo.split("-");
                    final int termDocId = Integer.parseInt(docIdCount[0]);
                    String trend = "flat";

                    // Get the index so we can use the array of previous doc occurrences
                    final int docIdIndex = docIds.indexOf(termDocId);

                    // Calculate the trend
                    if (docIdIndex != 0 && docOccurrences[docIdIndex - 1] != 0) {
                        // Trend compares against the count already stored for the document one
                        // position earlier, so it depends on that entry having been handled
                        // earlier in this loop. With docIds [7, 9] and entries "7-3" then "9-5",
                        // document 7 stays flat and document 9 becomes up because 3 < 5. A stored
                        // previous count of 0 leaves the trend flat.
                        trend = docOccurrences[docIdIndex - 1] < Integer.parseInt(docIdCount[1]) ? "up" : trend;
                        trend = docOccurrences[docIdIndex - 1] > Integer.parseInt(docIdCount[1]) ? "down" : trend;
                    }
                    // Update the occurrences array for the next document to get its trend
                    docOccurrences[docIdIndex] = Integer.valueOf(docIdCount[1]);

                    // Each per-document cell is keyed "<docId>-Occurences". Its value packs the
                    // count, the heat-map colour within the range's min and max, and the trend,
                    // separated by commas, for example "9-Occurences": "5,<colour>,up".
                    json.key(docIdCount[0] + "-" + OCCURENCES) // DocId-Occurrences
                            .value(docIdCount[1] + "," +
                            HeatMapHelper.get2ColourGradiantColour((Integer) minMax[0], (Integer) minMax[1], Integer.parseInt(docIdCount[1]), true) + "," +
                            trend);
                }
                json.key("OccursInAll").value(foundInDoc);
            } else {
                // Document mode emits one heat-map colour for the term's total occurrences, placed
                // within that document's own min-max range.
                json.key("HeatMapColor").value(HeatMapHelper.get2ColourGradiantColour((Integer) minMax[0], (Integer) minMax[1], occurrences, true));
            }

            json.endObject();
        }

        json.endArray();

        final JSONObject summaryStats = new JSONObject();

        // Summary object combining the three store counts under the names the grid reads from
        // AlignmentStat.
        summaryStats.put("foundInAllDocs", commonCount);
        summaryStats.put("recordCount", totalCount);
        summaryStats.put("uniqueCount", uniqueCount);

        json.key("AlignmentStat").value(summaryStats);

        json.endObject();

        return json.toString();
    }

    /**
     * Returns the group snapshot for a folder (docId -1) or for one document.
     * refreshMaterializedViews runs first, so the rows read afterwards reflect the current ignore
     * list.
     */
    public List<GroupResponse> getDBGroups(final int folderId, final int docId)
            throws SQLException, DatabaseConnectionException, NamingException, JsonBuilderException {
        final boolean isFolderTerms = docId == -1;
        final var documentRepository = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class);
        final var folderRepository = ApplicationContextUtils.getApplicationContext().getBean(FolderRepository.class);
        final var workspaceId = ContextManager.getContext().getWorkspaceId();

        // Must run before the view reads below, because those reads come from the views this call
        // refreshes.
        refreshMaterializedViews(isFolderTerms, workspaceId, folderId);

        final List<GroupViewItem> groups = isFolderTerms ? folderRepository.getFolderGroupView(folderId) : documentRepository.getDocGroupView(folderId, docId);
        // Folder mode passes every folder document to the snapshot; document mode passes only that
        // document, as a singleton list.
        final List<VTDocument> documents = isFolderTerms ? documentRepository.getDocumentsInFolder(workspaceId, folderId) : Collections.singletonList(documentRepository.getDocument(workspaceId, docId));

        return DiscoveryJsonBuilder.buildGroupSnapshot(documents, groups);
    }

    /**
     * Builds the legacy theme-list JSON: a GroupSummaries array whose first element is a synthetic
     * All Themes row with totals across all groups, followed by one row per group. Each group row
     * from the store holds [0] the group name, [1] total occurrences and [2] the item count, both
     * as Long.
     */
    @Deprecated
    public String getGroups(final ReportContext request) throws SQLException {
        JSONStringer json;
        final int folderId = Integer.parseInt(request.getParameter(DOC_SET_ID));
        final boolean isFolderTerms = request.getParameter(DOCUMENT_ID) == null;
        final int docId = isFolderTerms ? -1: Integer.parseInt(request.getParameter(DOCUMENT_ID));
        final String[] filter = request.getParameterValues("filter");
        String sort = request.getParameter("sort");
        String sortDir = request.getParameter("dir");

        if (sort != null) {
            // Maps grid column keys to group-view columns before the whitelist check. Direction
            // handling matches getTerms, so sort=Occurences with dir=desc yields "group_total
            // desc".
            sort = sort.equals(GROUP_DISPLAY_NAME) ? "group_name" : sort;
            sort = sort.equals(OCCURENCES) ? "group_total" : sort;
            sort = sort.equals(THEME_ITEM_COUNT) ? "group_count" : sort;
            // whitelist sort columns and directions
            if (!ALLOWED_GROUP_SORT_COLUMNS.contains(sort.toLowerCase())) {
                sort = null;
            }
            if (sortDir != null && !ALLOWED_SORT_DIRECTIONS.contains(sortDir.toLowerCase())) {
                sortDir = "asc";
            }
            if (sort != null) {
                sort = sort + " " + (sortDir != null ? sortDir : "asc"); // only allow asc and desc
            }
        }

        json = new JSONStringer();

        json.object();

        final DocumentStore store = new DocumentStore(folderId);

        final List<Object[]> groups = isFolderTerms ? store.getFolderGroups(null, folderId, filter, sort)
                : store.getDocumentGroups(null, docId, filter, sort);

        long totalCount = 0;
        long totalItems = 0;
        json.key("GroupSummaries").array();

        // The first pass only sums totals, because the All Themes row must be written before the
        // per-group rows. Two groups with totals 4 and 6 and item counts 2 and 3 give Occurences
        // 10 and ThemeItemCount 5.
        for (final Object[] groupInfo : groups) {
            totalCount += (Long) groupInfo[1];
            totalItems += (Long) groupInfo[2];
        }

        json.object();

        json.key(GROUP_NAME).value("All Themes");
        json.key(GROUP_DISPLAY_NAME).value("- All Themes -");
        json.key(OCCURENCES_FOR_SORT).value(totalCount);
        json.key(OCCURENCES).value(totalCount);
        json.key(THEME_ITEM_COUNT).value(totalItems);

        json.endObject();

        for (final Object[] groupInfo : groups) {
            json.object();

            final String group = (String) groupInfo[0];

            // An empty group name is shown with the no-grouping label and sort value 0, while its
            // Occurences still reports the real total.
            if (!group.isEmpty()) {
                json.key(GROUP_NAME).value(group);
                json.key(GROUP_DISPLAY_NAME).value(XSS.escapeHtml(group));
                json.key(OCCURENCES_FOR_SORT).value(groupInfo[1]);
            } else {
                json.key(GROUP_NAME).value(NO_LOGICAL_GROUPING);
                json.key(GROUP_DISPLAY_NAME).value(NO_LOGICAL_GROUPING);
                json.key(OCCURENCES_FOR_SORT).value(0L);
            }

            json.key(OCCURENCES).value(groupInfo[1]);
            json.key(THEME_ITEM_COUNT).value(groupInfo[2]);

            json.endObject();
        }

        json.endArray();

        json.endObject();

        return json.toString();
    }

    /**
     * Set by the constructors; it stays null when no cookie or principal supplied a name.
     */
    public String username;

    /**
     * Palette handed out by getTermColour. The names are lowercased later and must then be keys of
     * HTML_COLOURS so getModifiedColour can shade them.
     */
    public static final List<String> COLOURS = List.of("Green", "Blue", "Brown", "Orange", "darkred", "DarkSeaGreen", "DeepSkyBlue");

    /**
     * Round-robin position used once every palette colour is taken; it is static, so all instances
     * share it.
     */
    static int nextColour = 0;

    /**
     * Static map from lowercased term to colour, so a term keeps the same colour across calls and
     * instances; entries are only ever added.
     */
    protected static Map<String, String> termColours = new HashMap<>();

    /**
     * Synchronized because it reads and writes the shared static map and counter. A new term takes
     * the first palette colour not yet assigned to any term. Once all seven are taken, colours
     * repeat in palette order: the eighth new term gets Green, the ninth Blue, and so on.
     */
    public static synchronized String getTermColour(String term) {
        boolean colourFound = false;

        // Make sure term is lowercase (in case any terms are returned in mixed or uppercase)
        term = term.toLowerCase();

        if (!termColours.containsKey(term)) {
            // look for colour not already used
            for (String colour : COLOURS) {
                if (!termColours.containsValue(colour)) {
                    // we have a new colour
                    termColours.put(term, colour);
                    colourFound = true;
                    break;
                }
            }

            // if we cannot find a unique colour then just give it the next one in the list
            if (!colourFound) {
                // The wrap to 0 happens before the counter is used, so nextColour may equal the
                // palette size after an increment without ever indexing past the end.
                nextColour = nextColour == COLOURS.size() ? 0 : nextColour;
                termColours.put(term, COLOURS.get(nextColour));
                nextColour++;
            }
        }

        return termColours.get(term);
    }

    /**
     * Parses one document's stored analysis JSON and maps each folder dictionary term id, as a
     * string, to its occurrence count. A document without folder dictionary terms yields an empty
     * map, and a repeated id makes Collectors.toMap throw IllegalStateException.
     */
    private Map<String, Integer> getFolderTermFrequencies(final int folderId, final String docRef) throws Exception {
        final DocumentAnalysisLoader.File daf = DocumentAnalysisLoader.getFile(folderId, docRef);
        try (ByteArrayInputStream documentAnalysisJsonStream = new ByteArrayInputStream(daf.getContent().getBytes(StandardCharsets.UTF_8))) {
            DocumentAnalysis documentAnalysis = DocumentAnalysisJsonEventParser.parse(documentAnalysisJsonStream);
            return Optional.ofNullable(documentAnalysis.getFolderDictionaryTerms())
                    .map(terms -> terms
                            .getFolderDictionaryTerm()
                            .stream()
                            .collect(Collectors.toMap(term -> term.getId().toString(), FolderDictionaryTermIdAsAttribute::getOccurences))
                    )
                    .orElseGet(Collections::emptyMap);
        }
    }

    /**
     * Builds one ParagraphInfo per stored paragraph, then one per stored Excel cell of the
     * document, in that order. Heading paths are attached only when the heading list carries an
     * available attribute. paragraphIndex, pageNumber and sectionNumber carry over from one item
     * to the next, so a PDF paragraph keeps index -1, and Excel cells reuse the last page and
     * section seen in the paragraph pass.
     */
    public List<ParagraphInfo> getDocumentParagraphs(final DocType docType, final DocumentAnalysisLoader.File daf, final int folderId, final String docRef) throws Exception {
        final TermInstanceHelper helper = createTermInstanceHelper(docRef);
        final DocHeadingMap headingMap = helper.getDocumentHeadings(folderId, docRef, new DocHeadingMap());
        final boolean headingsAvailable = headingMap.getHeadingList().getAttribute("available") != null;
        final NodeList headings = headingMap.getHeadingList().getElementsByTagName("Heading");
        final Map<String, String> symbolsMap = getMapOfSymbols(folderId, docRef);
        final DocumentRepository documentRepository = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class);
        // Paragraph and cell rows are keyed by database id, so the document name is resolved to
        // its id first.
        final int docId = documentRepository.getDocIdForFolderIdAndDocRef(folderId, docRef);

        final List<ParagraphInfo> paragraphsInfoList = new ArrayList<>();
        int paragraphIndex = -1;
        String pageNumber = "";
        String sectionNumber = "";
        ParagraphInfo paragraphInfo = null;

        final ParagraphRepository paragraphRepository = ApplicationContextUtils.getApplicationContext().getBean(ParagraphRepository.class);
        // Each streamed row is a JSON string that can hold several paragraphs, and rows are parsed
        // one at a time instead of loading the whole document.
        final Stream<String> paragraphRowsList = paragraphRepository.streamParagraphsStatsByDocumentId(docId);
        final Iterator<String> paragraphRowsIterator = paragraphRowsList.iterator();
        while(paragraphRowsIterator.hasNext()) {
            try (InputStream inputStream = new ByteArrayInputStream(paragraphRowsIterator.next().getBytes(StandardCharsets.UTF_8))) {
                ArrayList<Paragraph> paragraphsAnalysisList = (ArrayList<Paragraph>) ParagraphAnalysisJsonEventParser.parse(inputStream);
                for (final Paragraph paragraphAnalysis : paragraphsAnalysisList) {
                    // Word paragraphs are located by index and PDF paragraphs by page; other types
                    // leave both values as they were.
                    if (docType == DocType.Word) {
                        paragraphIndex = paragraphAnalysis.getIndex();
                    } else if (docType == DocType.PDF) {
                        pageNumber = String.valueOf(paragraphAnalysis.getPageNumber());
                    }
                    sectionNumber = paragraphAnalysis.getSectionNumber();

                    List<String> headingPath = null;
                    if (headingsAvailable) {
                        headingPath = getParagraphHeadingInfo(docRef, headings, symbolsMap, paragraphIndex);
                    }
                    paragraphInfo = new ParagraphInfo(paragraphAnalysis.getText(), paragraphIndex, null, headingPath, pageNumber);
                    if (docType == DocType.PDF) {
                        paragraphInfo.pageNo = pageNumber;
                    }
                    paragraphInfo.sectionNumber = sectionNumber;
                    // A numbering symbol becomes the section label only when the paragraph has no
                    // section number of its own. For example, a list item with an empty
                    // sectionNumber takes the symbol stored in symbolsMap under its symbol id.
                    if (paragraphAnalysis.getNumbering() != null) {
                        final String symbolId = String.valueOf(paragraphAnalysis.getNumbering().getSymbolId());
                        String symbol = "";
                        if (symbolsMap != null) {
                            symbol = getSymbol(symbolsMap, paragraphInfo, symbolId);
                        }
                        // Will not replace sectionNum if there is a value for it, e.g. pdf sections.
                        paragraphInfo.sectionNumber = StringUtils.isEmpty(sectionNumber) ? symbol : sectionNumber;
                    }
                    paragraphsInfoList.add(paragraphInfo);
                }
            } catch (Exception e) {
                // A row that fails to parse is logged and skipped, so the rest of the document is
                // still returned.
                log.error(e.getMessage(), e);
            }
        }
        // Closes the repository stream once all rows have been consumed.
        paragraphRowsList.close();

        final CellRepository cellRepository = ApplicationContextUtils.getApplicationContext().getBean(CellRepository.class);
        final ExcelAnalysisJsonEventParser excelAnalysisJsonEventParser = new ExcelAnalysisJsonEventParser(cellRepository, docId);
        // The parser pulls Excel rows one by one from the cell repository for this document id,
        // and every cell of every row becomes its own entry.
        while (excelAnalysisJsonEventParser.hasNextExcelRow()) {
            final ExcelRow excelRow = excelAnalysisJsonEventParser.getNextExcelRow();
            for (final ExcelCell excelCell : excelRow.getCells()) {
                paragraphIndex = Integer.parseInt(String.valueOf(excelCell.getIndex()));
                final int columnNumber = Integer.parseInt(String.valueOf(excelCell.getCell()));
                final int rowNumber = Integer.parseInt(String.valueOf(excelCell.getRow()));

                List<String> headingPath = null;
                if (headingsAvailable) {
                    headingPath = getParagraphHeadingInfo(docRef, headings, symbolsMap, paragraphIndex);
                }
                paragraphInfo = new ParagraphInfo(excelCell.getText(), paragraphIndex, null, headingPath, pageNumber);
                paragraphInfo.sectionNumber = sectionNumber;
                // Names the cell with the column name from ExcelTermInstanceHelper followed by the
                // row number.
                paragraphInfo.setParagraphName(ExcelTermInstanceHelper.getExcelColumnName(columnNumber) + rowNumber);
                paragraphsInfoList.add(paragraphInfo);
            }
        }

        return paragraphsInfoList;
    }

    /**
     * Looks up the document's stored name and sends the file that FileSystemUtils.proxy resolves
     * for this folder and document as a download.
     */
    public void streamDocument(
            int documentId,
            int folderId,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, SQLException {

        DocumentStore docStore = new DocumentStore();
        VTDocument doc = docStore.getDocument(documentId);
        streamDocument(doc.getName(), FileSystemUtils.proxy(folderId, documentId), request, response);
    }

    /**
     * Download variant that always adds an attachment Content-Disposition header.
     */
    public void streamDocument(final String fileName, final File file, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        streamDocument(fileName, file, true, request, response);
    }

    /**
     * Copies a file into the response with a content type chosen from the file name. Later checks
     * override earlier ones: the Word binary type is the default, PDF and Word 2007 names replace
     * it, and then Excel, csv and zip names set their own types. FileSystemUtils.release runs in
     * finally, whether or not the copy succeeds.
     */
    public void streamDocument(String fileName, final File file, final boolean isDownload, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        try (FileInputStream fileStream = new FileInputStream(file)) {
            final ServletOutputStream responseStream = response.getOutputStream();

            String contentType = "application/msword;charset=US-ASCII";

            contentType = FileTypeUtils.isPdfFile(fileName) ? "application/pdf;charset=UTF-8" : contentType;
            contentType = FileTypeUtils.isWord07File(fileName) ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : contentType;

            if (FileTypeUtils.isExcelFile(fileName)) {
                final var macroService = ApplicationContextUtils.getApplicationContext().getBean(MacroService.class);
                // A workbook with macros is renamed to .xlsm before its content type is looked up,
                // so both the type and the download name reflect the macro format; "budget.xlsx"
                // becomes "budget.xlsm".
                if (macroService.fileContainsMacros(file)) {
                    fileName = fileName.substring(0, fileName.lastIndexOf('.')) + ".xlsm";
                }
                contentType = FileTypeUtils.getExcelContentType(fileName);
            } else if (fileName.toLowerCase().endsWith("csv")) {
                contentType = "text/csv";
            } else if (fileName.toLowerCase().endsWith("zip")) {
                contentType = "application/zip";
            }
            response.setContentType(contentType);

            response.setContentLength((int) file.length());

            // Firefox receives the name as ASCII bytes, with unmappable characters replaced by
            // '?', while other browsers receive an encoded name. The User-Agent header must be
            // present, since it is lowercased with no null check.
            fileName = request.getHeader("User-Agent").toLowerCase().contains("firefox")
                    ? new String(fileName.getBytes(StandardCharsets.US_ASCII))
                    : WebServiceHelper.encodeURLParameter(fileName);

            if (isDownload) {
                response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            }

            // Copies the file in 1 MiB chunks until read reports the end of the file, then flushes
            // and closes the response stream.
            byte[] data = new byte[1048576];
            int bytesRead;
            while ((bytesRead = fileStream.read(data)) > 0) {
                responseStream.write(data, 0, bytesRead);
            }
            responseStream.flush();
            responseStream.close();
        } finally {
            FileSystemUtils.release(file);
        }
    }

    /**
     * Folder-wide convenience overload: it parses by paragraph, does not split by search term and
     * passes limit 0.
     */
    public Map<String, List<ParagraphInfo>> getDocSetTermInstances(
            final String xmlElementName,
            final int folderId,
            final String[] selectedTermsArray,
            final boolean includeAllParagraphs,
            final boolean useMultipleColours) throws SQLException {
        return getDocSetTermInstances(xmlElementName, folderId, selectedTermsArray, includeAllParagraphs, true, false, useMultipleColours, 0);
    }

    /**
     * Collects term instances for each document in the folder listing, keyed by document name in
     * listing order through LinkedHashMap. A document whose lookup fails maps to null, because
     * getTermInstances returns null on error.
     */
    public Map<String, List<ParagraphInfo>> getDocSetTermInstances(final String xmlElementName, final int folderId,
                                                                   final String[] selectedTermsArray,
                                                                   final boolean includeAllParagraphs,
                                                                   final boolean parseByParagraph,
                                                                   final boolean splitBySearchTerm,
                                                                   final boolean useMultipleColours,
                                                                   final int limit) throws SQLException {
        final Map<String, List<ParagraphInfo>> docSentenceMap = new LinkedHashMap<>();

        final List<String> docs = FileSystemUtils.listDocuments(folderId);
        for (final String doc : docs) {
            docSentenceMap.put(doc, getTermInstances(xmlElementName, folderId, doc, selectedTermsArray, includeAllParagraphs, false, parseByParagraph, splitBySearchTerm, useMultipleColours, limit, true, Collections.emptyList()));
        }

        return docSentenceMap;
    }

    /**
     * Unlike getTermInstances, a failure here is logged and yields an empty list rather than null.
     */
    public List<ParagraphInfo> getShreddingNextgenDocListTermInstances(final NextgenTermInstanceParams nextgenTermInstanceParams) {
        try {
            final TermInstanceHelper helper = createTermInstanceHelper(nextgenTermInstanceParams.getDocumentName());
            return helper.getShreddingTermInstances(nextgenTermInstanceParams);
        } catch (final Exception e) {
            log.error(e.getMessage(), e);
            return List.of();
        }
    }

    /**
     * Same as the folder-wide variant, but only documents named in docList are processed, and the
     * map order follows the folder listing rather than docList.
     */
    public Map<String, List<ParagraphInfo>> getDocListTermInstances(final String xmlElementName,
                                                                    final int folderId,
                                                                    final List<String> docList,
                                                                    final String[] selectedTermsArray,
                                                                    final boolean includeAllParagraphs,
                                                                    final boolean parseByParagraph,
                                                                    final boolean splitBySearchTerm,
                                                                    final boolean useMultipleColours,
                                                                    final int limit,
                                                                    final List<String> ignoreList) throws SQLException {
        final Map<String, List<ParagraphInfo>> docSentenceMap = new LinkedHashMap<>();
        final List<String> docs = FileSystemUtils.listDocuments(folderId);

        for (final String doc : docs) {
            if (docList.contains(doc)) {
                docSentenceMap.put(doc, getTermInstances(xmlElementName, folderId, doc, selectedTermsArray, includeAllParagraphs, false, parseByParagraph, splitBySearchTerm, useMultipleColours, limit, true, ignoreList));
            }
        }

        return docSentenceMap;
    }

    /**
     * Paragraph-range variant that passes fromParaIndex and toParaIndex to the helper instead of a
     * limit.
     */
    public Map<String, List<ParagraphInfo>> getDocListTermInstances(final String xmlElementName,
                                                                    final int folderId,
                                                                    final List<String> docList,
                                                                    final String[] selectedTermsArray,
                                                                    final boolean includeAllParagraphs,
                                                                    final boolean parseByParagraph,
                                                                    final boolean splitBySearchTerm,
                                                                    final boolean useMultipleColours,
                                                                    final int fromParaIndex,
                                                                    final int toParaIndex,
                                                                    final List<String> ignoreList) throws SQLException {
        final Map<String, List<ParagraphInfo>> docSentenceMap = new LinkedHashMap<>();
        final List<String> docs = FileSystemUtils.listDocuments(folderId);

        for (final String doc : docs) {
            if (docList.contains(doc)) {
                docSentenceMap.put(doc, getTermInstances(xmlElementName, folderId, doc, selectedTermsArray, includeAllParagraphs, false, parseByParagraph, splitBySearchTerm, useMultipleColours, fromParaIndex, toParaIndex, true, ignoreList));
            }
        }

        return docSentenceMap;
    }

    /**
     * Shortest overload; parseByParagraph defaults to true.
     */
    public List<ParagraphInfo> getTermInstances(String xmlElementName, int folderId, String docRef, String[] selectedTermsArray, boolean includeAllParagraphs) {
        return getTermInstances(xmlElementName, folderId, docRef, selectedTermsArray, includeAllParagraphs, true);
    }

    /**
     * Fills in the remaining flags: highlightAllTerms false, splitBySearchTerm false,
     * useMultipleColours true, limit 0, displayRefsInContent true and an empty ignore list.
     */
    public List<ParagraphInfo> getTermInstances(final String xmlElementName,
                                                final int folderId,
                                                final String docRef,
                                                final String[] selectedTermsArray,
                                                final boolean includeAllParagraphs,
                                                final boolean parseByParagraph) {
        return getTermInstances(xmlElementName, folderId, docRef, selectedTermsArray, includeAllParagraphs, false, parseByParagraph, false, true, 0, true, Collections.emptyList());
    }

    /**
     * Main entry for one document. A null term array becomes an empty list, and the helper for the
     * file type does the work. Any exception is logged at warn level and turns into a null return,
     * so callers must handle null.
     */
    public List<ParagraphInfo> getTermInstances(final String xmlElementName,
                                                final int folderId,
                                                final String docRef,
                                                final String[] selectedTermsArray,
                                                final boolean includeAllParagraphs,
                                                final boolean highlightAllTerms,
                                                final boolean parseByParagraph,
                                                final boolean splitBySearchTerm,
                                                final boolean useMultipleColours,
                                                final int limit,
                                                final boolean displayRefsInContent,
                                                final List<String> ignoreList) {
        final List<String> selectedTerms = selectedTermsArray != null ? Arrays.stream(selectedTermsArray).toList() : new ArrayList<>();

        try {
            final TermInstanceHelper helper = createTermInstanceHelper(docRef);
            return helper.getTermInstances(xmlElementName, folderId, docRef, selectedTerms, includeAllParagraphs, highlightAllTerms, parseByParagraph, splitBySearchTerm, useMultipleColours, limit, displayRefsInContent, ignoreList);
        } catch (Exception e) {
            log.warn("Error getting term instances: {}", CommonUtils.getStackTrace(e));
        }

        return null;
    }

    /**
     * Range counterpart of the method above, with the same null-on-error behaviour.
     */
    public List<ParagraphInfo> getTermInstances(final String xmlElementName,
                                                final int folderId,
                                                final String docRef,
                                                final String[] selectedTermsArray,
                                                final boolean includeAllParagraphs,
                                                final boolean highlightAllTerms,
                                                final boolean parseByParagraph,
                                                final boolean splitBySearchTerm,
                                                final boolean useMultipleColours,
                                                final int fromParaIndex,
                                                final int toParaIndex,
                                                final boolean displayRefsInContent,
                                                final List<String> ignoreList) {
        final List<String> selectedTerms = selectedTermsArray != null ? Arrays.stream(selectedTermsArray).toList() : new ArrayList<>();

        try {
            final TermInstanceHelper helper = createTermInstanceHelper(docRef);
            return helper.getTermInstances(xmlElementName, folderId, docRef, selectedTerms, includeAllParagraphs, highlightAllTerms, parseByParagraph, splitBySearchTerm, useMultipleColours, fromParaIndex, toParaIndex, displayRefsInContent, ignoreList);
        } catch (final Exception e) {
            log.warn("Error getting term instances: {}", CommonUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Chooses the helper from the next-gen document's name; errors are logged and null is
     * returned.
     */
    public List<ParagraphInfo> getTermInstances(final NextgenDocument nextgenDocument) {
        try {
            final TermInstanceHelper helper = createTermInstanceHelper(nextgenDocument.getName());
            return helper.getTermInstances(nextgenDocument);
        } catch (Exception e) {
            log.warn("Error getting term instances: {}", CommonUtils.getStackTrace(e));
        }

        return null;
    }

    /**
     * metricsToShow must not be null: it is converted before the try block, so a null array throws
     * instead of returning null. Helper failures are logged only at debug level and yield null.
     */
    public List<ParagraphInfo> getPlainLanguageInstances(final String[] metricsToShow,
            final int folderId, final String docRef, final String languageDetected) {
        final List<String> metrics = Arrays.asList(metricsToShow);

        try {
            final TermInstanceHelper helper = createTermInstanceHelper(docRef);
            return helper.getPlainLanguageInstances(metrics, folderId, docRef, languageDetected);
        } catch (Exception e) {
            log.debug("Error getting plain language instances", e);
        }

        return null;
    }

    /**
     * Writes one JSON node per heading into the open array and recurses into child Heading
     * elements found by XPath. It returns two flags to the caller. Flag [0] is true when any
     * heading at this level has status pass or has an expanded descendant. Flag [1] is true when
     * any heading here is an empty leaf (wordCount "0" and no children) or has one below it.
     */
    private boolean[] createHeadingsJSON(
            NodeList headings,
            String parentColour,
            JSONStringer json,
            XPath xpath,
            String docName,
            int documentId,
            ArrayList<String> headingPath,
            String docSet,
            int docSetId) throws XPathExpressionException {
        boolean expandParent = false;
        boolean coloriseParent = false;

        for (int i = 0; i < headings.getLength(); i++) {
            boolean expandThis = false;
            boolean colouriseThis = false;
            final Node heading = headings.item(i);

            String colour = null;
            String text = XMLUtils.getCDataText(heading.getFirstChild());

            // Top-level headings get the palette colour for their text, lowercased so it can later
            // be looked up in HTML_COLOURS when passed down as parentColour.
            if (parentColour == null) {
                colour = getTermColour(text).toLowerCase();
            } else {
                // Deeper headings get a shade of their top-level ancestor's colour scaled by
                // level; level 2 asks getModifiedColour for 20 percent. The level attribute must
                // be numeric here, or parsing throws.
                final int level = Integer.parseInt(((Element) heading).getAttribute(LEVEL));
                colour = getModifiedColour(parentColour, level * 10);
            }

            final String status = ((Element) heading).getAttribute(STATUS);

            json.object();
            json.key("name").value(text);
            json.key("text").value(text);
            json.key(LEVEL).value(((Element) heading).getAttribute(LEVEL));
            json.key("paragraphIndex").value(((Element) heading).getAttribute("paragraph"));
            json.key("occurences").value(((Element) heading).getAttribute("size"));
            String wordCount = ((Element) heading).getAttribute("wordCount");
            wordCount = wordCount.isEmpty() ? "" : wordCount;
            json.key("wordCount").value(wordCount);
            json.key(STATUS).value(status);
            json.key("headingColour").value(colour);
            json.key("isMandatory").value("yes");
            json.key("isType").value("yes");
            json.key("uiProvider").value("col");
            json.key(ICON_CLS).value("no-icon");
            json.key("docName").value(docName);
            json.key("docSet").value(docSet);
            json.key(DOCUMENT_ID).value(documentId);
            json.key(DOC_SET_ID).value(docSetId);

            final ArrayList<String> childHeadingPath = new ArrayList<>();
            childHeadingPath.addAll(headingPath);
            childHeadingPath.add(text);
            json.key("headingPath").value(childHeadingPath);

            final NodeList childHeadings = (NodeList) xpath.evaluate("Heading", heading, XPathConstants.NODESET);
            boolean hasChildNodes = childHeadings.getLength() != 0;

            json.key("leaf").value(!hasChildNodes);
            json.key("emptyLeaf").value(wordCount.equals("0") && !hasChildNodes);
            // A childless heading with zero words is marked empty; for a heading with children,
            // this value is replaced by the children's result below.
            colouriseThis = wordCount.equals("0") && !hasChildNodes;

            if (hasChildNodes) {
                json.key("children").array();
                boolean[] childResult = createHeadingsJSON(
                        childHeadings,
                        parentColour == null ? colour : parentColour,
                        json,
                        xpath,
                        docName,
                        documentId,
                        childHeadingPath,
                        docSet,
                        docSetId);

                // expandThis starts false, so a heading is expanded only when one of its children
                // has status pass or is itself expanded.
                expandThis = expandThis || childResult[0];
                colouriseThis = childResult[1];

                json.endArray();
            }
            json.key("expanded").value(expandThis);
            json.key("emptyChild").value(colouriseThis);
            json.endObject();
            // The flags propagate upward: one empty leaf marks emptyChild on every ancestor along
            // its path, and a heading with status pass expands its parent, not itself.
            coloriseParent = colouriseThis || coloriseParent || wordCount.equals("0") && !hasChildNodes;
            expandParent = expandParent || expandThis || ((Element) heading).getAttribute(STATUS).equals("pass");
        }

        return new boolean[]{expandParent, coloriseParent};

    }

    /**
     * Builds the JSON tree of document headings for a folder or a single document.
     *
     * @param docSet name of the folder
     * @return headings tree as a JSON array
     * @throws XPathExpressionException if there is a problem with the xpath expression
     */
    public String getHeadingsJSON(
            String docSet,
            String docRef,
            int documentId,
            int docSetId) throws XPathExpressionException {
        // Loads every document of the folder when docRef is null, or wraps the given name and id
        // in a VTDocument otherwise. It sorts the documents by VTDocument's natural order and
        // emits one level-0 node per document, with that document's heading tree as children.
        final XPath xpath = XPathFactory.newInstance().newXPath();

        final JSONStringer json = new JSONStringer();
        json.array();

        final ArrayList<VTDocument> docRefs = new ArrayList<>();
        if (docRef == null) {
            final DocumentStore ds = new DocumentStore();
            // A failure while listing the folder is logged and produces an empty array instead of
            // an exception.
            try {
                docRefs.addAll(ds.getDocumentsInFolder(docSetId));
            } catch (final Exception e) {
                log.error("Cannot retrieve document list from database: {}", e.getMessage());
                log.error(CommonUtils.getStackTrace(e));
            }
        } else {
            final VTDocument doc = new VTDocument();
            doc.setId(documentId);
            doc.setName(docRef);
            docRefs.add(doc);
        }

        Collections.sort(docRefs);

        for (final VTDocument doc : docRefs) {
            // Get Headings
            DocHeadingMap headingMap = null;

            final String docName = doc.getName();
            // A failed heading lookup is logged and leaves headingMap null, which makes the
            // document a leaf below.
            try {
                headingMap = getDocumentHeadings(docSetId, docName);
            } catch (final Exception e) {
                log.warn("Error getting document headings: {}", CommonUtils.getStackTrace(e));
            }

            json.object();
            json.key("name").value(docName);
            json.key("text").value(docName);
            json.key("vtid").value(doc.getId());

            // The icon class follows the file type: PDF, Excel, or Word for any other name.
            if (FileTypeUtils.isPdfFile(docName)) {
                json.key(ICON_CLS).value("pdf-icon");
            } else if (FileTypeUtils.isExcelFile(docName)) {
            	json.key(ICON_CLS).value("excel-icon");
            } else {
                json.key(ICON_CLS).value("word-icon");
            }
            json.key("uiProvider").value("col");
            json.key(LEVEL).value("0");
            json.key("containsTerms").value("");
            json.key("headingPath").value("");
            json.key("docName").value(docName);
            json.key("docId").value(doc.getId());
            json.key("docSetId").value(docSetId);

            if (headingMap != null && headingMap.getHeadingList().getChildNodes().getLength() > 0) {
                json.key("children").array();
                // Top-level headings start with no parent colour and an empty path, so each takes
                // a palette colour and uses its own text as the first path element.
                this.createHeadingsJSON(headingMap.getHeadingList().getChildNodes(), null, json, xpath, docName, doc.getId(), new ArrayList<>(), docSet, docSetId);
                json.endArray();
            } else {
                json.key("leaf").value(true);
            }

            json.endObject();
        }

        json.endArray();

        return json.toString();
    }

    /**
     * Delegates to the helper for the file type; getDocumentParagraphs looks numbering symbols up
     * in the result by symbol id.
     */
    public Map<String, String> getMapOfSymbols(final int folderId, final String docRef) throws ParserConfigurationException {
        final TermInstanceHelper helper = createTermInstanceHelper(docRef);
        return helper.getMapOfSymbols(folderId, docRef);
    }

    /**
     * Delegates the heading-path lookup for one paragraph index to the helper chosen by docRef.
     */
    public List<String> getParagraphHeadingInfo(final String docRef, final NodeList headings, final Map<String, String> symbols, final int paragraphIndex) {
        final TermInstanceHelper helper = createTermInstanceHelper(docRef);
        return helper.getParagraphHeadingInfo(headings, symbols, paragraphIndex);
    }

    /**
     * Looks the symbol up by id; an unknown id gives null.
     */
    private String getSymbol(Map<String, String> symbols, ParagraphInfo info, String symbolId) {
        return symbols.get(symbolId);
    }

    /**
     * Gives the helper a fresh DocHeadingMap, which the helper fills and returns.
     */
    public DocHeadingMap getDocumentHeadings(final int folderId, final String docRef) throws Exception {
        final DocHeadingMap docInfo = new DocHeadingMap();
        final TermInstanceHelper helper = createTermInstanceHelper(docRef);
        return helper.getDocumentHeadings(folderId, docRef, docInfo);
    }

    /**
     * Method to get the xml containing all the dictionary terms used in a folder or document
     *
     * @param request           request carrying the documentId and docSetId parameters
     * @param encodeForFrontEnd decides whether to return HTML-escaped or raw output
     * @return A DOM document with all the dictionary terms
     */
    public Document getDictionaryTermsXml(final HttpServletRequest request, final boolean encodeForFrontEnd) throws TransformerFactoryConfigurationError, Exception {
        // A missing documentId means the whole folder, represented by -1; docSetId is required and
        // must be numeric.
        final int documentId = request.getParameter("documentId") != null ? Integer.parseInt(request.getParameter("documentId")) : -1;
        final int folderId = Integer.parseInt(request.getParameter("docSetId"));

        final DocumentStore store = new DocumentStore();
        // Document mode needs the stored name for the helper and, later, the document's dictionary
        // id.
        final VTDocument document = (documentId == -1) ? null : store.getDocument(documentId);
        final String docRef = (document == null) ? null : document.getName();
        final Folder folder = store.getFolder(folderId);
        Integer dictionaryId = null;
        final List<VTDocument> docIdList = new DocumentStore().getDocumentsInFolder(folderId);

        // Name-to-id map that supplies the DocId attribute on each per-document node.
        final Map<String, Integer> docNameIdMap = new HashMap<>();
        for (final VTDocument vtDocument : docIdList) {
            docNameIdMap.put(vtDocument.getName(), vtDocument.getId());
        }

        // Fetch the document dictionary terms frequency analysis for all documents in the doc set
        final Map<String, Map<String, Integer>> docSetDocumentsDictionaryTermsFrequency = new HashMap<>();

        final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        // Prevent XXE
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        final Document responseDoc = dbFactory.newDocumentBuilder().newDocument();

        final Element termsRoot = responseDoc.createElement("Terms");

        // These bounds drive the heat-map colours and track single per-document counts, not the
        // summed totals.
        int maxDocumentDictionaryTermsCount = 0;
        int minDocumentDictionaryTermsCount = 0;

        Map<String, Integer> dictionaryTermsFrequency = new HashMap<>();

        //if running entire doc set
        if (docRef == null) {
            final List<String> docNames = FileSystemUtils.listDocuments(folderId);
            for (final String docName : docNames) {
                // In folder mode, each document's term frequencies are read from its analysis file
                // and summed per term id into dictionaryTermsFrequency.
                final Map<String, Integer> folderTermFrequencies = getFolderTermFrequencies(folderId, docName);
                for (final Map.Entry<String, Integer> entry : folderTermFrequencies.entrySet()) {
                    final String dictionaryTerm = entry.getKey();
                    final int thisDictionaryTermFreq = entry.getValue();

                    // Get the previous count for this term so we have a cumulative value
                    final int previousDictionaryTermFrequency = dictionaryTermsFrequency.get(dictionaryTerm) == null ?
                            0 : dictionaryTermsFrequency.get(dictionaryTerm);

                    // Reaggregate the dictionary term frequency value
                    dictionaryTermsFrequency.put(dictionaryTerm, previousDictionaryTermFrequency + thisDictionaryTermFreq);

                    // Keep track of max document count
                    if (thisDictionaryTermFreq > 0 && thisDictionaryTermFreq > maxDocumentDictionaryTermsCount) {
                        // The first positive count always lands in max, and min is set only by a
                        // positive count that does not exceed the current max. Reading 7 then 3
                        // gives max 7 and min 3, while reading 3 then 7 leaves min 0 and max 7.
                        maxDocumentDictionaryTermsCount = thisDictionaryTermFreq;
                        // Keep track of min document count
                    } else if (thisDictionaryTermFreq > 0 && (thisDictionaryTermFreq < minDocumentDictionaryTermsCount ||
                            minDocumentDictionaryTermsCount == 0)) {
                        minDocumentDictionaryTermsCount = thisDictionaryTermFreq;
                    }
                }

                // Map per document dictionary term frequency
                docSetDocumentsDictionaryTermsFrequency.put(docName, folderTermFrequencies);

                // In folder mode, dictionaryId comes from the folder; it is assigned once per
                // document, with the same value each time.
                dictionaryId = folder.getDictionaryId();
            }
        } else { //singular document report
            // Document mode takes frequencies and min/max from DocumentTerms and adds the
            // document's paragraph count as a root attribute.
            // docSetDocumentsDictionaryTermsFrequency stays empty, so no Document children are
            // written.
            final DocumentTerms docTerms = new DocumentTerms(folderId, docRef);
            dictionaryTermsFrequency = docTerms.getTermFrequencies();

            minDocumentDictionaryTermsCount = docTerms.getMinTermCount();
            maxDocumentDictionaryTermsCount = docTerms.getMaxTermCount();

            final TermInstanceHelper helper = createTermInstanceHelper(docRef);
            final Element documentInfo = helper.getDocumentInfo(folderId, docRef);
            termsRoot.setAttribute("ParagraphCount", documentInfo.getAttributes().getNamedItem("Paragraphs").getTextContent());
            dictionaryId = document.getDictionaryId();
        }

        final var dictionaryHomePageService = ApplicationContextUtils.getApplicationContext().getBean(DictionaryHomePageService.class);
        // Every term of the dictionary is listed, including those not found, which get Occurences
        // 0.
        final DictionaryContent dictionaryContent = dictionaryHomePageService.loadDictionaryContent(dictionaryId);
        final DictionaryService dictionaryService = ApplicationContextUtils.getApplicationContext().getBean(DictionaryService.class);
        final List<DictionaryTerm> dictionaryTerms = dictionaryService.mapDictionaryContentToDictionaryTermList(dictionaryContent);

        for (final DictionaryTerm dictionaryTerm : dictionaryTerms) {
            final Element dictionaryTermNode = responseDoc.createElement("DictionaryTerm");
            final Integer occ = dictionaryTermsFrequency.get(dictionaryTerm.getId().toString()); //actual occurrences for document or doc-set depending on report
            dictionaryTermNode.setAttribute(OCCURENCES, "" + (occ == null ? 0 : occ));
            // encodeForFrontEnd HTML-escapes Category, Text and Description, while RawText always
            // holds the unescaped term.
            final String category = encodeForFrontEnd ? StringEscapeUtils.escapeHtml4(dictionaryTerm.category) : dictionaryTerm.category;
            dictionaryTermNode.setAttribute("Category", category);
            dictionaryTermNode.setAttribute("dictionaryTermType", String.valueOf(dictionaryTerm.getDictionaryTermType().getValue()));
            final Element text = responseDoc.createElement("Text");
            final String term = encodeForFrontEnd ? StringEscapeUtils.escapeHtml4(dictionaryTerm.term) : dictionaryTerm.term;
            text.setTextContent(term);
            dictionaryTermNode.appendChild(text);
            Element rawText = responseDoc.createElement("RawText");
            rawText.setTextContent(dictionaryTerm.term);
            dictionaryTermNode.appendChild(rawText);
            final Element desc = responseDoc.createElement("Description");
            final String description = encodeForFrontEnd ? StringEscapeUtils.escapeHtml4(dictionaryTerm.description) : dictionaryTerm.description;
            desc.setTextContent(description);
            dictionaryTermNode.appendChild(desc);

            final Element termId = responseDoc.createElement("Id");
            termId.setTextContent(dictionaryTerm.getId().toString());

            dictionaryTermNode.appendChild(termId);

            // Folder mode only: writes one Document child per document where the term occurs. Its
            // value is "count,background colour,text colour", scaled between the per-document min
            // and max.
            for (final Map.Entry<String, Map<String, Integer>> entry : docSetDocumentsDictionaryTermsFrequency.entrySet()) {
                final String docName = entry.getKey();
                final Map<String, Integer> termAndFrequency = entry.getValue();
                final Integer occurrences = termAndFrequency.get(dictionaryTerm.getId().toString());

                //if doc-set has occurrences for this term...display it, otherwise, don't create child node
                if (occurrences != null && occurrences > 0) {
                    final Element doc = responseDoc.createElement("Document");
                    doc.setAttribute("Name", docName);
                    doc.setAttribute("DocId", "" + docNameIdMap.get(docName));
                    doc.setAttribute(OCCURENCES,
                            (occurrences != null ? occurrences.toString() : "0") + "," +
                                    HeatMapHelper.get2ColourGradiantColour(minDocumentDictionaryTermsCount, maxDocumentDictionaryTermsCount, occurrences, true) + "," + HeatMapHelper.get2ColourTextColour(minDocumentDictionaryTermsCount, maxDocumentDictionaryTermsCount, occurrences, true));
                    dictionaryTermNode.appendChild(doc);
                }
            }
            termsRoot.appendChild(dictionaryTermNode);
        }

        responseDoc.appendChild(termsRoot);

        return responseDoc;
    }

    /**
     * Maps lowercase colour names to six-digit hex RGB for getModifiedColour; lookups must match a
     * key exactly, including case.
     */
    protected static final Map<String, String> HTML_COLOURS = Map.ofEntries(
            entry("aliceblue", "f0f8ff"),
            entry("antiquewhite", "faebd7"),
            entry("aqua", "00ffff"),
            entry("aquamarine", "7fffd4"),
            entry("azure", "f0ffff"),
            entry("beige", "f5f5dc"),
            entry("bisque", "ffe4c4"),
            entry("black", "000000"),
            entry("blanchedalmond", "ffebcd"),
            entry("blue", "0000ff"),
            entry("blueviolet", "8a2be2"),
            entry("brown", "a52a2a"),
            entry("burlywood", "deb887"),
            entry("cadetblue", "5f9ea0"),
            entry("chartreuse", "7fff00"),
            entry("chocolate", "d2691e"),
            entry("coral", "ff7f50"),
            entry("cornflowerblue", "6495ed"),
            entry("cornsilk", "fff8dc"),
            entry("crimson", "dc143c"),
            entry("cyan", "00ffff"),
            entry("darkblue", "00008b"),
            entry("darkcyan", "008b8b"),
            entry("darkgoldenrod", "b8860b"),
            entry("darkgray", "a9a9a9"),
            entry("darkgreen", "006400"),
            entry("darkkhaki", "bdb76b"),
            entry("darkmagenta", "8b008b"),
            entry("darkolivegreen", "556b2f"),
            entry("darkorange", "ff8c00"),
            entry("darkorchid", "9932cc"),
            entry("darkred", "8b0000"),
            entry("darksalmon", "e9967a"),
            entry("darkseagreen", "8fbc8f"),
            entry("darkslateblue", "483d8b"),
            entry("darkslategray", "2f4f4f"),
            entry("darkturquoise", "00ced1"),
            entry("darkviolet", "9400d3"),
            entry("deeppink", "ff1493"),
            entry("deepskyblue", "00bfff"),
            entry("dimgray", "696969"),
            entry("dodgerblue", "1e90ff"),
            entry("feldspar", "d19275"),
            entry("firebrick", "b22222"),
            entry("floralwhite", "fffaf0"),
            entry("forestgreen", "228b22"),
            entry("fuchsia", "ff00ff"),
            entry("gainsboro", "dcdcdc"),
            entry("ghostwhite", "f8f8ff"),
            entry("gold", "ffd700"),
            entry("goldenrod", "daa520"),
            entry("gray", "808080"),
            entry("green", "008000"),
            entry("greenyellow", "adff2f"),
            entry("honeydew", "f0fff0"),
            entry("hotpink", "ff69b4"),
            entry("indianred ", "cd5c5c"),
            entry("indigo ", "4b0082"),
            entry("ivory", "fffff0"),
            entry("khaki", "f0e68c"),
            entry("lavender", "e6e6fa"),
            entry("lavenderblush", "fff0f5"),
            entry("lawngreen", "7cfc00"),
            entry("lemonchiffon", "fffacd"),
            entry("lightblue", "add8e6"),
            entry("lightcoral", "f08080"),
            entry("lightcyan", "e0ffff"),
            entry("lightgoldenrodyellow", "fafad2"),
            entry("lightgrey", "d3d3d3"),
            entry("lightgreen", "90ee90"),
            entry("lightpink", "ffb6c1"),
            entry("lightsalmon", "ffa07a"),
            entry("lightseagreen", "20b2aa"),
            entry("lightskyblue", "87cefa"),
            entry("lightslateblue", "8470ff"),
            entry("lightslategray", "778899"),
            entry("lightsteelblue", "b0c4de"),
            entry("lightyellow", "ffffe0"),
            entry("lime", "00ff00"),
            entry("limegreen", "32cd32"),
            entry("linen", "faf0e6"),
            entry("magenta", "ff00ff"),
            entry("maroon", "800000"),
            entry("mediumaquamarine", "66cdaa"),
            entry("mediumblue", "0000cd"),
            entry("mediumorchid", "ba55d3"),
            entry("mediumpurple", "9370d8"),
            entry("mediumseagreen", "3cb371"),
            entry("mediumslateblue", "7b68ee"),
            entry("mediumspringgreen", "00fa9a"),
            entry("mediumturquoise", "48d1cc"),
            entry("mediumvioletred", "c71585"),
            entry("midnightblue", "191970"),
            entry("mintcream", "f5fffa"),
            entry("mistyrose", "ffe4e1"),
            entry("moccasin", "ffe4b5"),
            entry("navajowhite", "ffdead"),
            entry("navy", "000080"),
            entry("oldlace", "fdf5e6"),
            entry("olive", "808000"),
            entry("olivedrab", "6b8e23"),
            entry("orange", "ffa500"),
            entry("orangered", "ff4500"),
            entry("orchid", "da70d6"),
            entry("palegoldenrod", "eee8aa"),
            entry("palegreen", "98fb98"),
            entry("paleturquoise", "afeeee"),
            entry("palevioletred", "d87093"),
            entry("papayawhip", "ffefd5"),
            entry("peachpuff", "ffdab9"),
            entry("peru", "cd853f"),
            entry("pink", "ffc0cb"),
            entry("plum", "dda0dd"),
            entry("powderblue", "b0e0e6"),
            entry("purple", "800080"),
            entry("red", "ff0000"),
            entry("rosybrown", "bc8f8f"),
            entry("royalblue", "4169e1"),
            entry("saddlebrown", "8b4513"),
            entry("salmon", "fa8072"),
            entry("sandybrown", "f4a460"),
            entry("seagreen", "2e8b57"),
            entry("seashell", "fff5ee"),
            entry("sienna", "a0522d"),
            entry("silver", "c0c0c0"),
            entry("skyblue", "87ceeb"),
            entry("slateblue", "6a5acd"),
            entry("slategray", "708090"),
            entry("snow", "fffafa"),
            entry("springgreen", "00ff7f"),
            entry("steelblue", "4682b4"),
            entry("tan", "d2b48c"),
            entry("teal", "008080"),
            entry("thistle", "d8bfd8"),
            entry("tomato", "ff6347"),
            entry("turquoise", "40e0d0"),
            entry("violet", "ee82ee"),
            entry("violetred", "d02090"),
            entry("wheat", "f5deb3"),
            entry("white", "ffffff"),
            entry("whitesmoke", "f5f5f5"),
            entry("yellow", "ffff00"),
            entry("yellowgreen", "9acd32")
    );

    /**
     * Parses a base-16 string, so "8b" gives 139.
     */
    static int hexToInt(String hex) {
        return Integer.valueOf(hex, 16);
    }

    /**
     * Shades a named colour for nested headings. A colour whose channel sum is at most 500 counts
     * as dark: each channel moves toward 255 by percent of its remaining distance, so green 008000
     * at 10 percent becomes rgb(26,141,26). A sum above 500 counts as light and uses 30 minus
     * percent, scaled by the channel's own value. colour must be a key of HTML_COLOURS, otherwise
     * the lookup gives null and substring throws.
     */
    static String getModifiedColour(String colour, int percent) {
        String hex = HTML_COLOURS.get(colour);
        int[] rgb = new int[]{hexToInt(hex.substring(0, 2)), hexToInt(hex.substring(2, 4)), hexToInt(hex.substring(4, 6))};
        boolean isLight = (rgb[0] + rgb[1] + rgb[2]) > 500;

        percent = isLight ? -percent + 30 : percent;

        rgb[0] += Math.round((isLight ? rgb[0] : 255 - rgb[0]) * (percent / 100f));
        rgb[1] += Math.round((isLight ? rgb[1] : 255 - rgb[1]) * (percent / 100f));
        rgb[2] += Math.round((isLight ? rgb[2] : 255 - rgb[2]) * (percent / 100f));

        return "rgb(" + rgb[0] + "," + rgb[1] + "," + rgb[2] + ")";
    }

}
