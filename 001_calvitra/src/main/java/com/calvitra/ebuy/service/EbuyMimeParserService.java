/*
 * Turns a MimeMessage into an EbuyRawEmail. It takes the first From address, the first recipient
 * in one fixed domain, the subject, the first text/html part found and the sent date in UTC.
 * Missing headers or parts become null fields rather than errors. Only the sent date has a
 * fallback, and other read failures propagate to the caller.
 */
package com.calvitra.ebuy.service;

import com.calvitra.ebuy.domain.EbuyRawEmail;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class EbuyMimeParserService {

    /**
     * A recipient qualifies only if its lower-cased address ends with "@" followed by this domain.
     */
    private static final String VT_EMAIL_DOMAIN = "vendor.example";

    public EbuyRawEmail parse(MimeMessage mimeMessage) throws MessagingException, IOException {
        return EbuyRawEmail.builder()
                .sender(extractSender(mimeMessage))
                .recipient(extractVtRecipient(mimeMessage))
                .subject(mimeMessage.getSubject())
                .bodyHtml(extractHtmlBody(mimeMessage))
                .receivedAt(extractReceivedAt(mimeMessage))
                .build();
    }

    /**
     * Uses the Sent-Date header rather than the arrival time. When that header is absent or
     * unreadable, it falls back to the current time in UTC.
     */
    private OffsetDateTime extractReceivedAt(MimeMessage mimeMessage) {
        try {
            Date sentDate = mimeMessage.getSentDate();
            if (sentDate != null)
                return sentDate.toInstant().atOffset(ZoneOffset.UTC);
        } catch (MessagingException e) {
            log.warn("Could not extract sent date from eBuy email, defaulting to now");
        }
        return OffsetDateTime.now(ZoneOffset.UTC);
    }

    private String extractSender(MimeMessage message) throws MessagingException {
        var from = message.getFrom();
        // Only the first From address is used, and it is cast to InternetAddress to get the bare
        // address without a display name.
        return (from != null && from.length > 0) ? ((InternetAddress) from[0]).getAddress() : null;
    }

    /**
     * Scans all recipients in header order and returns the first match with its original casing.
     * An address with upper-case letters in the domain still matches because only the compared
     * copy is lower-cased.
     */
    private String extractVtRecipient(MimeMessage message) throws MessagingException {
        var allRecipients = message.getAllRecipients();
        if (allRecipients == null)
            return null;

        for (var address : allRecipients) {
            String email = ((InternetAddress) address).getAddress();
            if (email != null && email.toLowerCase().endsWith("@" + VT_EMAIL_DOMAIN))
                return email;
        }
        return null;
    }

    /**
     * Searches depth-first through nested multiparts and returns the first HTML part. A
     * multipart/alternative yields its HTML branch, and a message with only text/plain yields
     * null.
     */
    private String extractHtmlBody(Part part) throws MessagingException, IOException {
        if (part.isMimeType("text/html"))
            return (String) part.getContent();

        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                String result = extractHtmlBody(multipart.getBodyPart(i));
                if (result != null)
                    return result;
            }
        }
        return null;
    }
}
