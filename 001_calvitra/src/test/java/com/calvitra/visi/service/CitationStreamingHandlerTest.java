/*
 * Feeds a CitationStreamingHandler three chunks whose citation markers are split across chunk
 * borders, then completes it. The test checks the text sent out and the completion's final text
 * and source ids.
 */
package com.calvitra.visi.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CitationStreamingHandlerTest {

    @Test
    void numbersCitationsByFirstAppearanceAcrossChunksAndDropsUnknownSources() {
        List<String> sent = new ArrayList<>();
        List<Object> completed = new ArrayList<>();
        CitationStreamingHandler handler = new CitationStreamingHandler(3, sent::add,
                (text, ids) -> completed.addAll(List.of(text, ids)), e -> { });
        handler.handleChunk("Built in 1937 §");
        // §3§ becomes §1§ and §1§ becomes §2§, in order of first appearance. §7§ is dropped,
        // leaving a double space.
        handler.handleChunk("3§, orange §1§ and §7§ tall §3");
        handler.handleChunk("§.");
        handler.handleComplete();

        assertThat(String.join("", sent)).isEqualTo("Built in 1937 §1§, orange §2§ and  tall §1§.");
        assertThat(completed).containsExactly("Built in 1937 §1§, orange §2§ and  tall §1§.", List.of(3, 1));
    }
}
