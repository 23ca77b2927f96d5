/*
 * Runs the entry filter on a mock GET /report whose docSetId is a real folder's id. The chain
 * lambda captures the request passed on, which then carries docsetname set to the folder's name,
 * and no docname since no document was named.
 */
package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.spring.filter.CharacterEncodingFilter;

import jakarta.servlet.ServletRequest;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SessionWrapperTest extends DocStoreTestSupport {

    @Test
    void theEntryFilterGivesTheFolderNameByItsId() throws Exception {
        final int folderId = createFolder("Bids 2026", null);
        final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/report");
        request.setParameter("docSetId", Integer.toString(folderId));
        final AtomicReference<ServletRequest> handedOn = new AtomicReference<>();

        new CharacterEncodingFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> handedOn.set(req));

        assertThat(handedOn.get().getParameter("docsetname")).isEqualTo("Bids 2026");
        assertThat(handedOn.get().getParameter("docname")).isNull();
    }
}
