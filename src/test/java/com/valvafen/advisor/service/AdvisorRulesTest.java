/*
 * Tests the rule methods of SystemAnalyzerService, RecommendationService, RecommendationSeverity
 * and AdvisorLocale directly, without a Spring context. Both services are built by hand from
 * unbound properties, and RecommendationService gets null as its third argument. Each test feeds
 * literal input into profile resolution, the severity tables, line and JSON parsing or locale
 * choice, and checks the exact result.
 */
package com.valvafen.advisor.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valvafen.advisor.config.ValvaFenProperties;
import com.valvafen.advisor.model.RecommendationSeverity;
import com.valvafen.advisor.model.SystemProfile;
import com.valvafen.advisor.support.AdvisorLocale;

import java.net.http.HttpClient;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AdvisorRulesTest {

    private final SystemAnalyzerService analyzer =
            new SystemAnalyzerService(HttpClient.newHttpClient(), new ValvaFenProperties(), new ObjectMapper());
    private final RecommendationService recommendations =
            new RecommendationService(analyzer, new ValvaFenProperties(), null);

    @Test
    void profileIsGamerOverDeveloperOverIdle() {
        // GAMER wins even when code is present and all four flags are true; only with no match and
        // all flags false does IDLE result.
        assertThat(analyzer.resolveProfile(Set.of("steam", "code"), true, true, true, true))
                .isEqualTo(SystemProfile.GAMER);
        assertThat(analyzer.resolveProfile(Set.of("idea64"), false, false, false, false))
                .isEqualTo(SystemProfile.DEVELOPER);
        assertThat(analyzer.resolveProfile(Set.of("explorer"), false, false, false, false))
                .isEqualTo(SystemProfile.IDLE);
    }

    @Test
    void severityTablesByProfile() {
        // Docker is CRITICAL only for GAMER and IMPORTANT when IDLE; Ollama is IMPORTANT only for
        // DEVELOPER and CRITICAL otherwise.
        assertThat(recommendations.resolveDockerSeverity(SystemProfile.GAMER)).isEqualTo("CRITICAL");
        assertThat(recommendations.resolveDockerSeverity(SystemProfile.DEVELOPER)).isEqualTo("INFO");
        assertThat(recommendations.resolveDockerSeverity(SystemProfile.IDLE)).isEqualTo("IMPORTANT");
        assertThat(recommendations.resolveOllamaSeverity(SystemProfile.GAMER)).isEqualTo("CRITICAL");
        assertThat(recommendations.resolveOllamaSeverity(SystemProfile.DEVELOPER)).isEqualTo("IMPORTANT");
        assertThat(recommendations.resolveOllamaSeverity(SystemProfile.IDLE)).isEqualTo("CRITICAL");
    }

    @Test
    void orphanedProcessLinesNeedNameAndPositivePid() {
        // Whitespace around the bar is trimmed, so " node | 4242 " gives node and 4242; null, no
        // bar, an empty name, a non-numeric PID or PID 0 all give null.
        assertThat(recommendations.parseOrphanedProcessLine(" node | 4242 "))
                .isEqualTo(new RecommendationService.OrphanProcessInfo("node", 4242));
        for (var invalid : new String[] { null, "node", "|12", "node|abc", "node|0" }) {
            assertThat(recommendations.parseOrphanedProcessLine(invalid)).as(invalid).isNull();
        }
    }

    @Test
    void containerNameIsTextBeforeFirstBar() {
        // The name is the trimmed text before the first bar; null yields an empty string, not
        // null.
        assertThat(recommendations.parseContainerName("web | Up 5 minutes | abc")).isEqualTo("web");
        assertThat(recommendations.parseContainerName(null)).isEmpty();
    }

    @Test
    void orphanedProcessJsonTakesArrayOrObjectAndLeavesOutExcludedAndOthers() {
        // Entries 10 and 11 remain: chrome is not a kept name, 13 is in the exclusion set and the
        // last entry has no Id.
        var array = "[{\"Id\":10,\"ProcessName\":\"node\"},{\"Id\":11,\"ProcessName\":\"python\"},"
                + "{\"Id\":12,\"ProcessName\":\"chrome\"},{\"Id\":13,\"ProcessName\":\"node\"},{\"ProcessName\":\"node\"}]";
        assertThat(analyzer.parseOrphanedProcessJson(array, Set.of(13L))).containsExactly("node|10", "python|11");
        // A single object is taken like a one-element array; malformed JSON gives an empty list
        // instead of throwing.
        assertThat(analyzer.parseOrphanedProcessJson("{\"Id\":7,\"ProcessName\":\"node\"}", Set.of()))
                .containsExactly("node|7");
        assertThat(analyzer.parseOrphanedProcessJson("{not json", Set.of())).isEmpty();
    }

    @Test
    void ollamaModelNamesFallBackToModelAndIgnoreErrors() {
        // A blank name falls back to model, and an entry with neither is skipped; an error next to
        // an empty list yields nothing.
        assertThat(analyzer.extractOllamaModelNames(
                "{\"models\":[{\"name\":\"a\"},{\"name\":\"\",\"model\":\"b\"},{\"name\":\"\"}]}"))
                .containsExactly("a", "b");
        assertThat(analyzer.extractOllamaModelNames("{\"models\":[],\"error\":\"refused\"}")).isEmpty();
        assertThat(analyzer.extractOllamaModelNames("not json")).isEmpty();
    }

    @Test
    void severityNormalizeToleratesMisspellingsAndDefaultsToCritical() {
        // Null, unknown text and the misspelling crtical all give CRITICAL; case and surrounding
        // spaces are ignored.
        assertThat(RecommendationSeverity.normalize(null)).isEqualTo("CRITICAL");
        assertThat(RecommendationSeverity.normalize(" crtical ")).isEqualTo("CRITICAL");
        assertThat(RecommendationSeverity.normalize("important")).isEqualTo("IMPORTANT");
        assertThat(RecommendationSeverity.normalize("info")).isEqualTo("INFO");
        assertThat(RecommendationSeverity.normalize("whatever")).isEqualTo("CRITICAL");
    }

    @Test
    void localeComesFromLangThenAcceptLanguageThenGerman() {
        // lang wins and is cut to its language (en-US gives English); a blank lang falls to the
        // header's first tag, ru; fr and no input both give German.
        assertThat(AdvisorLocale.resolve("en-US", "ru")).isEqualTo(Locale.ENGLISH);
        assertThat(AdvisorLocale.resolve(" ", "ru-RU,ru;q=0.9")).isEqualTo(Locale.forLanguageTag("ru"));
        assertThat(AdvisorLocale.resolve(null, null)).isEqualTo(Locale.forLanguageTag("de"));
        assertThat(AdvisorLocale.resolve("fr", null)).isEqualTo(Locale.forLanguageTag("de"));
    }
}
