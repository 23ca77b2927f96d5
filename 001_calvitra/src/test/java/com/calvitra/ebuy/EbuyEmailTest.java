package com.calvitra.ebuy;

import static com.calvitra.documentstore.db.Tables.EBUY_SETTINGS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.ebuy.domain.EbuyRawEmail;
import com.calvitra.ebuy.service.EbuyEmailRoutingService;
import com.calvitra.ebuy.service.EbuyMimeParserService;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Properties;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** An eBuy notification e-mail (test resource ebuy/notification.eml) routed to workspace 1. */
@SpringBootTest
class EbuyEmailTest {

    @Autowired
    private EbuyMimeParserService parser;
    @Autowired
    private EbuyEmailRoutingService router;
    @Autowired
    private DSLContext dsl;

    @BeforeEach
    void settings() {
        dsl.deleteFrom(OPPORTUNITY_SEARCH_EBUY_WORKSPACE).execute();
        dsl.deleteFrom(OPPORTUNITY_SEARCH_EBUY).execute();
        dsl.deleteFrom(EBUY_SETTINGS).execute();
        dsl.insertInto(EBUY_SETTINGS).set(EBUY_SETTINGS.WORKSPACE_ID, 1).set(EBUY_SETTINGS.GENERATED_EMAIL, "WS1-ebuy@vendor.example")
                .set(EBUY_SETTINGS.SETTINGS, JSONB.valueOf("{\"ebuyEnabled\":true,\"inProgress\":true}")).execute();
        dsl.execute("insert into ebuy_contract_vehicles values ('47QTCA', 'MAS') on conflict do nothing");
    }

    @Test
    void aNotificationCreatesTheSearchRowsOfItsRequestTable() throws Exception {
        final EbuyRawEmail email = parser.parse(message());
        assertThat(email.getRecipient()).isEqualTo("ws1-ebuy@vendor.example");
        assertThat(email.getReceivedAt()).isEqualTo(OffsetDateTime.of(2026, 12, 14, 15, 30, 0, 0, ZoneOffset.UTC));

        router.routeEmail(email);

        final var open = dsl.selectFrom(OPPORTUNITY_SEARCH_EBUY).where(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID.eq("RFQ1700001")).fetchOne();
        assertThat(open.getRequestTitle()).isEqualTo("Cloud migration support");
        assertThat(open.getVehicleName()).isEqualTo("47QTCA19D00AB");
        assertThat(open.getContractVehicle()).isEqualTo("MAS");
        assertThat(open.getDueDate().toInstant()).isEqualTo(OffsetDateTime.parse("2027-01-15T19:00:00Z").toInstant());
        assertThat(dsl.fetchCount(OPPORTUNITY_SEARCH_EBUY)).isEqualTo(1);
        assertThat(dsl.select(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS)
                .from(OPPORTUNITY_SEARCH_EBUY_WORKSPACE).where(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.eq(1))
                .fetchMap(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS))
                .containsEntry("RFQ1700001", "Open").containsEntry("RFQ1600042", "Cancelled");
        assertThat(dsl.fetchValue(EBUY_SETTINGS.SETTINGS).data()).contains("\"inProgress\": false");
    }

    @Test
    void aMessageFromAnotherSenderIsRefused() throws Exception {
        final MimeMessage message = message();
        message.setFrom(new InternetAddress("someone@example.org"));
        router.routeEmail(parser.parse(message));
        assertThat(dsl.fetchCount(OPPORTUNITY_SEARCH_EBUY_WORKSPACE)).isZero();
    }

    private static MimeMessage message() throws Exception {
        try (InputStream eml = EbuyEmailTest.class.getResourceAsStream("/ebuy/notification.eml")) {
            return new MimeMessage(Session.getInstance(new Properties()), eml);
        }
    }
}
