/*
 * Turns an OCDS publisher's JSON into stored search rows. Subclasses supply the source and its
 * URLs; this class builds the paged release query, fetches and parses pages and record packages
 * over HTTP, and maps a compiled release onto an OpportunitySearchOcdsRecord. A caller calls
 * buildReleasePackagesUrl, then fetchReleasePage, and feeds the returned cursor back into
 * buildReleasePackagesUrl for the next page. fetchReleasePage also keeps the raw releases of that
 * page in pageReleases, which synthesizeRecordFromRelease reads, so a synthesized record has full
 * fields only for a release of the page fetched last.
 */
package com.calvitra.nextgen.adapters;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;
import com.calvitra.nextgen.domain.OcdsRecordResponse;
import com.calvitra.nextgen.domain.OcdsReleasesPageResponse;
import com.calvitra.nextgen.exception.OpportunityException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jooq.JSONB;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * Reads an OCDS 1.1 publisher: release packages ({"releases": [...], "links": {"next": url with
 * cursor}}) and record packages ({"records": [{"ocid", "releases", "compiledRelease"}]}), and maps
 * a compiled release (or a lone release) to the stored search record.
 */
public abstract class AbstractOcdsSourceAdapter implements OcdsSourceAdapter {
    /**
     * Sent as the limit query parameter of every release-page URL.
     */
    static final int PAGE_SIZE = 100;
    /**
     * Formats window bounds with no offset and no fractional seconds, which is why
     * buildReleasePackagesUrl first moves them to UTC: a bound of 10:15:30 at +01:00 is sent as
     * 09:15:30.
     */
    private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * One client per adapter instance, created with RestClient defaults rather than from an
     * injected builder.
     */
    private final RestClient restClient = RestClient.create();
    /**
     * Parses every response body into a tree in get.
     */
    private final ObjectMapper objectMapper;
    /** The releases of the last page read, by release id, for synthesizing a record from one. */
    private final Map<String, JsonNode> pageReleases = new ConcurrentHashMap<>();

    protected AbstractOcdsSourceAdapter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /** The publisher's release-package search URL with its date-window parameters. */
    protected abstract UriComponentsBuilder releasePackagesUrl(String updatedFrom, String updatedTo);

    /**
     * Full URL of the record package for the id that getRecordLookupId returned; only fetchRecord
     * uses it.
     */
    protected abstract String recordUrl(String lookupId);

    @Override
    public String buildReleasePackagesUrl(OffsetDateTime updatedFrom, OffsetDateTime updatedTo, String cursor) {
        UriComponentsBuilder url = releasePackagesUrl(QUERY_DATE.format(updatedFrom.withOffsetSameInstant(ZoneOffset.UTC)),
                QUERY_DATE.format(updatedTo.withOffsetSameInstant(ZoneOffset.UTC))).queryParam("limit", PAGE_SIZE);
        // A null or blank cursor leaves the parameter out, which asks for the first page.
        if (cursor != null && !cursor.isBlank()) url.queryParam("cursor", cursor);
        // encode() percent-encodes the assembled query, so the cursor, which fetchReleasePage
        // decoded, is encoded exactly once here.
        return url.encode().build().toUriString();
    }

    @Override
    public OcdsReleasesPageResponse fetchReleasePage(String url) throws OpportunityException {
        JsonNode page = get(url);
        // Cleared before the loop so the map holds only this page; since all callers share the
        // adapter's one map, a page read by any caller replaces what the previous one left.
        pageReleases.clear();
        List<OpportunitySearchOcdsRelease> releases = new ArrayList<>();
        for (JsonNode release : page.path("releases")) {
            OpportunitySearchOcdsRelease stored = toRelease(release);
            // A release with no id is dropped from both the result and the map.
            if (stored == null) continue;
            releases.add(stored);
            pageReleases.put(stored.getReleaseId(), release);
        }
        String next = text(page.path("links").path("next"));
        // The cursor comes from the next link's query; with no next link this was the last page
        // and the cursor is null.
        String cursor = next == null ? null
                : UriComponentsBuilder.fromUriString(next).build().getQueryParams().getFirst("cursor");
        // getQueryParams returns values still percent-encoded, so decoding here keeps
        // buildReleasePackagesUrl from encoding them twice: %3D would otherwise go out as %253D.
        if (cursor != null) cursor = UriUtils.decode(cursor, StandardCharsets.UTF_8);
        return new OcdsReleasesPageResponse(cursor, releases);
    }

