/*
 * Serves Spring's relying-party lookups from metadata held by AuthenticationRepository. The
 * metadata is parsed afresh on every lookup, and nothing is cached.
 */
package com.calvitra.security.saml;

import com.calvitra.systemadmin.repository.AuthenticationRepository;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;

/** The SAML identity providers stored with the sign-in set-up, read from their metadata. */
public class ModernSAMLRegistrationRepository implements RelyingPartyRegistrationRepository {

    private final AuthenticationRepository authenticationRepository;

    public ModernSAMLRegistrationRepository(final AuthenticationRepository authenticationRepository) {
        this.authenticationRepository = authenticationRepository;
    }

    /**
     * Reflects the stored SAML-enabled setting, not whether any metadata exists.
     */
    public boolean hasRegistrations() {
        return authenticationRepository.isSamlEnabled();
    }

    @Override
    public RelyingPartyRegistration findByRegistrationId(final String registrationId) {
        // The stored metadata text is encoded as UTF-8 and parsed as asserting-party metadata, and
        // the registration id is forced to the one requested. No stored metadata gives null, which
        // the interface uses to mean the registration is unknown.
        return authenticationRepository.findSamlMetadata(registrationId)
                .map(metadata -> RelyingPartyRegistrations
                        .fromMetadata(new ByteArrayInputStream(metadata.getBytes(StandardCharsets.UTF_8)))
                        .registrationId(registrationId)
                        .build())
                .orElse(null);
    }
}
