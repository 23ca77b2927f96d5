/*
 * Keeps each user's last chat turns in a process-local map and trims them on every append to the
 * vt.llm.visi-chat.history-turns setting, which is 10 when unset. Readers copy the deque under its
 * lock, then format it either as plain prompt text or as alternating user and assistant messages
 * for a chat client. Nothing is persisted, so history is lost on restart and is not shared between
 * instances.
 */
package com.calvitra.visi.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** The recent VISI chat turns of each user, oldest first, kept in memory. */
@Service
public class VisiChatMemoryService {

    private record Turn(String prompt, String answer) {
    }

    private final Map<String, Deque<Turn>> turns = new ConcurrentHashMap<>();

    @Value("${vt.llm.visi-chat.history-turns:10}")
    private int maxTurns;

    public void appendTurn(final String username, final String prompt, final String answer) {
        // The map gives each user one deque. Writers and snapshot both lock that deque, because
        // ArrayDeque itself is not thread-safe.
        final Deque<Turn> history = turns.computeIfAbsent(username, u -> new ArrayDeque<>());
        synchronized (history) {
            history.addLast(new Turn(prompt, answer));
            // With the default of 10, the eleventh append drops the oldest turn; a setting of 0
            // keeps nothing.
            while (history.size() > maxTurns) {
                history.removeFirst();
            }
        }
    }

    /** "User: ...\nAssistant: ..." per turn; empty when the user has no history. */
    public String getHistoryAsText(final String username) {
        final StringBuilder sb = new StringBuilder();
        for (Turn turn : snapshot(username)) {
            sb.append("User: ").append(turn.prompt()).append("\nAssistant: ").append(turn.answer()).append('\n');
        }
        return sb.toString();
    }

    public List<Message> getHistoryMessages(final String username) {
        final List<Message> messages = new ArrayList<>();
        for (Turn turn : snapshot(username)) {
            messages.add(new UserMessage(turn.prompt()));
            messages.add(new AssistantMessage(turn.answer()));
        }
        return messages;
    }

    private List<Turn> snapshot(final String username) {
        final Deque<Turn> history = turns.get(username);
        if (history == null) {
            return List.of();
        }
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }
}
