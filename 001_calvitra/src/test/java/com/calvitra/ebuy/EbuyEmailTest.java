/*
 * Drives inbound eBuy notification e-mails through the receive route and the opportunity tracking
 * routes of a Spring Boot context, using MockMvc and a real database. Each test starts with empty
 * eBuy tables and settings, a fresh workspace and user, and settings that enable eBuy for that
 * workspace's generated address with a run marked in progress. Messages posted by a system admin
 * are accepted with 202 whether or not they store anything, so the tests check outcomes in the
 * database. Tracking sits behind the INGEST_EBUY_OPP feature flag, which is turned off after every
 * test.
 */
package com.calvitra.ebuy;

import static com.calvitra.documentstore.db.Tables.EBUY_SETTINGS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE;
import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACES;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.ebuy.domain.EbuyRawEmail;
import com.calvitra.ebuy.service.EbuyMimeParserService;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.nextgen.exception.OpportunityException;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Properties;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * eBuy notification e-mails (test resource ebuy/notification.eml) handed over to the inbound route by a system
 * admin, routed to a new workspace whose generated address they are sent to, and their requests tracked.
 */
@SpringBootTest
@AutoConfigureMockMvc
class EbuyEmailTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private EbuyMimeParserService parser;
    @Autowired
    private FeatureFlagService featureFlagService;
    @Autowired
    private DSLContext dsl;
    private int workspaceId;
    private RequestPostProcessor signedIn;

    @BeforeEach
    void settings() {
        // Clears every eBuy row first so the counts and the single settings row read later start
        // from nothing; jOOQ's fetchValue throws if the settings hold more than one row.
        dsl.deleteFrom(OPPORTUNITY_SEARCH_EBUY_WORKSPACE).execute();
        dsl.deleteFrom(OPPORTUNITY_SEARCH_EBUY).execute();
        dsl.deleteFrom(EBUY_SETTINGS).execute();
        // The nanosecond suffix gives each test its own workspace and user name.
        String name = "ebuy-" + System.nanoTime();
        workspaceId = dsl.insertInto(WORKSPACES, WORKSPACES.NAME).values(name).returning(WORKSPACES.ID).fetchOne().getId();
        // The {noop} prefix stores the password as plain text under Spring Security's delegating
        // encoder.
        dsl.insertInto(USERS, USERS.USER_NAME, USERS.USER_PASS, USERS.DEFAULT_WORKSPACE).values(name, "{noop}x", workspaceId).execute();
        signedIn = user(name).roles("USER");
        // The address is stored with upper-case letters while the parsed recipient is lower case,
        // so routing is expected to match regardless of case.
        enableEbuy(workspaceId, "WS1-ebuy@vendor.example", true);
        // Gives the vehicle prefix its contract vehicle name; on conflict do nothing lets repeated
        // runs insert it again.
        dsl.execute("insert into ebuy_contract_vehicles values ('47QTCA', 'MAS') on conflict do nothing");
    }

    @AfterEach
    void flagOff() {
        // Leaves the flag off for the next test, which expects tracking to be forbidden until it
        // enables the flag.
        featureFlagService.setEnabled(FeatureFlag.INGEST_EBUY_OPP, false);
    }

    private void enableEbuy(int workspace, String address, boolean enabled) {
        // The settings JSON is built as text, with the enabled switch from the argument and
        // inProgress true, so the first test can see a run mark it false.
        dsl.insertInto(EBUY_SETTINGS).set(EBUY_SETTINGS.WORKSPACE_ID, workspace).set(EBUY_SETTINGS.GENERATED_EMAIL, address)
                .set(EBUY_SETTINGS.SETTINGS, JSONB.valueOf("{\"ebuyEnabled\":" + enabled + ",\"inProgress\":true}")).execute();
    }

    private void receive(String eml, ResultMatcher expected, RequestPostProcessor who) throws Exception {
        // Posts the raw message as message/rfc822 under the given principal and checks the status.
        mvc.perform(post("/ebuy/inboundEmail/receive").with(who).contentType("message/rfc822").content(eml)).andExpect(expected);
    }

    private void receive(String eml) throws Exception {
        // Default caller: a system admin, the role the route accepts with 202.
        receive(eml, status().isAccepted(), user("relay").roles("SYSTEM_ADMIN"));
    }

    /**
     * Counts workspace request rows across all workspaces, the rows the rejection test expects to
     * stay at zero.
     */
    private long stored() {
        return dsl.fetchCount(OPPORTUNITY_SEARCH_EBUY_WORKSPACE);
    }

    @Test
    void aNotificationCreatesTheSearchRowsOfItsRequestTableAndALaterOneChangesTheirStatus() throws Exception {
        // Parses the message directly to check that the recipient comes back lower-cased and that
        // the received time is in UTC.
        final EbuyRawEmail email = parser.parse(new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(eml().getBytes(StandardCharsets.UTF_8))));
        assertThat(email.getRecipient()).isEqualTo("ws1-ebuy@vendor.example");
        assertThat(email.getReceivedAt()).isEqualTo(OffsetDateTime.of(2026, 12, 14, 15, 30, 0, 0, ZoneOffset.UTC));

        receive(eml());

        final var open = dsl.selectFrom(OPPORTUNITY_SEARCH_EBUY).where(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID.eq("RFQ1700001")).fetchOne();
        assertThat(open.getRequestTitle()).isEqualTo("Cloud migration support");
        assertThat(open.getVehicleName()).isEqualTo("47QTCA19D00AB");
        assertThat(open.getContractVehicle()).isEqualTo("MAS");
        assertThat(open.getDueDate().toInstant()).isEqualTo(OffsetDateTime.parse("2027-01-15T19:00:00Z").toInstant());
        // The request table lists two requests, but only one search row is stored; the cancelled
        // request has a workspace status row only.
        assertThat(dsl.fetchCount(OPPORTUNITY_SEARCH_EBUY)).isEqualTo(1);
        assertThat(statuses()).containsEntry("RFQ1700001", "Open").containsEntry("RFQ1600042", "Cancelled");
        // Receiving the message ends the run that was marked in progress in the settings.
        assertThat(dsl.fetchValue(EBUY_SETTINGS.SETTINGS).data()).contains("\"inProgress\": false");

        // Rewriting the status cell shows that a later notification updates the existing status
        // instead of adding a row.
        receive(eml().replace("<td>Open</td>", "<td>Closed</td>"));
        assertThat(statuses()).containsEntry("RFQ1700001", "Closed");
    }

    private java.util.Map<String, String> statuses() {
        return dsl.select(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS)
                .from(OPPORTUNITY_SEARCH_EBUY_WORKSPACE).where(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.eq(workspaceId))
                .fetchMap(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS);
    }

    @Test
    void messagesFromAnotherSenderToAnUnknownAddressOrToAWorkspaceWithEbuyOffStoreNothing() throws Exception {
        // Each of the first three messages is accepted with 202 yet stores nothing: one from a
        // sender other than eBuy, one to an address no workspace owns, and one to a workspace with
        // eBuy turned off.
        receive(eml().replace("From: eBuy <ebuy@127.0.0.1>", "From: someone@example.org"));
        receive(eml().replace("ws1-ebuy@vendor.example", "nobody@vendor.example"));
        // The settings row is deleted before it is re-inserted as disabled, so only one row exists
        // for the workspace.
        dsl.deleteFrom(EBUY_SETTINGS).execute();
        enableEbuy(workspaceId, "ws1-ebuy@vendor.example", false);
        receive(eml());
        // A plain user may not post to the receive route.
        receive(eml(), status().isForbidden(), signedIn);
        assertThat(stored()).isZero();
    }

    @Test
    void aReceivedRequestIsTrackedOnceWithTheFlagOn() throws Exception {
        receive(eml());
        // With the flag off, tracking is refused.
        mvc.perform(get("/nextgen/opportunitySearch/ebuy/track?requestId=RFQ1700001").with(signedIn)).andExpect(status().isForbidden());
        featureFlagService.setEnabled(FeatureFlag.INGEST_EBUY_OPP, true);

        // The response body is the id of the new tracked entity, used below in the JSON path
        // filters.
        String id = mvc.perform(get("/nextgen/opportunitySearch/ebuy/track?requestId=RFQ1700001").with(signedIn))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        mvc.perform(post("/nextgen/entities/allTracked").with(signedIn).with(csrf()).contentType("application/json").content("{}"))
                .andExpect(jsonPath("$[?(@.id == " + id + ")].opportunitySource").value("EBUY"))
                .andExpect(jsonPath("$[?(@.id == " + id + ")].title").value("Cloud migration support"));
        // An edit that names the identifier as the request class declares it keeps it.
        mvc.perform(put("/nextgen/opportunity/ebuy").with(signedIn).with(csrf()).contentType("application/json")
                .content("{\"id\":" + id + ",\"uPiid\":\"47QTCA26F0001\"}")).andExpect(status().isOk());
        mvc.perform(get("/nextgen/entity/" + id).with(signedIn)).andExpect(jsonPath("$..upiid").value("47QTCA26F0001"));

        // The nextgen advisor has no handler of OpportunityException: it leaves the request.
        for (String again : new String[] {"RFQ1700001", "RFQ1600042"}) {
            assertThatThrownBy(() -> mvc.perform(get("/nextgen/opportunitySearch/ebuy/track?requestId=" + again).with(signedIn)))
                    .hasCauseInstanceOf(OpportunityException.class);
        }
    }

    private static String eml() throws Exception {
        try (InputStream eml = EbuyEmailTest.class.getResourceAsStream("/ebuy/notification.eml")) {
            return new String(eml.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