    @Override
    public OcdsRecordResponse fetchRecord(String lookupId) throws OpportunityException {
        // path never returns null: with no records array, path(0) is a missing node, which the
        // next check rejects.
        JsonNode record = get(recordUrl(lookupId)).path("records").path(0);
        // A record without a compiledRelease object counts as not found, even if it lists
        // releases.
        if (!record.path("compiledRelease").isObject()) {
            throw new OpportunityException("No record " + lookupId + " at " + getSource());
        }
        List<JsonNode> releaseNodes = new ArrayList<>();
        List<OpportunitySearchOcdsRelease> releases = new ArrayList<>();
        for (JsonNode release : record.path("releases")) {
            OpportunitySearchOcdsRelease stored = toRelease(release);
            if (stored == null) continue;
            // Linked releases carry no ocid of their own.
            if (stored.getOcid() == null) stored.setOcid(text(record.path("ocid")));
            releases.add(stored);
            releaseNodes.add(release);
        }
        JsonNode compiled = record.path("compiledRelease");
        // With no usable releases the compiled release stands in for them, and tags are then read
        // from it; toRecord ignores a compiled tag.
        OpportunitySearchOcdsRecord rec = toRecord(compiled, releaseNodes.isEmpty() ? List.of(compiled) : releaseNodes);
        // Assumes releases come oldest first: the last gives the latest id and date, and the first
        // one's date replaces the published date toRecord took from the compiled release.
        if (!releases.isEmpty()) {
            OpportunitySearchOcdsRelease latest = releases.get(releases.size() - 1);
            rec.setLatestReleaseId(latest.getReleaseId());
            rec.setLatestReleaseDate(latest.getReleaseDate());
            rec.setPublishedDate(releases.get(0).getReleaseDate());
        }
        return new OcdsRecordResponse(rec, releases);
    }

    @Override
    public OpportunitySearchOcdsRecord synthesizeRecordFromRelease(OcdsDataSource source, OpportunitySearchOcdsRelease release) {
        JsonNode node = pageReleases.get(release.getReleaseId());
        // A release not on the last page read, or read before another page replaced it, gets an
        // empty record that only the lines below fill.
        OpportunitySearchOcdsRecord rec = node == null ? new OpportunitySearchOcdsRecord() : toRecord(node, List.of(node));
        rec.setSource(source.name());
        rec.setOcid(release.getOcid());
        rec.setSourceCode(sourceCode(release.getOcid()));
        rec.setLatestReleaseId(release.getReleaseId());
        rec.setLatestReleaseDate(release.getReleaseDate());
        // With nothing fetched, the release date also stands for the refresh time.
        rec.setLastRefreshedAt(release.getReleaseDate());
        // Keeps the compiled date toRecord found when the cached release had one.
        if (rec.getPublishedDate() == null) rec.setPublishedDate(release.getReleaseDate());
        return rec;
    }

    private JsonNode get(String url) throws OpportunityException {
        try {
            // A response with no body parses as an empty object, so callers see missing nodes
            // instead of a failure.
            String body = restClient.get().uri(java.net.URI.create(url)).retrieve().body(String.class);
            return objectMapper.readTree(body == null ? "{}" : body);
        } catch (RestClientException | java.io.IOException e) {
            // HTTP errors and malformed JSON alike (Jackson's parse exceptions are IOExceptions)
            // become one OpportunityException naming the source and URL.
            throw new OpportunityException("Failed reading " + getSource() + " at " + url + ": " + e.getMessage(), e);
        }
    }

    private static OpportunitySearchOcdsRelease toRelease(JsonNode release) {
        String id = text(release.path("id"));
        // An id that is missing, JSON null or blank makes the release unusable, and every caller
        // skips the null.
        if (id == null) return null;
        OpportunitySearchOcdsRelease stored = new OpportunitySearchOcdsRelease();
        stored.setReleaseId(id);
        stored.setOcid(text(release.path("ocid")));
        stored.setReleaseDate(date(release.path("date")));
        return stored;
    }

