package com.calvitra.stubs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the LLM providers reached through Spring AI: the Azure OpenAI route
 * {prefix}/openai/deployments/{deployment}/chat/completions (header api-key) and the OpenAI route
 * {prefix}/v1/chat/completions (Authorization: Bearer), plain JSON or streamed as SSE chunks when
 * the request says "stream": true. The reply is computed from the prompt in the shape its caller
 * parses: term lists [{term,category}] taken verbatim from the document text, synonyms
 * [{term,synonyms:[{synonym,type,reasoning}]}] derived from each term, paragraph classifications
 * {"0":"Section L",...} by the paragraphs' wording, proposal outlines built from the classified
 * sections, fenced JSON repairs of malformed JSON, "OK" to the health ping, VISI's clarification
 * questions (for the length, format and audience a request leaves open), chat and retrieval plans,
 * relevance verdicts and RAG answers citing (§n§) the sources that share the request's words, and otherwise plain
 * chat text about the message's main words. Usage counts are four characters a token; a reply
 * longer than max tokens is cut with finish_reason "length".
 */
final class LlmStub {

    private static final AtomicLong IDS = new AtomicLong();
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}'-]*");
    private static final Set<String> STOP = Set.of("the", "a", "an", "and", "or", "of", "to", "in", "on", "for", "with",
            "by", "is", "are", "be", "as", "at", "it", "this", "that", "shall", "must", "will", "from", "all", "any",
            "each", "can", "may", "should", "not", "no", "its", "their", "what", "how", "which", "who", "do", "does",
            "you", "your", "we", "our", "i", "me", "my", "please", "about", "tell", "give", "explain", "describe", "list");
    private static final String[][] CATEGORIES = {
            {"Database", "database", "sql", "postgres", "oracle", "mongo", "db2"},
            {"Cybersecurity", "secur", "encrypt", "fedramp", "fisma", "nist", "authenticat", "zero trust", "cyber", "ato"},
            {"Cloud", "cloud", "aws", "azure", "govcloud", "saas", "iaas", "paas"},
            {"Networking", "network", "tcp", "vpn", "lan", "wan", "firewall", "router", "dns"},
            {"Software Development", "software", "java", "api", "agile", "devsecops", "devops", "application", "code", "ci/cd"},
            {"Data Management", "data", "analytic", "etl", "report", "dashboard"},
            {"Infrastructure", "server", "infrastructure", "hosting", "storage", "hardware", "data center", "virtual"},
            {"Compliance", "508", "complian", "standard", "iso", "cmmi", "itil", "regulat", "policy"}};
    private static final String[][] SECTION_WORDS = {
            {"Section L", "offeror shall", "offerors shall", "proposal shall", "page limit", "instructions", "submit", "volume"},
            {"Section M", "evaluat", "rated", "factor", "best value", "adjectival"},
            {"Section B", "price", "pricing", "clin", "cost", "firm-fixed", "labor rate"},
            {"Section H", "clause", "special contract", "key personnel", "organizational conflict", "security requirement"},
            {"Section C", "contractor shall", "statement of work", "pws", "sow", "perform", "deliver", "provide", "task"}};
    private static final Map<String, String> SUBSTITUTES = Map.ofEntries(
            Map.entry("management", "administration"), Map.entry("system", "platform"), Map.entry("systems", "platforms"),
            Map.entry("software", "application"), Map.entry("security", "protection"), Map.entry("network", "networking"),
            Map.entry("data", "information"), Map.entry("support", "assistance"), Map.entry("development", "engineering"),
            Map.entry("service", "capability"), Map.entry("services", "capabilities"), Map.entry("maintenance", "upkeep"),
            Map.entry("monitoring", "surveillance"), Map.entry("analysis", "assessment"), Map.entry("testing", "verification"),
            Map.entry("requirements", "specifications"), Map.entry("storage", "repository"), Map.entry("hosting", "hosted services"));

    private LlmStub() {
    }

    static void register(final com.sun.net.httpserver.HttpServer server, final String prefix) {
        server.createContext(prefix, exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath().substring(prefix.length()));
            } catch (RuntimeException e) {
                Http.json(exchange, 400, Map.of("error", Map.of("message", String.valueOf(e.getMessage()))));
            }
        });
    }

    private static void handle(final HttpExchange exchange, final String path) throws IOException {
        // The Azure route needs no api-version query parameter here, unlike Azure OpenAI, which
        // requires one on every call.
        final boolean azure = path.matches("/openai/deployments/[^/]+/chat/completions");
        if (!azure && !path.equals("/v1/chat/completions") || !"POST".equals(exchange.getRequestMethod())) {
            Http.json(exchange, 404, Map.of("error", Map.of("message", "No route " + path)));
            return;
        }
        final String key = azure ? exchange.getRequestHeaders().getFirst("api-key")
                : String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        // Any non-blank key is accepted, unlike both providers, which reject keys they did not
        // issue with 401.
        if (key == null || key.isBlank() || "null".equals(key)) {
            Http.json(exchange, 401, Map.of("error", Map.of("code", "401", "message", "Access denied: missing key")));
            return;
        }
        final JsonNode request = Http.JSON.readTree(Http.body(exchange));
        // The Azure reply echoes the deployment name as its model, where Azure reports the
        // deployed model's name; on the OpenAI route a missing model falls back to gpt-4o, where
        // OpenAI rejects the request.
        final String model = azure ? path.split("/")[3] : request.path("model").asText("gpt-4o");
        String system = "";
        String user = "";
        // Only the system text and the last user message reach the reply; assistant turns and
        // earlier user turns are dropped, whereas the real models read the whole conversation.
        for (JsonNode message : request.path("messages")) {
            final String text = text(message.path("content"));
            if ("system".equals(message.path("role").asText())) {
                system += text + "\n";
            } else if ("user".equals(message.path("role").asText())) {
                user = text;
            }
        }
        // Request fields such as n, temperature, tools and response_format are ignored, so there
        // is always exactly one choice of plain text, unlike the real APIs, which honor them.
        String reply = reply(system, user);
        final int promptTokens = Math.max(1, (system.length() + user.length()) / 4);
        final int max = request.path("max_completion_tokens").asInt(request.path("max_tokens").asInt(0));
        String finish = "stop";
        if (max > 0 && reply.length() > max * 4) {
            reply = reply.substring(0, max * 4);
            finish = "length";
        }
        final int completionTokens = Math.max(1, reply.length() / 4);
        final String id = "chatcmpl-" + IDS.incrementAndGet();
        final long created = System.currentTimeMillis() / 1000;
        if (request.path("stream").asBoolean(false)) {
            stream(exchange, id, created, model, reply, finish, promptTokens, completionTokens);
            return;
        }
        final ObjectNode body = envelope(id, "chat.completion", created, model);
        final ObjectNode choice = body.putArray("choices").addObject().put("index", 0).put("finish_reason", finish);
        choice.putObject("message").put("role", "assistant").put("content", reply);
        usage(body, promptTokens, completionTokens);
        Http.json(exchange, 200, body);
    }

    private static void stream(final HttpExchange exchange, final String id, final long created, final String model,
                               final String reply, final String finish, final int promptTokens,
                               final int completionTokens) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i <= reply.length(); i += 24) {
                final boolean last = i + 24 > reply.length();
                final ObjectNode chunk = envelope(id, "chat.completion.chunk", created, model);
                final ObjectNode choice = chunk.putArray("choices").addObject().put("index", 0);
                // Each delta repeats role assistant, while OpenAI sends the role only in the first
                // chunk; the text also comes in fixed 24-character pieces rather than token by
                // token.
                choice.putObject("delta").put("role", "assistant").put("content", reply.substring(i, Math.min(reply.length(), i + 24)));
                if (last) {
                    choice.put("finish_reason", finish);
                    // Usage rides on the last content chunk of every stream, whereas OpenAI adds
                    // it only when stream_options.include_usage is set, in an extra chunk with an
                    // empty choices array.
                    usage(chunk, promptTokens, completionTokens);
                } else {
                    choice.putNull("finish_reason");
                }
                out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static ObjectNode envelope(final String id, final String object, final long created, final String model) {
        return Http.JSON.createObjectNode().put("id", id).put("object", object).put("created", created).put("model", model);
    }

    private static void usage(final ObjectNode body, final int prompt, final int completion) {
        body.putObject("usage").put("prompt_tokens", prompt).put("completion_tokens", completion)
                .put("total_tokens", prompt + completion);
    }

    /** Message content as a string or as an array of text parts. */
    private static String text(final JsonNode content) {
        // Parts without text, such as image parts, add nothing here, whereas multimodal models
        // read them.
        if (!content.isArray()) {
            return content.asText("");
        }
        final StringBuilder sb = new StringBuilder();
        content.forEach(part -> sb.append(part.path("text").asText("")));
        return sb.toString();
    }

    static String reply(final String system, final String user) {
        final int formatAt = user.indexOf("Your response should be in JSON format");
        final String task = formatAt < 0 ? user : user.substring(0, formatAt);
        final String schema = formatAt < 0 ? "" : user.substring(formatAt);
        if (system.contains("JSON repair tool")) {
            final int at = user.indexOf("\n\n");
            return "```json\n" + repair(at < 0 ? user : user.substring(at + 2)) + "\n```";
        }
        if (system.contains("Respond with OK")) {
            return "OK";
        }
        if (system.contains("clarification module")) {
            return clarify(user);
        }
        if (system.contains("planning module of Visi")) {
            return chatPlan(section(user, "User request:", null));
        }
        if (system.contains("retrieval planner")) {
            return ragPlan(section(user, "User request:", null));
        }
        if (system.contains("relevance evaluator")) {
            return evaluate(section(user, "Search query:", "Retrieved passages"), section(user, "Retrieved passages", null));
        }
        if (system.contains("well-cited answers")) {
            return citedAnswer(section(user, "User request:", "Sources:"), user);
        }
        if (schema.contains("\"synonyms\"")) {
            return synonyms(task);
        }
        if (schema.contains("\"category\"") && schema.contains("\"term\"")) {
            return terms(task);
        }
        if (task.contains("# CLASSIFIED SOLICITATION DOCUMENTS")) {
            return outline(task);
        }
        final List<String> paragraphs = firstStringArray(task);
        if (!schema.isEmpty() && paragraphs != null) {
            return classify(paragraphs);
        }
        return chat(task);
    }

    // ---- term extraction: verbatim phrases of the document text ----

    private static String terms(final String task) {
        final int at = task.lastIndexOf("output the JSON array:");
        final String doc = at < 0 ? task : task.substring(at + "output the JSON array:".length());
        final Set<String> found = new LinkedHashSet<>();
        final Matcher caps = Pattern.compile("\\b(?:[A-Z][\\p{L}\\p{N}/-]*\\s+){1,4}[A-Z][\\p{L}\\p{N}/-]*").matcher(doc);
        while (caps.find()) {
            found.add(caps.group().replaceFirst("^(The|A|An|This|Each|All|Offerors?|Contractors?)\\s+", "").trim());
        }
        final Matcher acronyms = Pattern.compile("\\b[\\p{L}\\p{N}]*[A-Z][\\p{L}\\p{N}]*[A-Z][\\p{L}\\p{N}]*\\b").matcher(doc);
        while (acronyms.find()) {
            found.add(acronyms.group());
        }
        final Matcher objects = Pattern.compile("\\b(?:shall|must|will) (?:provide|support|implement|maintain|use|deliver|ensure)"
                + " ((?:[\\p{L}\\p{N}-]+ ){0,3}[\\p{L}\\p{N}-]+)").matcher(doc);
        while (objects.find()) {
            found.add(objects.group(1).replaceFirst("^(the|a|an|all)\\s+", ""));
        }
        final ArrayNode out = Http.JSON.createArrayNode();
        found.stream().filter(t -> t.length() > 1 && !STOP.contains(t.toLowerCase(Locale.ROOT)))
                .forEach(t -> out.addObject().put("term", t).put("category", category(t)));
        return out.toString();
    }

    private static String category(final String term) {
        final String lower = term.toLowerCase(Locale.ROOT);
        for (String[] row : CATEGORIES) {
            for (int i = 1; i < row.length; i++) {
                if (lower.contains(row[i])) {
                    return row[0];
                }
            }
        }
        return "Technical Requirement";
    }

    // ---- synonyms: derived from each term's own words ----

    private static String synonyms(final String task) {
        final Matcher countAt = Pattern.compile("(?i)generate (\\d+)").matcher(task);
        final int count = countAt.find() ? Integer.parseInt(countAt.group(1)) : 3;
        final ArrayNode out = Http.JSON.createArrayNode();
        boolean inList = false;
        for (String line : task.split("\n")) {
            final String trimmed = line.trim();
            if (trimmed.startsWith("- ")) {
                inList = true;
                final String term = trimmed.substring(2).trim();
                final ObjectNode entry = out.addObject().put("term", term);
                final ArrayNode list = entry.putArray("synonyms");
                variants(term).entrySet().stream().limit(count).forEach(v ->
                        list.addObject().put("synonym", v.getKey()).put("type", v.getValue()[0]).put("reasoning", v.getValue()[1]));
            } else if (inList && !trimmed.isEmpty()) {
                break;
            }
        }
        return out.toString();
    }

    private static Map<String, String[]> variants(final String term) {
        final Map<String, String[]> out = new LinkedHashMap<>();
        final Matcher bracket = Pattern.compile("^(.*?)\\s*\\((.+)\\)\\s*$").matcher(term);
        if (bracket.matches()) {
            out.put(bracket.group(1), new String[] {"expansion", "Text outside the brackets of '" + term + "'"});
            out.put(bracket.group(2), new String[] {"abbreviation", "Text inside the brackets of '" + term + "'"});
        }
        final List<String> words = words(term);
        if (words.size() > 2) {
            final StringBuilder initials = new StringBuilder();
            words.stream().filter(w -> !STOP.contains(w.toLowerCase(Locale.ROOT))).forEach(w -> initials.append(Character.toUpperCase(w.charAt(0))));
            if (initials.length() > 2) {
                out.put(initials.toString(), new String[] {"abbreviation", "Initials of the words of '" + term + "'"});
            }
        }
        final Matcher of = Pattern.compile("(?i)^(.+?) of (.+)$").matcher(term);
        if (of.matches()) {
            out.put(of.group(2) + " " + of.group(1), new String[] {"reordering", "'X of Y' written as 'Y X'"});
        }
        final StringBuilder swapped = new StringBuilder();
        boolean changed = false;
        for (String w : term.split(" ")) {
            final String sub = SUBSTITUTES.get(w.toLowerCase(Locale.ROOT));
            changed |= sub != null;
            swapped.append(swapped.length() == 0 ? "" : " ").append(sub == null ? w : sub);
        }
        if (changed) {
            out.put(swapped.toString(), new String[] {"equivalent", "A word of '" + term + "' replaced by its technical equivalent"});
        }
        if (term.contains("-")) {
            out.put(term.replace("-", " "), new String[] {"spelling", "Hyphen written as a space"});
        }
        out.put(term.endsWith("s") ? term.substring(0, term.length() - 1) : term + "s",
                new String[] {"inflection", "Singular/plural form of '" + term + "'"});
        out.remove(term);
        return out;
    }

    // ---- paragraph classification ----

    private static String classify(final List<String> paragraphs) {
        final ObjectNode out = Http.JSON.createObjectNode();
        for (int i = 0; i < paragraphs.size(); i++) {
            out.put(String.valueOf(i), section(paragraphs.get(i)));
        }
        return out.toString();
    }

    private static String section(final String paragraph) {
        final String lower = paragraph.toLowerCase(Locale.ROOT);
        String best = "Other";
        int bestHits = 0;
        for (String[] row : SECTION_WORDS) {
            int hits = 0;
            for (int i = 1; i < row.length; i++) {
                hits += lower.contains(row[i]) ? 1 : 0;
            }
            if (hits > bestHits) {
                best = row[0];
                bestHits = hits;
            }
        }
        return best;
    }

    private static List<String> firstStringArray(final String text) {
        for (int at = text.indexOf('['); at >= 0; at = text.indexOf('[', at + 1)) {
            try (JsonParser parser = Http.JSON.getFactory().createParser(text.substring(at))) {
                final JsonNode node = Http.JSON.readTree(parser);
                if (node != null && node.isArray() && node.size() > 0 && node.get(0).isTextual()) {
                    final List<String> out = new ArrayList<>();
                    node.forEach(n -> out.add(n.asText()));
                    return out;
                }
            } catch (IOException e) {
                // not a JSON array at this bracket, try the next one
            }
        }
        return null;
    }

    // ---- proposal outline from the "## Section X" blocks ----

    private static String outline(final String task) {
        final Map<String, List<String>> sections = new LinkedHashMap<>();
        final Matcher block = Pattern.compile("## ([^\\n]+)\\n```\\n(.*?)\\n```", Pattern.DOTALL).matcher(task);
        while (block.find()) {
            final List<String> lines = new ArrayList<>();
            for (String line : block.group(2).split("\\n|(?<=\\.)\\s+")) {
                if (!line.isBlank()) {
                    lines.add(line.trim());
                }
            }
            sections.put(block.group(1).trim(), lines);
        }
        final List<String> instructions = sections.getOrDefault("Section L", List.of());
        final List<String> factors = sections.getOrDefault("Section M", List.of());
        final List<String> requirements = sections.getOrDefault("Section C", List.of());
        final ObjectNode out = Http.JSON.createObjectNode();
        final ArrayNode volumes = out.putObject("outline").putArray("volumes");
        ObjectNode volume = null;
        final Set<String> usedFactors = new LinkedHashSet<>();
        int sectionNo = 0;
        for (String line : instructions) {
            if (volume == null || line.matches("(?i)^volume\\s+[ivx\\d]+.*")) {
                volume = volumes.addObject().put("title", line.matches("(?i)^volume\\s+[ivx\\d]+.*") ? title(line) : "Volume " + (volumes.size() + 1));
                final Matcher pages = Pattern.compile("(\\d+)\\s+pages?").matcher(line);
                volume.put("pageLimit", pages.find() ? pages.group(1) : null);
                volume.putArray("sections");
                if (line.matches("(?i)^volume\\s+[ivx\\d]+.*")) {
                    continue;
                }
            }
            sectionNo++;
            final String factor = closest(line, factors);
            if (factor != null) {
                usedFactors.add(factor);
            }
            final ObjectNode section = ((ArrayNode) volume.get("sections")).addObject()
                    .put("sectionId", String.valueOf(sectionNo)).put("title", title(line)).put("rationale", "Section L: " + line)
                    .put("evaluationFactor", factor).put("complianceNotes", line);
            final ArrayNode subsections = section.putArray("subsections");
            final List<String> related = requirements.stream().filter(r -> shared(line, r) > 0).limit(5).toList();
            section.put("sowRequirements", String.join("; ", related));
            for (int i = 0; i < related.size(); i++) {
                subsections.addObject().put("sectionId", sectionNo + "." + (i + 1)).put("title", title(related.get(i)))
                        .put("rationale", "Section C: " + related.get(i)).putNull("evaluationFactor")
                        .put("sowRequirements", related.get(i)).put("complianceNotes", related.get(i)).putArray("subsections");
            }
        }
        out.put("alignmentSummary", "Section L gives " + instructions.size() + " instructions in " + volumes.size()
                + " volume(s); " + usedFactors.size() + " of " + factors.size() + " Section M factors map to a section; "
                + requirements.size() + " Section C requirements were considered.");
        final ArrayNode risks = out.putArray("risksAndAmbiguities");
        if (instructions.isEmpty() || factors.isEmpty()) {
            risks.addObject().put("type", "MISSING_INFORMATION")
                    .put("description", (instructions.isEmpty() ? "Section L" : "Section M") + " was not found in the documents")
                    .put("recommendation", "Ask the Contracting Officer for the missing section");
        }
        factors.stream().filter(f -> !usedFactors.contains(f)).forEach(f -> risks.addObject().put("type", "SCOPE_GAP")
                .put("description", "Evaluation factor without a matching instruction: " + f)
                .put("recommendation", "Add a section that answers this factor"));
        return out.toString();
    }

    private static String closest(final String line, final List<String> candidates) {
        String best = null;
        int bestShared = 0;
        for (String c : candidates) {
            final int n = shared(line, c);
            if (n > bestShared) {
                best = c;
                bestShared = n;
            }
        }
        return best;
    }

    private static int shared(final String a, final String b) {
        final Set<String> left = new LinkedHashSet<>(content(a));
        left.retainAll(content(b));
        return left.size();
    }

    private static String title(final String line) {
        final List<String> words = words(line);
        return String.join(" ", words.subList(0, Math.min(8, words.size())));
    }

    // ---- VISI chat: clarifier, planners, relevance evaluator, cited RAG answers ----

    private static final String[][] DIMENSIONS = {
            {"length", "How long should the answer be?", "Brief", "Moderate", "Complete",
                    "brief", "short", "concise", "detailed", "complete", "moderate", "words", "page", "pages", "sentence", "long"},
            {"format", "What format would you like?", "Prose", "Bullet list", "Table",
                    "bullet", "list", "table", "prose", "numbered", "outline", "memo", "email", "paragraph"},
            {"audience", "Who is the audience?", "Executive", "Technical", "General",
                    "executive", "executives", "technical", "general", "formal", "conversational", "audience", "customer",
                    "manager", "leadership", "team"}};

    /** The text after the label up to the next label (or the end), trimmed. */
    private static String section(final String text, final String label, final String next) {
        final int at = text.indexOf(label);
        if (at < 0) {
            return text.trim();
        }
        final String rest = text.substring(at + label.length());
        final int end = next == null ? -1 : rest.indexOf(next);
        return (end < 0 ? rest : rest.substring(0, end)).trim();
    }

    /** Asks about length, format and audience where the request names none of their words, unless answers were given. */
    private static String clarify(final String user) {
        final String request = section(user, "Original user request:", "Clarifications already gathered");
        final String answers = section(user, "(most recent last; may be empty):", "Decide whether");
        final ObjectNode out = Http.JSON.createObjectNode();
        final ArrayNode questions = Http.JSON.createArrayNode();
        if (answers.equals("(none)")) {
            final Set<String> words = new LinkedHashSet<>(content(request));
            for (String[] dimension : DIMENSIONS) {
                boolean named = false;
                for (int i = 5; i < dimension.length; i++) {
                    named |= words.contains(dimension[i]);
                }
                if (!named) {
                    final ObjectNode q = questions.addObject().put("text", dimension[1]).put("dimension", dimension[0]);
                    q.putArray("options").add(dimension[2]).add(dimension[3]).add(dimension[4]);
                }
            }
        }
        out.put("shouldAsk", !questions.isEmpty()).set("questions", questions);
        out.put("reason", questions.isEmpty() ? "The request is specific enough" : questions.size() + " dimension(s) unclear");
        return out.toString();
    }

    private static String chatPlan(final String request) {
        final List<String> top = content(request).stream().distinct().limit(4).toList();
        return Http.JSON.createObjectNode().put("strategy", top.isEmpty() ? "" : "Cover " + String.join(", ", top)
                + " in the order the request names them, in markdown.").toString();
    }

    /**
     * One search per question or clause of the request that has content words, at most 4: a
     * STRUCTURED paragraph query for a clause naming a section number or a page, else SEMANTIC.
     */
    private static String ragPlan(final String request) {
        final ObjectNode out = Http.JSON.createObjectNode();
        final ArrayNode steps = out.putArray("subQuestions");
        for (String part : request.split("[?;\\n]|(?<=\\.)\\s+")) {
            if (steps.size() >= 4 || content(part).isEmpty()) {
                continue;
            }
            final ObjectNode step = steps.addObject().put("query", part.trim());
            final Matcher section = Pattern.compile("(?i)\\bsection\\s+(\\d+(?:\\.\\d+)*)").matcher(part);
            final Matcher page = Pattern.compile("(?i)\\bpages?\\s+(\\d+)(?:\\s*(?:-|to)\\s*(\\d+))?").matcher(part);
            final boolean hasSection = section.find();
            final boolean hasPage = page.find();
            if (hasSection || hasPage) {
                final ObjectNode filters = step.put("kind", "STRUCTURED").putObject("structuredQuery").putObject("filters");
                if (hasSection) {
                    filters.put("sectionNumberPrefix", section.group(1));
                }
                if (hasPage) {
                    filters.putObject("pageRange").put("from", Integer.parseInt(page.group(1)))
                            .put("to", Integer.parseInt(page.group(page.group(2) == null ? 1 : 2)));
                }
            } else {
                step.put("kind", "SEMANTIC").putNull("structuredQuery");
            }
            step.put("rationale", part.trim());
        }
        return out.toString();
    }

    /** Sufficient when a passage shares a word with the query; otherwise the query's words without inflections. */
    private static String evaluate(final String query, final String passages) {
        final Set<String> shared = new LinkedHashSet<>(content(query));
        shared.retainAll(content(passages));
        final ObjectNode out = Http.JSON.createObjectNode().put("sufficient", !shared.isEmpty());
        final String rephrased = String.join(" ", content(query).stream()
                .map(w -> w.replaceFirst("(ing|ed|es|s)$", "")).filter(w -> w.length() > 2).distinct().toList());
        if (shared.isEmpty() && !rephrased.isBlank() && !rephrased.equalsIgnoreCase(query.trim())) {
            out.put("rephrasedQuery", rephrased);
        } else {
            out.putNull("rephrasedQuery");
        }
        return out.toString();
    }

    /** The sentence of each source sharing the most words with the request, cited §id§. */
    private static String citedAnswer(final String request, final String user) {
        final Set<String> asked = new LinkedHashSet<>(content(request));
        final Matcher source = Pattern.compile("<source_id>(\\d+)</source_id>\\s*<source_snippet>(.*?)</source_snippet>", Pattern.DOTALL)
                .matcher(user);
        final StringBuilder out = new StringBuilder();
        while (source.find()) {
            final String snippet = source.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&").trim();
            String best = null;
            int bestShared = 0;
            for (String sentence : snippet.split("(?<=[.?!])\\s+|\\n")) {
                final Set<String> shared = new LinkedHashSet<>(content(sentence));
                shared.retainAll(asked);
                if (shared.size() > bestShared) {
                    best = sentence.trim();
                    bestShared = shared.size();
                }
            }
            if (best != null) {
                out.append("- ").append(best).append(" §").append(source.group(1)).append("§\n");
            }
        }
        return out.length() == 0 ? "We found no relevant information in this collection's files."
                : "According to your files:\n\n" + out;
    }

    // ---- plain chat text ----

    private static String chat(final String task) {
        final Map<String, Integer> counts = new LinkedHashMap<>();
        content(task).forEach(w -> counts.merge(w, 1, Integer::sum));
        final List<String> top = counts.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue())
                .limit(5).map(Map.Entry::getKey).toList();
        final String first = task.trim().split("(?<=[.?!])\\s+")[0];
        return top.isEmpty() ? "The message has no words to answer."
                : "Your message is mainly about " + String.join(", ", top) + ". It begins: \"" + first + "\" ("
                + words(task).size() + " words).";
    }

    private static List<String> words(final String text) {
        final List<String> out = new ArrayList<>();
        final Matcher m = WORD.matcher(text);
        while (m.find()) {
            out.add(m.group());
        }
        return out;
    }

    private static List<String> content(final String text) {
        return words(text).stream().map(w -> w.toLowerCase(Locale.ROOT)).filter(w -> w.length() > 2 && !STOP.contains(w)).toList();
    }

    // ---- JSON repair: trailing commas out, open strings and brackets closed ----

    static String repair(final String json) {
        String s = json.trim().replaceAll(",\\s*([}\\]])", "$1").replaceAll("[,:]\\s*$", "");
        final Deque<Character> open = new ArrayDeque<>();
        boolean inString = false;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                open.push(c == '{' ? '}' : ']');
            } else if ((c == '}' || c == ']') && !open.isEmpty()) {
                open.pop();
            }
        }
        final StringBuilder out = new StringBuilder(s);
        if (inString) {
            out.append('"');
        }
        String closed = out.toString().replaceAll(",\\s*$", "");
        final StringBuilder tail = new StringBuilder();
        open.forEach(tail::append);
        return closed + tail;
    }
}
