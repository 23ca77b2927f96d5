/*
 * Receives a raw MIME message as the POST body of /ebuy/inboundEmail/receive and rebuilds it as a
 * MimeMessage. It then passes the message through EbuyMimeParserService and on to
 * EbuyEmailRoutingService. Parsing and routing both run within the request. Any MessagingException
 * or IOException they raise leaves the method, and the caller then gets no 202.
 */
package com.calvitra.ebuy.controller;

import com.calvitra.ebuy.service.EbuyEmailRoutingService;
import com.calvitra.ebuy.service.EbuyMimeParserService;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Takes in the eBuy notifications received at the workspaces' generated addresses: the mail service
 * of those addresses hands over each message as it is (message/rfc822), and it is routed to the
 * workspace it was sent to.
 */
@RestController
@AllArgsConstructor
@RequestMapping(value = "/ebuy/inboundEmail")
public class EbuyInboundEmailController {

    private final EbuyMimeParserService ebuyMimeParserService;
    private final EbuyEmailRoutingService ebuyEmailRoutingService;

    @PostMapping(value = "/receive", consumes = "message/rfc822")
    public ResponseEntity<Void> receive(@RequestBody byte[] message) throws MessagingException, IOException {
        // A session built from empty Properties is enough here, because the message is only read
        // from the given bytes and never sent.
        MimeMessage mimeMessage = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(message));
        ebuyEmailRoutingService.routeEmail(ebuyMimeParserService.parse(mimeMessage));
        // Answers 202 Accepted with an empty body once routing has returned.
        return ResponseEntity.status(HttpStatus.ACCEPTED).build();
    }
}