    /** The record of the compiled release; tags and tender ids come from its releases, oldest first. */
    private OpportunitySearchOcdsRecord toRecord(JsonNode compiled, List<JsonNode> releases) {
        // tender may be a missing node; every path below then yields missing nodes and those
        // fields stay null.
        JsonNode tender = compiled.path("tender");
        OpportunitySearchOcdsRecord rec = new OpportunitySearchOcdsRecord();
        rec.setSource(getSource().name());
        rec.setOcid(text(compiled.path("ocid")));
        rec.setSourceCode(sourceCode(rec.getOcid()));
        rec.setTitle(text(tender.path("title")));
        rec.setDescription(text(tender.path("description")));
        rec.setTenderReference(text(tender.path("id")));
        rec.setStatus(text(tender.path("status")));
        rec.setPublishedDate(date(compiled.path("date")));
        rec.setSubmissionDeadline(date(tender.path("tenderPeriod").path("endDate")));
        rec.setEnquiryDeadline(date(tender.path("enquiryPeriod").path("endDate")));
        rec.setProcurementCategory(text(tender.path("mainProcurementCategory")));
        rec.setProcedureType(text(tender.path("procurementMethodDetails")));
        rec.setProcurementMethod(text(tender.path("procurementMethod")));
        rec.setLegalBasis(text(tender.path("legalBasis").path("id")));
        rec.setAboveThreshold(bool(tender.path("aboveThreshold")));
        rec.setIsFrameworkAgreement(bool(tender.path("techniques").path("hasFrameworkAgreement")));
        // Only a JSON number is taken; an amount given as a string leaves the estimate null.
        if (tender.path("value").path("amount").isNumber()) rec.setEstimatedValue(tender.path("value").path("amount").decimalValue());
        rec.setCurrency(text(tender.path("value").path("currency")));
        // The tender's own classification wins, otherwise the first item's; with no items both CPV
        // fields stay null.
        JsonNode classification = tender.path("classification").isObject() ? tender.path("classification")
                : tender.path("items").path(0).path("classification");
        rec.setCpvCode(text(classification.path("id")));
        rec.setCpvDescription(text(classification.path("description")));
        // collect flattens one list per item and drops duplicates, keeping first-seen order.
        rec.setAdditionalCpvCodes(collect(tender.path("items"), item -> item.path("additionalClassifications"), c -> c.path("id")));
        rec.setDeliveryRegion(collect(tender.path("items"), item -> item.path("deliveryAddresses"), a -> a.path("region")));
        String[] countries = collect(tender.path("items"), item -> item.path("deliveryAddresses"), a -> a.path("countryName"));
        // Only the first distinct country is kept: items delivered to two countries record the
        // first one met.
        rec.setDeliveryCountry(countries == null ? null : countries[0]);
        String[] places = collect(tender.path("items"), item -> item.path("deliveryLocations"), l -> l.path("description"));
        // All distinct location descriptions in one string, e.g. A and B give "A; B".
        rec.setDeliveryLocationDescription(places == null ? null : String.join("; ", places));
        // An empty lots array gives 0, while a missing or non-array lots gives null.
        rec.setNumberOfLots(tender.path("lots").isArray() ? tender.path("lots").size() : null);

        JsonNode buyer = compiled.path("buyer");
        rec.setBuyerId(text(buyer.path("id")));
        rec.setBuyerName(text(buyer.path("name")));
        for (JsonNode party : compiled.path("parties")) {
            // Only the party whose id equals the buyer id is read; if several match, the last
            // one's details win.
            if (rec.getBuyerId() == null || !rec.getBuyerId().equals(text(party.path("id")))) continue;
            JsonNode address = party.path("address");
            rec.setBuyerStreetAddress(text(address.path("streetAddress")));
            rec.setBuyerLocality(text(address.path("locality")));
            rec.setBuyerPostalCode(text(address.path("postalCode")));
            rec.setBuyerRegion(text(address.path("region")));
            rec.setBuyerCountry(text(address.path("countryName")));
            JsonNode buyerClass = party.path("details").path("classifications").path(0);
            // Buyer type prefers the first classification's description and falls back to its id.
            rec.setBuyerType(text(buyerClass.has("description") ? buyerClass.path("description") : buyerClass.path("id")));
            rec.setBuyerWebsite(text(party.path("details").path("url")));
            JsonNode contact = party.path("contactPoint");
            rec.setContactName(text(contact.path("name")));
            rec.setContactEmail(text(contact.path("email")));
            rec.setContactTelephone(text(contact.path("telephone")));
            // The contact point's url is used only when details.url gave none.
            if (rec.getBuyerWebsite() == null) rec.setBuyerWebsite(text(contact.path("url")));
        }

        List<String> suitability = new ArrayList<>();
        // Each suitability flag that is true is kept under its upper-cased key, e.g. {"sme": true,
        // "vcse": false} gives ["SME"].
        tender.path("suitability").fields().forEachRemaining(e -> {
            if (e.getValue().asBoolean()) suitability.add(e.getKey().toUpperCase());
        });
        rec.setSuitability(suitability.isEmpty() ? null : suitability.toArray(String[]::new));

        // The notice type is the release's first tag (tender, tenderAmendment, award...); the stage
        // is the OCDS stage it belongs to.
        Set<String> noticeTypes = new LinkedHashSet<>();
        Set<String> tenderReferences = new LinkedHashSet<>();
        for (JsonNode release : releases) {
            String tag = text(release.path("tag").path(0));
            // The set keeps first-seen order and skips compiled, so a repeated tag does not move:
            // tags tender, award, tender give [tender, award].
            if (tag != null && !"compiled".equals(tag)) noticeTypes.add(tag);
            String reference = text(release.path("tender").path("id"));
            if (reference != null) tenderReferences.add(reference);
        }
        // Keeps the last element of the set, the newest distinct tag: [tender, award] gives award.
        String noticeType = noticeTypes.stream().reduce((a, b) -> b).orElse(null);
        rec.setNoticeType(noticeType);
        // The stage strips one trailing suffix, e.g. tenderAmendment gives tender and awardUpdate
        // gives award; a tag with no such suffix is its own stage.
        rec.setProcurementStage(noticeType == null ? null : noticeType.replaceAll("(Amendment|Update|Cancellation|Termination)$", ""));
        rec.setAllNoticeTypes(noticeTypes.isEmpty() ? null : noticeTypes.toArray(String[]::new));
        rec.setAllTenderReferences(tenderReferences.isEmpty() ? null : tenderReferences.toArray(String[]::new));

        // Each JSON section is stored as received, and json gives null for a missing or JSON-null
        // section, so an absent section and an empty one stay distinct.
        rec.setDocuments(json(tender.path("documents")));
        rec.setLots(json(tender.path("lots")));
        rec.setTender(json(tender));
        rec.setContracts(json(compiled.path("contracts")));
        rec.setPlanning(json(compiled.path("planning")));
        rec.setAwards(json(compiled.path("awards")));
        rec.setParties(json(compiled.path("parties")));
        rec.setRelatedProcesses(json(compiled.path("relatedProcesses")));
        List<String> related = new ArrayList<>();
        for (JsonNode process : compiled.path("relatedProcesses")) {
            // Only related processes whose scheme is ocid count as linked ocids.
            if ("ocid".equals(text(process.path("scheme")))) related.add(text(process.path("identifier")));
        }
        rec.setRelatedProcessOcids(related.isEmpty() ? null : related.toArray(String[]::new));
        return rec;
    }

