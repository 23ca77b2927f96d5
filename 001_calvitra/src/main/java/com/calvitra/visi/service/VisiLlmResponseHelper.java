/*
 * Builds a ChatClient from resolved AI settings and turns raw model text into a typed object,
 * returning null instead of throwing on blank, fenced or malformed output. parseJson trims the
 * text, removes a surrounding markdown fence through stripCodeFences, and parses the span from the
 * first '{' to the last '}'.
 */
package com.calvitra.visi.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ChatModelFactory;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.stereotype.Component;

/**
 * Thin helper for building a Spring AI {@link ChatClient} from the given settings,
 * stripping markdown code fences from model output, and forgiving JSON parsing
 * that returns null instead of throwing.
 */
@Component
@RequiredArgsConstructor
public class VisiLlmResponseHelper {
  /**
   * Shared across calls with default Jackson settings, so unknown JSON properties make parsing
   * fail and yield null.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final ChatModelFactory chatModelFactory;

  public ChatClient buildChatClient(SystemAiSettingsResolvedDto aiSettings) {
    ChatModel chatModel = chatModelFactory.createChatModel(aiSettings);
    return ChatClient.create(chatModel);
  }

  /**
   * Example: "```json\n{\"a\":1}\n```" loses its fence lines and parses {"a":1}. Text lacking a
   * '{' before a later '}' returns null, and so does any parse error.
   */
  public <T> T parseJson(String raw, Class<T> type) {
    if (StringUtils.isBlank(raw)) {
      return null;
    }
    String cleaned = stripCodeFences(raw.trim());
    int start = cleaned.indexOf('{');
    int end = cleaned.lastIndexOf('}');
    if (start < 0 || end <= start) {
      return null;
    }
    try {
      return OBJECT_MAPPER.readValue(cleaned.substring(start, end + 1), type);
    } catch (Exception parseException) {
      return null;
    }
  }

  /**
   * Acts only when the input starts with ```. The opening line up to the first newline is dropped,
   * then a trailing ``` is cut. For example, "```json\n{}\n```" becomes "{}\n".
   */
  String stripCodeFences(String input) {
    String trimmed = input;
    if (trimmed.startsWith("```")) {
      int firstNewline = trimmed.indexOf('\n');
      if (firstNewline > 0) {
        trimmed = trimmed.substring(firstNewline + 1);
      }
      if (trimmed.endsWith("```")) {
        trimmed = trimmed.substring(0, trimmed.length() - 3);
      }
    }
    return trimmed;
  }
}