    /** The publisher's ocid prefix (ocds-h6vhtk-...: "ocds-h6vhtk"). */
    private static String sourceCode(String ocid) {
        if (ocid == null) return null;
        // A limit of three parts keeps later hyphens in the last part: ocds-b5fd17-abc gives
        // ocds-b5fd17, while an ocid with fewer than two hyphens gives null.
        String[] parts = ocid.split("-", 3);
        return parts.length < 3 ? null : parts[0] + "-" + parts[1];
    }

    /**
     * Returns null rather than an empty array when no value is found, which callers check before
     * reading element 0.
     */
    private static String[] collect(JsonNode items, Function<JsonNode, JsonNode> list, Function<JsonNode, JsonNode> value) {
        Set<String> values = new LinkedHashSet<>();
        for (JsonNode item : items) {
            for (JsonNode entry : list.apply(item)) {
                String v = text(value.apply(entry));
                if (v != null) values.add(v);
            }
        }
        return values.isEmpty() ? null : values.toArray(String[]::new);
    }

    static String text(JsonNode node) {
        // Missing, JSON null and blank text all become null; other nodes give asText, so the
        // number 5 gives "5", and an object, whose asText is empty, gives null.
        return node == null || node.isMissingNode() || node.isNull() || node.asText().isBlank() ? null : node.asText();
    }

    private static Boolean bool(JsonNode node) {
        // Only a true JSON boolean counts; the string "true" gives null.
        return node.isBoolean() ? node.asBoolean() : null;
    }

    private static OffsetDateTime date(JsonNode node) {
        String value = text(node);
        if (value == null) return null;
        try {
            // Needs an ISO date-time with an offset; a bare date or a time with no offset fails to
            // parse and gives null rather than an error.
            return OffsetDateTime.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static JSONB json(JsonNode node) {
        // Stores the node's JSON text, so an empty array is kept as [].
        return node.isMissingNode() || node.isNull() ? null : JSONB.valueOf(node.toString());
    }
}
